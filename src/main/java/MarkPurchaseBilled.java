/*
 * Sets bit value 2 in a purchase's commercePurchaseFlag attribute, first in the directory and then
 * in the in-memory purchase, once the inherited readiness checks pass.
 */
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;

import java.text.MessageFormat;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 * Class to mark a purchase as billed after processing is complete.
 */
public class MarkPurchaseBilled extends BasicPurchase
{

   public void execute() throws OnDemandException
   {
      // Not ready means the connection, the config or a named purchase is missing; reason carries
      // the message.
      if (!isReady())
         throw new OnDemandException (MaintenanceResources.getString("invalidState") + " " + reason);

         // set the purchase as billed
      if (purchaseObj.isBilled() == true ) return;
      int flags = purchaseObj.getPurchaseFlags();
      // OR keeps the other bits, e.g. flags 5 becomes 7.
      flags |= 2;    // billed flag
      LdapModificationSet mods = new LdapModificationSet();
         // replace the attribute value
      mods.add (DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("commercePurchaseFlag",
                     Integer.toString(flags)));
      try{
         connection.setRequestControls(null);
         connection.modify (purchaseObj.getPurchaseFullName(), mods);
      } catch (LdapException e) {
         Object [] printArgs = { purchaseObj.getPurchaseFullName(), e.getMessage() };
         throw new OnDemandException (MessageFormat.format(MaintenanceResources.getString("errorModifying"), printArgs), e);
      }
      // Reached only after a successful modify, so the object matches the directory.
      purchaseObj.setPurchaseFlags(flags);

   }

}
