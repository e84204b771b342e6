import com.novell.ondemand.command.OnDemandCommand;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommercePurchase;

/**
 * Parent class for all purchase objects.
 * You should extend this class and override the execute method in your
 * extended class.
 *
 */
public abstract class BasicPurchase  extends BasicMaintenance implements OnDemandCommand
{
    protected CommercePurchase purchaseObj = null;

/** Set the current commerce purchase object for this method to evaluate.
 * @param purchaseObj The CommercePurchase object to process
 */ 
   public final void setCommercePurchase(CommercePurchase purchaseObj)
      { this.purchaseObj = purchaseObj; }

   /**
    * Checks run in a fixed order and only the first missing item is reported, so reason names a
    * single cause.
    */
   public boolean isReady()
   {
      // Clear the previous failure so a passing check does not keep an old message.
      reason = "" ;

      if (connection == null)
      {
         reason = MaintenanceResources.getString("connectionNotSet");
         return false;
      }

      if (config == null)
      {
          reason = MaintenanceResources.getString("configObjectNotSet");
          return false;
      }

      // A purchase without a name counts as unset, since later steps address it by name.
      if ((purchaseObj == null) || (purchaseObj.getPurchaseName() == null))
      {
         reason = MaintenanceResources.getString("purchaseObjectNotSet");
         return false;
      }

      return true;
   }


/** This method does nothing. Override in child classes.
 */
   public void execute() throws OnDemandException
   {
   }


/** Reset this object to the ready state.
 */
   public void reset()
   {
      // Only the reason is cleared; the connection, config and purchase stay set for the next use.
      reason = "" ;
   }
}
