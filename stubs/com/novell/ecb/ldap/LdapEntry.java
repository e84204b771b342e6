// Stand-in for the LDAP library's entry: a DN with its JNDI attributes.
package com.novell.ecb.ldap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapEntry
{
   final String dn;
   final Attributes attributes;

   public LdapEntry(String dn, Attributes attributes)
   {
      this.dn = dn;
      this.attributes = attributes;
   }

   public Attribute getAttribute(String name)
      { return attributes.get(name); }
}
