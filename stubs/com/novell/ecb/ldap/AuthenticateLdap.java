// Stand-in for the LDAP library's login command: a simple bind through the JDK's JNDI LDAP provider.
package com.novell.ecb.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

public class AuthenticateLdap
{
   private final Hashtable<String, String> env = new Hashtable<>();
   private LdapConnection connection = null;

   public AuthenticateLdap(String url, String bindDN, String password)
   {
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, url);
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, bindDN);
      env.put(Context.SECURITY_CREDENTIALS, password);
   }

   /** @param protocol "ssl" to bind over SSL */
   public void setProtocol(String protocol)
      { env.put(Context.SECURITY_PROTOCOL, protocol); }

   public void execute() throws LdapException
   {
      try {
         connection = new LdapConnection(new InitialLdapContext(env, null));
      } catch (NamingException e) {
         throw new LdapException(e);
      }
   }

   public LdapConnection getLdapConnection()
      { return connection; }
}
