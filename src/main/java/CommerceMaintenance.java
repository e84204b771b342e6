import com.novell.ecb.ldap.LdapConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Maintenance Tool main class.
 */
public class CommerceMaintenance
{

      static Category logger = Category.getInstance("CommerceMaintenance");
      static final long MINUTE = 60 * 1000;              // in Millisecs
      /**
       * Overwritten from the config after every pass; the 10 only stands until then.
       */
      private static int sleepMinutes = 10;
      /**
       * Holds the config file's last-modified time so readConfig reparses only when the file
       * changes.
       */
      private static long configLastModified = 0;
      private static LdapConnection connection = null;
      private static MaintenanceConfig config = null;

/**
 * Main function to get the show running.
 * @param args unused input arguments
 */
   public static void
   main(String[] args )
   {
        // Load initial config and shut down if you encounter a problem.
      try {
          // readConfig prints its own message before throwing, so the exception is only used to
          // stop.
          readConfig();
      } catch (Exception e) {
          return;               // shutdown
      }
      boolean useSSL = config.useSSL();
      String ldapHost = config.getLdapHost(); 
      String ldapPort = config.getLdapPort(); 
      String loginName = config.getLoginName(); 

        // get password
      String pw;
      System.out.print(MaintenanceResources.getString("enterLogin"));
      // The password is read through native code, which may return null.
      pw = ConsolePasswordGetter.readPassword();
      System.out.println();
      if (pw == null || pw.length() == 0) {
          System.out.println(MaintenanceResources.getString("PswdRqrd"));
          return;
      }

        // make a connection to the directory
      System.out.println(MessageFormat.format (MaintenanceResources.getString("authenticate"), 
                         new Object[] { ldapHost }));
      try {
      connection = LdapAuthenticationHelper.authenticate(loginName, pw, ldapHost, ldapPort, useSSL);
      // Drops this reference to the password once the bind succeeds.
      pw = null;
      } catch (Exception e){
            Object[]  printArgs = { loginName, ldapHost, e.getMessage() };
            System.out.println (MessageFormat.format (MaintenanceResources.getString("loginError"), printArgs));
         return;
      }

        // enter processing loop
      for ( ; ; )
      {
         Thread purchaseThread, usageThread;
         
         logger.debug ("Start Maintenance Loop...");

            // Start snapin threads
         Date startDate = new Date();
         if (logger.isInfoEnabled())
         {
            Object[]  printArgs = { startDate.toString() };
            logger.info (MessageFormat.format (MaintenanceResources.getString("runningMsg"), printArgs));
         }
         // New thread objects are needed each pass because a Java thread cannot be started twice.
         purchaseThread = new ProcessPurchase( connection, config );
         purchaseThread.start();
         usageThread = new ProcessUsage( connection, config );
         usageThread.start();

           // wait until both threads have finished
         while ((purchaseThread.isAlive()) || (usageThread.isAlive()))
         {
            // Polls every 10 seconds, so the next step can start up to 10 seconds after both
            // threads finish.
            try{ Thread.sleep(10000); }
            catch (InterruptedException e ) {}
         }

           // Call the Garbage Collector.
         System.gc();

           // sleep for a bit, then continue on
         Date endDate = new Date();
         // Whole minutes only; a 9.9 minute run counts as 9, so with a 10 minute frequency the
         // loop sleeps 1 more minute.
         int diff = (int)((endDate.getTime() - startDate.getTime()) / MINUTE);
         // Read after the run so a reloaded config changes the wait from the next pass on.
         sleepMinutes = config.getMaintenanceFrequency(); 
         if (diff < sleepMinutes)
         {
            int waitMinutes = sleepMinutes - diff;
            if (logger.isInfoEnabled())
            {
               Object[]  printArgs2 = { endDate.toString(), Integer.toString(waitMinutes) };
               logger.info (MessageFormat.format (MaintenanceResources.getString("sleepMsg"), printArgs2));
            }
            try{ Thread.sleep(waitMinutes * MINUTE); }
            catch (InterruptedException e){}
         }
         else
         {
            logger.info (MaintenanceResources.getString("notSleepMsg"));
         }

            // Reload config and shut down if you encounter a problem.
         try {
             // An unchanged file returns at once; a read failure ends the program.
             readConfig();
         } catch (Exception e) {
             return;               // shutdown
         }
      }
   }


/**
 * Function to read the configuration file. 
 * @throws Exception if the configuration file is missing or cannot be read
 */
   private static void 
   readConfig()
      throws Exception
   {
      Properties props;
      InputStream fis;
      long lastModified;

        // read the configuration file
      String configDir = System.getProperty("maint.configDir", "..");
      try {
          File file = new File( configDir, "CommerceServer.cfg");
          if ( !file.exists() )
          {
              System.out.println( MaintenanceResources.getString("fileNotFound") + " " + configDir + "/CommerceServer.cfg. ");
              throw new Exception( MaintenanceResources.getString("fileNotFound"));
          }

            // read only when changes are detected
          lastModified = file.lastModified();
          // The timestamp starts at 0, so the first call always reads the file.
          if (configLastModified == lastModified) return;
          // Stored before parsing, so a file that fails to load is not read again until it
          // changes.
          configLastModified = lastModified;

             // read the configuration file.
          props = new Properties();
          fis = new FileInputStream(file);
          props.load (fis);
          fis.close();
          // Logging is reconfigured only when the main config file changes, not when the log4j
          // file alone changes.
          PropertyConfigurator.configure( configDir + "/log4j_Maintenance.cfg" );

             // build the maintenance configuration
          config = new MaintenanceConfig( props );
      }catch (IOException e){
          System.out.println( MaintenanceResources.getString("propertyNotFound") + " " + configDir + "/CommerceServer.cfg. " + e.getMessage() + " " +  e.toString() );
          throw new Exception(MaintenanceResources.getString("propertyNotFound"));
      }

      // Runs on every call, so an unchanged file still logs the current config each pass.
      config.printMaintenanceConfiguration();
   }
}
