/*
 * Ages out purchase-workflow requests using two independent checks. A pending request older than
 * the configured delete age gets flags 8 and 4 added. An approved or denied request older than the
 * info age loses its commerceRequest object class value. A negative configured value turns off its
 * check. Any write failure is thrown as OnDemandException.
 */
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;

import java.text.MessageFormat;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 * This class performs all of the Request purchase maintenance
 */

public class RequestMaintain extends BasicPurchase {


	public RequestMaintain() {}

	public void execute() throws OnDemandException {

		if (!isReady()) {      
         throw new OnDemandException(MaintenanceResources.getString("invalidState") + " " + reason);
      }
		// Purchases outside the workflow, or those that isOKtoDelete reports, are skipped before
		// any LDAP call.
		if (!purchaseObj.isPurchaseWorkflow()) {
      	return;
		}
		if (purchaseObj.isOKtoDelete()) {
      	return;
		}
		try {
			connection.setRequestControls(null);
		} catch (LdapException e) {
			Object[] msgs = new Object[1];
			msgs[0] = e.getMessage();
			logger.warn(MessageFormat.format(MaintenanceResources.getString("errorSetControl"), msgs), e);
		}
		String purchase = purchaseObj.getPurchaseFullName();
		long now = System.currentTimeMillis();

		long expiredRequest = config.getDeleteRequestInfoDays();
		long deleteRequest = config.getDeleteRequestDays();

		// The configured value is subtracted from the current time in milliseconds. Example: with
		// now at 10,000,000 and a value of 3,000,000, a request dated before 7,000,000 qualifies,
		// and flags of 16 become 28.
		if ((purchaseObj.isRequestPending()) &&
			(deleteRequest >= 0) &&
			(purchaseObj.getRequestDate().getTime() < (now - deleteRequest))) {
			// flag the pending request as deleted (8) and expired (4)
			int flags = purchaseObj.getPurchaseFlags() | 8 | 4;
			LdapModificationSet patch = new LdapModificationSet();
	      patch.add(DirContext.REPLACE_ATTRIBUTE,
	         new BasicAttribute("commercePurchaseFlag", Integer.toString(flags)));
			try {
				connection.modify(purchase, patch);
			} catch (LdapException e) {
				Object[] msgs = new Object[2];
				msgs[0] = purchase;
				msgs[1] = e.getMessage();
				throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorModifying"), msgs), e);
			}
			// The cached flags change only after the directory write succeeds.
			purchaseObj.setPurchaseFlags(flags);
		}
		// This check runs even when the first check has just fired; its age is measured from the
		// approval date, not the request date.
		if (((purchaseObj.isRequestApproved()) ||
			(purchaseObj.isRequestDenied())) &&
			(expiredRequest >= 0) &&
			(purchaseObj.getApprovalDate().getTime() < (now - expiredRequest))) {
			LdapModificationSet patch = new LdapModificationSet();
			patch.add(DirContext.REMOVE_ATTRIBUTE,
				new BasicAttribute("objectClass", "commerceRequest"));
			try {
				connection.modify(purchase, patch);
			} catch (LdapException e) {
				Object[] msgs = new Object[2];
				msgs[0] = purchase;
				msgs[1] = e.getMessage();
				throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorModifying"), msgs), e);
			}
			Object[] msgs = new Object[1];
			msgs[0] = purchase;
			logger.warn(MessageFormat.format(MaintenanceResources.getString("deleteMsg3"), msgs));
		}
	}
}
