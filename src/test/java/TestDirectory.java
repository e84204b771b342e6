import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * UnboundID's in-memory server loaded with stubs/directory.ldif and a package that user jdoe
 * bought: the snapin entry of its item lists jdoe as a member.
 */
class TestDirectory implements AutoCloseable
{
   static final String ACCESS = "cn=access,o=commerce";
   static final String USER = "cn=jdoe,o=commerce";
   static final String PACKAGE = "cn=pkg,o=commerce";
   static final String PAST = "20200101000000Z";

   final InMemoryDirectoryServer server;

   TestDirectory(InMemoryListenerConfig listener) throws Exception
   {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=commerce");
      // A null schema turns off schema checking, so the commerce object classes and attributes
      // below are accepted without being defined.
      config.setSchema(null);
      config.setListenerConfigs(listener);
      server = new InMemoryDirectoryServer(config);
      // The first argument clears existing data, so the import must run before the adds below or
      // it would wipe them.
      server.importFromLDIF(true, "stubs/directory.ldif");
      server.add("dn: " + ACCESS, "objectClass: groupOfNames", "member: " + USER);
      server.add("dn: cn=item,o=commerce", "objectClass: commerceItem", "commerceSnapin: " + ACCESS);
      server.add("dn: " + PACKAGE, "objectClass: commercePackage", "commerceEnable: TRUE",
         "commerceItems: cn=item,o=commerce");
      server.add("dn: " + USER, "objectClass: person", "securityEquals: " + PACKAGE);
      server.startListening();
   }

   /**
    * Port 0 lets the server pick a free port; port() reads back the one it chose.
    */
   TestDirectory() throws Exception
      { this(InMemoryListenerConfig.createLDAPConfig("ldap", 0)); }

   String port()
      { return Integer.toString(server.getListenPort()); }

   /** Adds purchase cn=NAME of jdoe under the package, with the given LDIF lines, and links it to him. */
   String addPurchase(String name, String... lines) throws Exception
   {
      // The purchase sits under the package entry, so that entry must already exist.
      String dn = "cn=" + name + "," + PACKAGE;
      ArrayList<String> ldif = new ArrayList<>(Arrays.asList("dn: " + dn, "cn: " + name,
         "objectClass: commercePurchase", "commercePurchaser: " + USER));
      ldif.addAll(Arrays.asList(lines));
      server.add(ldif.toArray(new String[0]));
      // The link goes both ways: the purchase names jdoe as purchaser, and jdoe lists the
      // purchase.
      server.modify(USER, new Modification(ModificationType.ADD, "commercePurchases", dn));
      return dn;
   }

   Entry entry(String dn) throws Exception
      { return server.getEntry(dn); }

   /** Runs one pass of the purchase snapins, then of the usage snapins, that the settings name. */
   void runPass(String settings) throws Exception
   {
      Properties props = new Properties();
      // Properties splits at the first '=', so the key is baseContext and the value is
      // "o=commerce"; a baseContext line in settings replaces it.
      props.load(new StringReader("baseContext=o=commerce\n" + settings));
      MaintenanceConfig config = new MaintenanceConfig(props);
      com.novell.ecb.ldap.LdapConnection connection =
         LdapAuthenticationHelper.authenticate("cn=admin,o=commerce", "secret", "localhost", port());
      new ProcessPurchase(connection, config).run();
      new ProcessUsage(connection, config).run();
   }

   /**
    * True also closes client connections that are still open.
    */
   public void close()
      { server.shutDown(true); }
}
