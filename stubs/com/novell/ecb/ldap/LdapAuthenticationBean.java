// Stand-in for the LDAP library's authentication bean: hands out the bound connection.
package com.novell.ecb.ldap;

public interface LdapAuthenticationBean
{
   LdapConnection getLdapConnection();
}
