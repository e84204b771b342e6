/*
 * Binds to an LDAP server through AuthenticateLdap and returns the resulting connection; the
 * shorter overloads chain down to the five-argument form, filling in a null port and then clear
 * text.
 */
import com.novell.ecb.CommandException;
import com.novell.ecb.ldap.AuthenticateLdap;
import com.novell.ecb.ldap.LdapConnection;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.ecb.SSLSetup;

public class LdapAuthenticationHelper {
    public static LdapConnection authenticate(String bindDN, 
            String password,
            String ldapHost, String ldapPort, boolean useSSL) 
    throws OnDemandException, CommandException { 
        String ldapURL = "ldap://" + ldapHost; // default to clear text

        if (ldapPort != null) {
            ldapURL += ":" + ldapPort;
        }

        AuthenticateLdap authCommand = new AuthenticateLdap(
                ldapURL, bindDN, password);

        if (useSSL) {
            authCommand.setProtocol("ssl");
            // The SSL path parses the port as an int, so useSSL needs a numeric port here.
            SSLSetup sslSetupCommand = new SSLSetup(ldapHost, ldapHost, 
                    Integer.parseInt(ldapPort));

            try {
                sslSetupCommand.execute();
            } catch (OnDemandException e) {
                // A failure whose message contains the -101 text is swallowed and binding
                // continues; any other failure is rethrown.
                if (e.getMessage().indexOf("Error: -101.") == -1) {
                    throw e;
                }
            }
        }

        // The bind runs after any SSL setup, so the ssl protocol set above applies to it.
        authCommand.execute();
        return authCommand.getLdapConnection();
    }

    public static LdapConnection authenticate(String bindDN,
            String password,
            String ldapHost) 
    throws OnDemandException, CommandException { 
        return authenticate(bindDN, password, ldapHost, null);
    }

    public static LdapConnection authenticate(String bindDN,
            String password,
            String ldapHost, String ldapPort) 
    throws OnDemandException, CommandException { 
        return authenticate(bindDN, password, ldapHost, ldapPort, false);
    }
}
