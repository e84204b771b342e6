/*
 * For each item DN, reads that item's commerceSnapin value and runs it through
 * ExecuteCommerceSnapin with this object's action, so the user is added to or removed from the
 * member values the string names.
 */
package com.novell.ondemand.command.commerce.ecb;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ecb.ldap.LdapException;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.ExecuteCommerceSnapin;
import com.novell.ondemand.util.CommerceUtils;

/**
 * Runs the snapin of each item for a user, granting the user the items of a processed purchase.
 */
public class ProcessItem
{
   private final LdapConnection connection;
   private final String[] itemDNs;
   private final String user;
   /**
    * The public constructor sets 1, which adds the user; the package-private constructor lets
    * ExpireItem pass 2, which removes it.
    */
   private final int action;

/** @param itemDNs the item DNs; null is no items */
   public ProcessItem(LdapConnection connection, String[] itemDNs, String user)
      { this(connection, itemDNs, user, 1); }

   ProcessItem(LdapConnection connection, String[] itemDNs, String user, int action)
   {
      this.connection = connection;
      this.itemDNs = itemDNs;
      this.user = user;
      this.action = action;
   }

   public void execute() throws OnDemandException
   {
      if (itemDNs == null) return;
      String[] attrs = {"commerceSnapin"};
      // Items run in array order. The first read or snapin failure stops the loop, and nothing
      // undoes the items already run.
      for (int i = 0; i < itemDNs.length; i++)
      {
         String snapin;
         try {
            snapin = CommerceUtils.getString(connection.read(itemDNs[i], attrs).getAttribute("commerceSnapin"));
         } catch (LdapException e) {
            throw new OnDemandException("Error reading item " + itemDNs[i] + ": " + e.getMessage(), e);
         }
         new ExecuteCommerceSnapin(connection, action, snapin, user).execute();
      }
   }
}
