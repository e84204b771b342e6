/*
 * Searches the subtree under a base for purchase entries and wraps each result, keyed by its full
 * DN, as a CommercePurchase that callers fetch by index after execute. The static searchSubtree
 * builds the LDAP filter, copies every result into a list and closes the search, and ListAllUsages
 * uses it as well.
 */
package com.novell.ondemand.command.commerce.ecb;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ecb.ldap.LdapException;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommercePurchase;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Lists every purchase entry in the subtree under a base.
 */
public class ListAllPurchases
{
   private final LdapConnection connection;
   private final String base;
   private final String filter;
   private final ArrayList<CommercePurchase> purchases = new ArrayList<>();

/** @param filter "None", or a filter ANDed with the purchase object class */
   public ListAllPurchases(LdapConnection connection, String base, String filter)
   {
      this.connection = connection;
      this.base = base;
      this.filter = filter;
   }

   public void execute() throws OnDemandException
   {
      // A rerun replaces the earlier list, and if the search throws, the list stays empty.
      purchases.clear();
      for (SearchResult result : searchSubtree(connection, base, "commercePurchase", filter))
         purchases.add(new CommercePurchase(result.getNameInNamespace(), result.getAttributes()));
   }

   public int getCommercePurchaseCount()
      { return purchases.size(); }

   /**
    * Valid after execute for 0 <= i < getCommercePurchaseCount(). Any other index throws
    * IndexOutOfBoundsException.
    */
   public CommercePurchase getCommercePurchase(int i)
      { return purchases.get(i); }

   static ArrayList<SearchResult> searchSubtree(LdapConnection connection, String base,
      String objectClass, String filter) throws OnDemandException
   {
      String search = "(objectClass=" + objectClass + ")";
      // For objectClass commercePurchase and filter (cn=p1), the search becomes
      // (&(objectClass=commercePurchase)(cn=p1)), so filter must itself be a parenthesised filter.
      if (!filter.equals("None")) search = "(&" + search + filter + ")";
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      ArrayList<SearchResult> results = new ArrayList<>();
      NamingEnumeration<SearchResult> found = null;
      try {
         found = connection.search(base, search, controls);
         while (found.hasMore()) results.add(found.next());
      } catch (LdapException | NamingException e) {
         // Errors from the connection and from reading the JNDI enumeration both become one
         // OnDemandException that names the base and the search string.
         throw new OnDemandException("Error searching " + base + " for " + search + ": " + e.getMessage(), e);
      } finally {
         // Ends the search on the server, also when reading its results failed.
         if (found != null) try { found.close(); } catch (NamingException e) {}
      }
      return results;
   }
}
