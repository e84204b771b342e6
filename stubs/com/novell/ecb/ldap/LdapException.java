// Stand-in for the LDAP library's exception: carries the message of the JNDI error it wraps.
package com.novell.ecb.ldap;

import com.novell.ecb.CommandException;

import javax.naming.NamingException;

public class LdapException extends CommandException
{
   public LdapException(NamingException e)
      { super(e.getMessage(), e); }
}
