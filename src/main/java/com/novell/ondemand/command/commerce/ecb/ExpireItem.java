package com.novell.ondemand.command.commerce.ecb;

import com.novell.ecb.ldap.LdapConnection;

/**
 * Runs the snapin of each item for a user as expired, taking the items of the purchase away.
 */
public class ExpireItem extends ProcessItem
{
/** @param itemDNs the item DNs; null is no items */
   public ExpireItem(LdapConnection connection, String[] itemDNs, String user)
      { super(connection, itemDNs, user, 2); }
}
