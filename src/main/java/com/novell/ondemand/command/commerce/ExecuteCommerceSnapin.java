package com.novell.ondemand.command.commerce;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;

import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.NoSuchAttributeException;

/**
 * Runs a snapin string for a user: the string is the DN of an access entry whose member values
 * are the users that may use the item. Action 1 (a purchase is processed) adds the user; action 2
 * (a purchase expired) and 3 (a usage stopped) remove it.
 */
public class ExecuteCommerceSnapin
{
   private final LdapConnection connection;
   private final int action;
   private final String snapin;
   private final String userDn;

   public ExecuteCommerceSnapin(LdapConnection connection, int action, String snapin, String userDn)
   {
      this.connection = connection;
      this.action = action;
      this.snapin = snapin;
      this.userDn = userDn;
   }

   public void execute() throws OnDemandException
   {
      LdapModificationSet mods = new LdapModificationSet();
      // Only action 1 adds the member. Every other action value, not just 2 and 3, removes it.
      mods.add((action == 1) ? DirContext.ADD_ATTRIBUTE : DirContext.REMOVE_ATTRIBUTE,
         new BasicAttribute("member", userDn));
      try {
         // The snapin string is used directly as the DN of the entry to modify.
         connection.modify(snapin, mods);
      } catch (LdapException e) {
         // A value already there, or already gone, is no error.
         if (!(e.getCause() instanceof AttributeInUseException)
            && !(e.getCause() instanceof NoSuchAttributeException))
            throw new OnDemandException("Error running snapin " + snapin + " for " + userDn + ": " + e.getMessage(), e);
      }
   }
}
