/*
 * Runs CommerceMaintenance as a separate JVM against an in-memory test directory, each test in a
 * fresh temporary config folder holding CommerceServer.cfg and a copied log4j config. The
 * program's combined output goes to output.txt, which the tests read for messages or attach to
 * failed assertions. One test keeps the program running and watches a purchase's flags change
 * across passes. One checks that it exits with a message on bad setup. One logs in over LDAPS with
 * a key pair generated by keytool.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.util.CommerceUtils;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as the README starts it, with its config folder and the password on
 * standard input; and its SSL login.
 */
class CommerceMaintenanceTest
{
   /**
    * The java and keytool of the JVM that runs the tests.
    */
   private static final String JAVA_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;

   @TempDir
   Path configDir;

   private Path output()
      { return configDir.resolve("output.txt"); }

   /**
    * Points the program at the test directory's clear-text port and admin login; each test appends
    * its own purchaseClass line.
    */
   private String settings(TestDirectory directory)
   {
      return "ldap.host=localhost\nldap.port.clearText=" + directory.port()
         + "\nldap.loginName=cn=admin,o=commerce\nbaseContext=o=commerce\nMaintainEveryMinutes=0\n"
         + "DeletePurchasesPostExpirationDays=-1\n";
   }

   /**
    * A null config leaves CommerceServer.cfg absent. Closing standard input after the password
    * gives the program end of input right after it.
    */
   private Process start(String config, String password) throws Exception
   {
      if (config != null) Files.writeString(configDir.resolve("CommerceServer.cfg"), config);
      Files.copy(Path.of("log4j_Maintenance.cfg"), configDir.resolve("log4j_Maintenance.cfg"),
         StandardCopyOption.REPLACE_EXISTING);
      Process program = new ProcessBuilder(JAVA_BIN + "java", "-Djava.library.path=target",
         "-Dmaint.configDir=" + configDir, "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
         "CommerceMaintenance").redirectErrorStream(true).redirectOutput(output().toFile()).start();
      try (OutputStream in = program.getOutputStream()) {
         in.write(password.getBytes());
      }
      return program;
   }

   private String endedWith(String config, String password) throws Exception
   {
      Process program = start(config, password);
      assertTrue(program.waitFor(30, TimeUnit.SECONDS));
      return Files.readString(output());
   }

   /**
    * Polls at most 300 times, 100 ms apart, so about 30 seconds. The final assert carries the
    * program's output as its failure message.
    */
   private void awaitFlags(TestDirectory directory, String dn, String flags) throws Exception
   {
      for (int i = 0; i < 300 && !flags.equals(directory.entry(dn).getAttributeValue("commercePurchaseFlag")); i++)
         Thread.sleep(100);
      assertEquals(flags, directory.entry(dn).getAttributeValue("commercePurchaseFlag"), Files.readString(output()));
   }

   @Test
   void runsPassesWithTheConfiguredSnapinsAndRereadsAChangedConfig() throws Exception
   {
      try (TestDirectory directory = new TestDirectory()) {
         String purchase = directory.addPurchase("p1", "commerceDateEnd: " + TestDirectory.PAST);
         Process program = start(settings(directory) + "purchaseClass1=MarkPurchaseBilled\n", "secret\n");
         try {
            // MarkPurchaseBilled sets bit 2 on a purchase with no flags, so 0 becomes 2.
            awaitFlags(directory, purchase, "2");
            File config = configDir.resolve("CommerceServer.cfg").toFile();
            long modified = config.lastModified();
            Files.writeString(config.toPath(), settings(directory) + "purchaseClass1=PurchaseMaintain\n");
            // Moves the modification time 2 seconds past the first write, so the two differ even
            // where the file system keeps coarse time stamps.
            config.setLastModified(modified + 2000);
            // PurchaseMaintain adds the expired bit 4 to the billed 2, giving 6, which shows the
            // rewritten config was used without a restart.
            awaitFlags(directory, purchase, "6");
         } finally {
            program.destroy();
         }
      }
   }

   @Test
   void endsOnAMissingConfigAnEmptyPasswordOrAWrongPassword() throws Exception
   {
      // With no config written, the program must stop and name the folder it looked in.
      assertTrue(endedWith(null, "secret\n").contains("Configuration file not found: " + configDir));
      try (TestDirectory directory = new TestDirectory()) {
         assertTrue(endedWith(settings(directory), "\n").contains("A password is required."));
         assertTrue(endedWith(settings(directory), "wrong\n").contains("Could not log in as cn=admin,o=commerce to localhost"));
      }
   }

   @Test
   void logsInOverSslAfterTrustingTheServerCertificate() throws Exception
   {
      Path keyStore = configDir.resolve("server.jks");
      // A self-signed RSA key pair for CN=localhost with a matching DNS name, stored in server.jks
      // for the LDAPS listener.
      Process keytool = new ProcessBuilder(JAVA_BIN + "keytool", "-genkeypair", "-keyalg", "RSA",
         "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keyStore.toString(),
         "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.toFile(), "changeit".toCharArray()), null);
      try (TestDirectory directory = new TestDirectory(InMemoryListenerConfig.createLDAPSConfig("ldaps",
            null, 0, ssl.createSSLServerSocketFactory(), null));
           TestDirectory clearText = new TestDirectory()) {
         LdapConnection connection = LdapAuthenticationHelper.authenticate("cn=admin,o=commerce", "secret",
            "localhost", directory.port(), true);
         assertEquals("commerce", CommerceUtils.getString(connection.read("o=commerce", new String[] {"o"}).getAttribute("o")));

         // The same call against a clear-text listener must fail with an OnDemandException whose
         // message has the "Error: " prefix.
         OnDemandException refused = assertThrows(OnDemandException.class, () -> LdapAuthenticationHelper
            .authenticate("cn=admin,o=commerce", "secret", "localhost", clearText.port(), true));
         assertTrue(refused.getMessage().startsWith("Error: "));
      }
   }
}
