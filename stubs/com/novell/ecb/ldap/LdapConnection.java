// Stand-in for the LDAP library's connection: the calls the program makes, over one JNDI context.
// Synchronized, as the purchase and usage threads share one connection.
package com.novell.ecb.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

public class LdapConnection
{
   private final LdapContext context;

   LdapConnection(LdapContext context)
      { this.context = context; }

   public synchronized void setRequestControls(Control[] controls) throws LdapException
   {
      try { context.setRequestControls(controls); }
      catch (NamingException e) { throw new LdapException(e); }
   }

   public synchronized LdapEntry read(String dn, String[] attrs) throws LdapException
   {
      try { return new LdapEntry(dn, context.getAttributes(dn, attrs)); }
      catch (NamingException e) { throw new LdapException(e); }
   }

   public synchronized void modify(String dn, LdapModificationSet mods) throws LdapException
   {
      try { context.modifyAttributes(dn, mods.items.toArray(new ModificationItem[0])); }
      catch (NamingException e) { throw new LdapException(e); }
   }

   public synchronized void add(LdapEntry entry) throws LdapException
   {
      try { context.createSubcontext(entry.dn, entry.attributes).close(); }
      catch (NamingException e) { throw new LdapException(e); }
   }

   public synchronized void delete(String dn) throws LdapException
   {
      try { context.destroySubcontext(dn); }
      catch (NamingException e) { throw new LdapException(e); }
   }

   public synchronized NamingEnumeration<SearchResult> search(String base, String filter, SearchControls controls)
      throws LdapException
   {
      try { return context.search(base, filter, controls); }
      catch (NamingException e) { throw new LdapException(e); }
   }
}
