/*
 * Runs one purchase maintenance pass on its own thread. It instantiates each purchase class named
 * in the config and lists the purchases under the base context. Each purchase with a non-empty
 * purchaser goes to every instance in config order, then is deleted if it reports OK to delete.
 * The same instances are reused for all purchases and re-wired before each execute. Any failure to
 * load a class or to list purchases ends the pass.
 */
import com.novell.ecb.ldap.LdapConnection;
import com.novell.ecb.ldap.LdapException;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommercePurchase;
import com.novell.ondemand.command.commerce.ecb.ListAllPurchases;

import java.text.MessageFormat;

import org.apache.log4j.Category;

/**
 * Purchase processing class. 
 *
 */
public class ProcessPurchase extends Thread
{

   static Category logger = Category.getInstance("CommerceMaintenance.ProcessPurchase");
   private LdapConnection connection = null;
   private MaintenanceConfig config = null;


/** Constructor for this class.
 * @param connection An authenticated LdapConnection object
 * @param config The MaintenanceConfig object shared by all threads
 */
   public ProcessPurchase( LdapConnection connection, MaintenanceConfig config )
   {
      super();
      this.connection = connection;
      this.config = config;
   }


/** Purchase processing routine. 
 * This method reads the list of purchases from the directory, creates objects
 * to process these purchases and deletes the purchases as appropriate.
 */
   public void run( ) 
   {
      logger.debug ("Start ProcessPurchase Thread...");

      String filter = "None";
      int purchaseCnt;
      String baseContext = config.getBaseContext();
      int classCnt = config.getPurchaseClassCount();
      logger.debug ("Purchase classCnt: " + classCnt);
      // With no classes configured, nothing is listed or deleted.
      if (classCnt <= 0)
      {
          logger.debug ("Exiting ProcessPurchase Thread." );
          return;
      }

      int i;
      String [] purchaseClasses = config.getPurchaseClasses();
      // The count and the names come from the same list, so the array lengths match.
      BasicPurchase  [] purchaseObjs = new BasicPurchase[classCnt];
      for (i = 0; i < classCnt; i++)
      {
         try {
            logger.debug ("purchaseClasses: " + purchaseClasses[i]);
            // Each class needs a public no-argument constructor and must extend BasicPurchase;
            // otherwise the thread logs and returns before any purchase is touched.
            purchaseObjs[i] = (BasicPurchase)(Class.forName(purchaseClasses[i]).newInstance());
         } catch (Exception e) {
            Object [] printArgs = { purchaseClasses[i], e };
            logger.error (MessageFormat.format (MaintenanceResources.getString("purchaseClassError"), printArgs));
            logger.debug ("Exiting ProcessPurchase Thread." );
            return;
         }
      }

         // Loop through the directory list of purchases until they are all processed
      try {
         ListAllPurchases listPurchase = new ListAllPurchases( connection, baseContext, filter );
         listPurchase.execute();
         purchaseCnt = listPurchase.getCommercePurchaseCount();
         logger.debug ("purchaseCnt: " + purchaseCnt );
         int j;
         for ( i = 0; i < purchaseCnt; i++)
         {
            CommercePurchase thisPurchase = listPurchase.getCommercePurchase( i );
            logger.info ( MaintenanceResources.getString("found1Msg") + thisPurchase.getPurchaseFullName());

            // Purchases with an empty purchaser are logged as unreadable and are neither processed
            // nor deleted.
            if ( !thisPurchase.getPurchaser().equals("")) 
            {
               for ( j = 0; j < classCnt; j++)
               {
                  try {
                      logger.debug ("ClassName: " + purchaseObjs[j].getClass().getName());
                      // The setters run on every pass because the instances are shared across
                      // purchases; without them the previous purchase would stay in place.
                      purchaseObjs[j].setLdapConnection(connection);
                      purchaseObjs[j].setCommercePurchase(thisPurchase);
                      purchaseObjs[j].setMaintenanceConfig(config);
                      purchaseObjs[j].execute(); 
                  } catch (OnDemandException e){
                      // A failing class is logged, and the next class still runs.
                      logger.error ("OnDemandException: " + e);
                  }
               }
               // Deletion is tried after all classes have run, even if some threw.
               DeletePurchase( thisPurchase );
            } else {
               logger.error (MaintenanceResources.getString("errorReadPurchase"));
            }
         }
      } catch (OnDemandException e) {
         // A listing failure or an error while walking the list ends the pass, so purchases not
         // yet reached wait for the next pass.
         logger.error ("OnDemandException: " + e);
         logger.debug ("Exiting ProcessPurchase Thread." );
         return;
      }

      logger.debug ("Exiting ProcessPurchase Thread." );
   }


   private void 
   DeletePurchase( CommercePurchase thisPurchase )
   {
      // The purchase object itself decides whether it may be deleted.
      if (thisPurchase.isOKtoDelete())
      {
         String purchaseFullName = thisPurchase.getPurchaseFullName();

             // delete the purchase
         try {
            connection.delete( purchaseFullName );
            Object [] printArgs = { purchaseFullName };
            logger.warn(MessageFormat.format( MaintenanceResources.getString("deleteMsg1"), printArgs ));
         } catch ( LdapException e) {
	    // Errors whose text contains -629 get the errorNotLeaf message and all other LDAP errors
	    // get errorDeleting; either way the thread continues.
	    if (e.toString().indexOf("-629") != -1)
            {
               Object [] printArgs = { purchaseFullName, e.getMessage() };
               logger.error (MessageFormat.format (MaintenanceResources.getString("errorNotLeaf"), printArgs));
            } else {
               Object [] printArgs = { purchaseFullName, e.getMessage() };
               logger.error (MessageFormat.format (MaintenanceResources.getString("errorDeleting"), printArgs));
            }
         } 
      }
   }
}
