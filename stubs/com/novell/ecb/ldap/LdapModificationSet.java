// Stand-in for the LDAP library's modification set: JNDI modification items in order.
package com.novell.ecb.ldap;

import java.util.ArrayList;

import javax.naming.directory.Attribute;
import javax.naming.directory.ModificationItem;

public class LdapModificationSet
{
   final ArrayList<ModificationItem> items = new ArrayList<>();

   /** @param op a DirContext modification code: ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE */
   public void add(int op, Attribute attribute)
      { items.add(new ModificationItem(op, attribute)); }
}
