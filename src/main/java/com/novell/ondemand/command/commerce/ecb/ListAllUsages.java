/*
 * Finds usage entries under a base with the same subtree search as ListAllPurchases and wraps each
 * as a CommerceUsage, keyed by its full DN, for index access after execute.
 */
package com.novell.ondemand.command.commerce.ecb;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommerceUsage;

import java.util.ArrayList;

import javax.naming.directory.SearchResult;

/**
 * Lists every usage entry in the subtree under a base.
 */
public class ListAllUsages
{
   private final LdapConnection connection;
   private final String base;
   private final String filter;
   private final ArrayList<CommerceUsage> usages = new ArrayList<>();

/** @param filter "None", or a filter ANDed with the usage object class */
   public ListAllUsages(LdapConnection connection, String base, String filter)
   {
      this.connection = connection;
      this.base = base;
      this.filter = filter;
   }

   public void execute() throws OnDemandException
   {
      // A rerun replaces the earlier list, and a failed search leaves it empty.
      usages.clear();
      for (SearchResult result : ListAllPurchases.searchSubtree(connection, base, "commerceUsage", filter))
         usages.add(new CommerceUsage(result.getNameInNamespace(), result.getAttributes()));
   }

   public int getCommerceUsageCount()
      { return usages.size(); }

   /**
    * Valid after execute for 0 <= i < getCommerceUsageCount(); any other index throws
    * IndexOutOfBoundsException.
    */
   public CommerceUsage getCommerceUsage(int i)
      { return usages.get(i); }
}
