import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Object that stores all of the configuration information.
 * This has a constructor taking the configuration properties and accessor
 * methods for you to get information.
 */
public class MaintenanceConfig
   implements Serializable
{
   static Category logger = Category.getInstance("CommerceMaintenance");
   /**
    * Used to turn the day settings into milliseconds.
    */
   private static final long MINUTE = 60 * 1000;              //in Millisecs
   private static final long HOUR = MINUTE * 60;
   private static final long DAY = HOUR * 24;
   private int sleepMinutes = 10;
   private int heartBeatMinutes = 10;
   /**
    * The four delete settings use -1 for a disabled or bad value and hold milliseconds otherwise;
    * 0 means no setting was given.
    */
   private long delPurchaseDays = 0;
   private long delUsageDays = 0;
   private long delRequestDays = 0;
   private long delRequestInfoDays = 0;
   private String baseContext = "";
   private ArrayList purchaseClasses = new ArrayList();
   private ArrayList usageClasses = new ArrayList();
   /**
    * Package-visible so the getters below can return them directly.
    */
   boolean useSSL = false;
   String ldapHost = "";
   String ldapPort = "";
   String userLogin = "";


/** Creates the configuration from the given properties.
 * @param props The properties object retrieved from the Maintenance
 *   configuration file.
 */
   public MaintenanceConfig( Properties  props )
   {
      // Each numeric setting is parsed on its own, so one bad value does not affect the rest.
      String tmp;

         // pick up the UsageHeartbeatMinutes
      try
      {
         tmp = props.getProperty ( "UsageHeartbeatMinutes" );
         if (tmp != null) 
         {
            heartBeatMinutes = Integer.parseInt(tmp);
            // Negative values become 0, and so does an unparsable one.
            if (heartBeatMinutes < 0) heartBeatMinutes = 0;
         }
      } 
      catch( java.lang.NumberFormatException e)
      {
         logger.error (MaintenanceResources.getString("numberError5"));
         heartBeatMinutes = 0;
      } 

         // pick up the MaintainEveryMinutes
      try
      {
         tmp = props.getProperty ( "MaintainEveryMinutes" );
         if (tmp != null) 
         {
            sleepMinutes = Integer.parseInt(tmp);
            // Negative values fall back to the default of 10, not to 0; zero is kept.
            if (sleepMinutes < 0) sleepMinutes = 10;
         }
         
      } 
      catch( java.lang.NumberFormatException e)
      {
         logger.error (MaintenanceResources.getString("numberError6"));
         sleepMinutes = 10;
      } 

         // pick out number for the delete purchase items
      try
      {
         tmp = props.getProperty ( "DeletePurchasesPostExpirationDays" );
         if (tmp != null) 
         {
            // The day count is parsed as int and then stored as long.
            delPurchaseDays = Integer.parseInt(tmp);
            // Every value below -1 becomes -1, the disabled marker.
            if (delPurchaseDays < -1) delPurchaseDays = -1;
            // Turns days into milliseconds: 30 days becomes 30 * 86400000 = 2592000000, beyond int
            // range, which is why the field is long.
            if (delPurchaseDays > -1) delPurchaseDays *= DAY;
         }
      }
      catch( java.lang.NumberFormatException e )
      {
         logger.error (MaintenanceResources.getString("numberError1"));
         // An unparsable value disables the deletion rather than using 0.
         delPurchaseDays = -1;
      }

         // pick out the delete usage time
      try
      {
         tmp = props.getProperty ( "DeleteUsagePostExpirationDays" );
         if (tmp != null) 
         {
            delUsageDays = Integer.parseInt(tmp);
            if (delUsageDays < -1) delUsageDays = -1;
            // Same day to millisecond conversion as for purchases.
            if (delUsageDays > -1) delUsageDays *= DAY;
         }
      }
      catch( java.lang.NumberFormatException e )
      {
         logger.error (MaintenanceResources.getString("numberError2"));
         delUsageDays = -1;
      }

         // pick out the pending request expiration time
      try
      {
         tmp = props.getProperty ( "DeletePendingRequestExpirationDays" );
         if (tmp != null)
         {
            delRequestDays = Integer.parseInt(tmp);
            if (delRequestDays < -1) delRequestDays = -1;
            // Same day to millisecond conversion as for purchases.
            if (delRequestDays > -1) delRequestDays *= DAY;
         }
      }
      catch( java.lang.NumberFormatException e )
      {
         logger.error (MaintenanceResources.getString("numberError3"));
         delRequestDays = -1;
      }

         // pick out the request information expiration time
      try
      {
         tmp = props.getProperty ( "DeleteRequestInfoExpirationDays" );
         if (tmp != null)
         {
            // Parsed as int and widened, so the range still matches the other int settings.
            delRequestInfoDays = Integer.parseInt(tmp);
            if (delRequestInfoDays < -1) delRequestInfoDays = -1;
            if (delRequestInfoDays > -1) delRequestInfoDays *= DAY;
         }
      }
      catch( java.lang.NumberFormatException e )
      {
         logger.error (MaintenanceResources.getString("numberError4"));
         delRequestInfoDays = -1;
      }

         // store the base search context
      baseContext = props.getProperty( "baseContext" );
      // A missing base context becomes an empty string, never null.
      if (baseContext == null) baseContext = "";

         // store the purchase classes
      String purchaseClass;
      // Only five numbered keys are read; a gap such as a missing purchaseClass2 does not stop the
      // rest from being read.
      purchaseClasses.clear();
      purchaseClass = props.getProperty( "purchaseClass1" );
      if (purchaseClass != null) purchaseClasses.add( purchaseClass );
      purchaseClass = props.getProperty( "purchaseClass2" );
      if (purchaseClass != null) purchaseClasses.add( purchaseClass );
      purchaseClass = props.getProperty( "purchaseClass3" );
      if (purchaseClass != null) purchaseClasses.add( purchaseClass );
      purchaseClass = props.getProperty( "purchaseClass4" );
      if (purchaseClass != null) purchaseClasses.add( purchaseClass );
      purchaseClass = props.getProperty( "purchaseClass5" );
      if (purchaseClass != null) purchaseClasses.add( purchaseClass );

         // store the usage classes
      String usageClass;
      // Same fixed five keys as the purchase classes.
      usageClasses.clear();
      usageClass = props.getProperty( "usageClass1" );
      if (usageClass != null ) usageClasses.add( usageClass );
      usageClass = props.getProperty( "usageClass2" );
      if (usageClass != null ) usageClasses.add( usageClass );
      usageClass = props.getProperty( "usageClass3" );
      if (usageClass != null ) usageClasses.add( usageClass );
      usageClass = props.getProperty( "usageClass4" );
      if (usageClass != null ) usageClasses.add( usageClass );
      usageClass = props.getProperty( "usageClass5" );
      if (usageClass != null ) usageClasses.add( usageClass );

      // A system property wins over the file; a missing or non-"true" value gives false.
      useSSL = Boolean.parseBoolean(System.getProperty("ldap.useSSL",
                  props.getProperty("ldap.useSSL")));
      ldapHost = System.getProperty("ldap.host", 
                  props.getProperty("ldap.host"));
      // The port key depends on SSL, but an ldap.port system property overrides both keys.
      if(useSSL) {
          ldapPort = System.getProperty("ldap.port", 
                  props.getProperty("ldap.port.SSL"));
      } else {
          ldapPort = System.getProperty("ldap.port", 
                  props.getProperty("ldap.port.clearText"));
      }
      // May be null when neither the system property nor the file sets it.
      userLogin = System.getProperty("ldap.loginName", 
                  props.getProperty("ldap.loginName"));

   }


/** Returns the number of minutes after the last transactions are sent
 * before a notification is forced.
 * @return the number of minutes between heatbeat usage records 
 */
   public int getHeartBeatMinutes()
      { return heartBeatMinutes; }


/** Returns the number of minutes to wait between maintenance loops.
 * @return the number of minutes between maintenance loops
 */
   public int getMaintenanceFrequency()
      { return sleepMinutes; }


/** Returns the number of milliseconds for expierd purchases.
 * This method can be used to calculate the latest expiration date of 
 * purchases that should be deleted from the directory.
 * @return The number of milliseconds after expiration of a commerce purchase
 *   before the purchase is deleted from the directory. 
 */
   public long getDeletePurchaseDays()
      { return delPurchaseDays; }


/** Returns the number of milliseconds for expired usages.
 * This method can be used to calculate the latest expiration date of 
 * usages, before deleting them from the directory.
 * @return The number of milliseconds after expiration of a usage record
 *   before the record is deleted from the directory. 
 */
   public long getDeleteUsageDays()
      { return delUsageDays; }


/** Returns the number of milliseconds for expired purchase requests.
 * This method can be used to calculate the latest expiration date of
 * purchase requests, before deleting them from the directory.
 * @return The number of milliseconds after expiration of a purchase request
 *   before the request is deleted from the directory.
 */
   public long getDeleteRequestDays()
      { return delRequestDays; }


/** Returns the number of milliseconds for expired purchase request records.
 * This method can be used to calculate the latest expiration date of
 * purchase request records, before deleting them from the directory.
 * @return The number of milliseconds after expiration of a purchase request
 *   record before the record is deleted from the directory.
 */
   public long getDeleteRequestInfoDays()
      { return delRequestInfoDays; }


/** Returns the ldap container to search when looking for objects.
 * @return The base of the search.
 */
   public String getBaseContext()
      { return baseContext; }


/** Returns the number of registered commerce purchase classes.
 * @return The number of purchase classes registererd.
 * @see #getPurchaseClasses
 */
   public int getPurchaseClassCount()
      { return purchaseClasses.size(); }


/**
 * Returns an array with the fully qualified purchase class registered.
 * @return a string array with the fully qualified class names
 */
   public String[] getPurchaseClasses()
   {
      // Returns a new array each call, so callers can change it without touching the list.
      String tmpPurchaseClasses[] = new String[ purchaseClasses.size() ];
      purchaseClasses.toArray( tmpPurchaseClasses );
      return tmpPurchaseClasses;
   }


/** Gets the number of registered commerce usage classes.
 * @return the number of classes registered
 * @see #getUsageClasses
 */
   public int getUsageClassCount()
      { return usageClasses.size(); }


/**
 * Returns an array with the fully qualified usage class registered.
 * @return a string array with the fully qualified class names
 */
   public String[] getUsageClasses()
   {
      // Returns a new array each call, so callers can change it without touching the list.
      String tmpUsageClasses[] = new String[ usageClasses.size() ];
      usageClasses.toArray( tmpUsageClasses );
      return tmpUsageClasses;
   }

   public String getLdapHost()
      { return ldapHost; }

   public String getLdapPort()
      { return ldapPort; }

   public String getLoginName()
      { return userLogin; }

   public boolean useSSL()
      { return useSSL; }


/** Writes a summary of the maintenance configuration to the log file.
 */
   public void printMaintenanceConfiguration()
   {
      logger.info ("Maintenance Configuration...");

      logger.info ("  use SSL authenication: " + useSSL);
      logger.info ("  Ldap Host: " + ldapHost);
      logger.info ("  Ldap Port: " + ldapPort);
      logger.info ("  Logged in as " + userLogin);
      logger.info ("  UsageHeartbeatMinutes: " + heartBeatMinutes);
      logger.info ("  MaintainEveryMinutes: " + sleepMinutes);
      // Delete settings are printed back in days; -1 is printed as it is.
      if (delPurchaseDays > -1) logger.info ("  DeletePurchasesPostExpirationDays: " + (delPurchaseDays / DAY));
      else logger.info ("  DeletePurchasesPostExpirationDays: " + delPurchaseDays);
      if (delUsageDays > -1)
         logger.info ("  DeleteUsagePostExpirationDays: " + (delUsageDays / DAY));
      else logger.info ("  DeleteUsagePostExpirationDays: " + delUsageDays);
      if (delRequestDays > -1)
         logger.info ("  PendingRequestExpirationDays: " + (delRequestDays / DAY));
      else logger.info ("  PendingRequestExpirationDays: " + delRequestDays);
      if (delRequestInfoDays > -1)
         logger.info ("  RequestInfoExpirationDays: " + (delRequestInfoDays / DAY));
      else logger.info ("  RequestInfoExpirationDays: " + delRequestInfoDays);
      logger.info ("  BaseContext: " + baseContext);
      int i;
      logger.info ("  purchaseClasses: " + purchaseClasses.size());
      for (i = 0; i < purchaseClasses.size(); i++)
      {
         logger.info ("    " + purchaseClasses.get(i));
      }
      logger.info ("  usageClasses: " + usageClasses.size());
      for (i = 0; i < usageClasses.size(); i++)
      {
         logger.info ("    " + usageClasses.get(i));
      }
   }
}
