import com.novell.ondemand.command.OnDemandCommand;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommerceUsage;

/**
 * Parent class for all usage objects.
 * You should extend this class and override the execute method.
 *
 */
public abstract class BasicUsage extends BasicMaintenance implements OnDemandCommand
{
   protected CommerceUsage usageObj = null;

/** Set the current commerce.CommerceUsage object for this method to
 * evaluate.
 * @param usageObj The CommerceUsage object to process
 */ 
   public final void setCommerceUsage(CommerceUsage usageObj)
      { this.usageObj = usageObj; }

   /**
    * Same ordered checks as BasicPurchase, with the usage object as the last requirement.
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

      // A usage without a name counts as unset.
      if ((usageObj == null) || (usageObj.getUsageName() == null))
      {
         reason = MaintenanceResources.getString("usageObjectNotSet");
         return false;
      }

      return true;
   }


/** This method does nothing. Override it in child classes. 
 */
   public void execute() throws OnDemandException
   {
   }


/** Reset this object to the ready state.
 */
   public void reset()
   {
      // Only the reason is cleared; the connection, config and usage stay set.
      reason = "" ;
   }
}
