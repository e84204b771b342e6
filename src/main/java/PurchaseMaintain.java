/*
 * Maintains one purchase entry by running three checks in order: expiration, subscription renewal
 * and marking for deletion. Flag changes are collected in a local value and written to
 * commercePurchaseFlag in a single replace at the end, only if a check changed something. Expiring
 * a purchase unlinks it from the purchaser. When no other active purchase of the same package
 * remains, it also drops the purchaser's securityEquals to the package and runs ExpireItem over
 * the package items. Renewal creates a new purchase entry under the package, runs ProcessItem and
 * links the new entry to the purchaser.
 */
import com.novell.ecb.ldap.LdapEntry;
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.ecb.ExpireItem;
import com.novell.ondemand.command.commerce.ecb.ProcessItem;
import com.novell.ondemand.util.CommerceUtils;

import java.text.MessageFormat;
import java.util.Date;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * This class performs the purchase maintenance: expiring purchases,
 * renewing subscriptions and flagging purchases for deletion.
 */
public class PurchaseMaintain extends BasicPurchase {

	public PurchaseMaintain(){}

	public void execute() throws OnDemandException {
		// The inherited isReady check must pass; otherwise the inherited reason text is added to
		// the exception message.
		if (!isReady()) {      
      	throw new OnDemandException(MaintenanceResources.getString("invalidState") + " " + reason);
		}
		// Purchases for which isOKtoDelete is true are left untouched, with no reads or writes.
		if (purchaseObj.isOKtoDelete()) {
      	return;
		}
		try {
			// Request controls are cleared on the connection before the reads and writes below; a
			// failure is only logged as a warning and the work continues.
			connection.setRequestControls(null);
		} catch (LdapException e) {
			Object[] msgs = new Object[1];
			msgs[0] = e.getMessage();			
			logger.warn(MessageFormat.format(MaintenanceResources.getString("errorSetControl"), msgs), e);
		}		
		boolean updated = false;
		String dn = purchaseObj.getPurchaseFullName();
		Date purchaseExpire;
		int purchaseFlag;

		purchaseExpire = purchaseObj.getEndDate();
		purchaseFlag = purchaseObj.getPurchaseFlags();
		long now = System.currentTimeMillis();
		long cutoff = now;
		// This value is subtracted directly from the current time in milliseconds further down; a
		// negative value skips the deletion check.
		long deleteAfterMillis = config.getDeletePurchaseDays();
		if (!purchaseObj.isExpired()) {
			// This check is reached only for purchases not yet flagged as expired. An end time of
			// 0 or one still in the future returns at once, so the renewal and deletion checks are
			// skipped as well.
			if ((purchaseExpire.getTime() == 0) ||
				(purchaseExpire.getTime() > cutoff)) {
				//Not expired
				return;
			}
			// mark the purchase as expired
			purchaseFlag = purchaseFlag | 4;
			// Only the cached object and the local value change here; the directory is updated by
			// the single write at the end.
			purchaseObj.setPurchaseFlags(purchaseFlag);
			updated = true;
			
			//remove the purchase from the purchaser
			String username = purchaseObj.getPurchaser();
			LdapModificationSet pkg = new LdapModificationSet();
			pkg.add(DirContext.REMOVE_ATTRIBUTE,
				new BasicAttribute("commercePurchases", dn));
			try {
				// The error is swallowed so that a purchase already missing from the purchaser's
				// list does not stop the expiration.
				connection.modify(username, pkg);
			} catch (LdapException le) {
				//ignore if there is no value to remove
			}

			//disable user if the expire purchase is the last purchase
			// of a package
			String packageDN = CommerceUtils.getContainer(dn);
			// A null result covers three cases: no other active purchase in this package, a failed
			// read of the purchaser entry, or an empty purchase list. In each case the package
			// access is removed.
			if ((getActivePurchaseOfPackage(username, packageDN)) == null) {
				pkg = new LdapModificationSet();
				pkg.add(DirContext.REMOVE_ATTRIBUTE,
					new BasicAttribute("securityEquals", packageDN));
				try {
					connection.modify(username, pkg);
				} catch (LdapException le) {
					//ignore if there is no value to remove
				}
				try {
					String[] attrs = {"commerceItems"};
					LdapEntry entry = connection.read(packageDN, attrs);
					String[] itemDNs = CommerceUtils.getStrings(entry.getAttribute("commerceItems"));
					// ExpireItem gets every item DN of the package for this purchaser. A failed
					// package read or any exception from ExpireItem is logged and rethrown, so the
					// flag write at the end is not reached on that run.
					new ExpireItem(connection, itemDNs, username).execute();
				} catch (LdapException le) {
					Object[] msgs = new Object[2];
					msgs[0] = packageDN;
					msgs[1] = le.getMessage();
					logger.error(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs), le);
					throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs), le);
				} catch (Exception e) {
					Object[] msgs = new Object[3];
					msgs[0] = dn;
					msgs[1] = username;
					msgs[2] = e.getMessage();
					logger.error(MessageFormat.format(MaintenanceResources.getString("errorExpireItem"), msgs), e);
					throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorExpireItem"), msgs), e);
				}
			}
			Object[] msgs = new Object[1];
			msgs[0] = dn;
			logger.info(MessageFormat.format(MaintenanceResources.getString("ExpirePurchase"), msgs));
		}

		if (purchaseObj.isSubscription()) {

			// renew subscriptions ending within a day (86400000 ms)
			if (purchaseExpire.getTime() - 86400000 < now) {
				boolean enabled = false;
				int numAttrs = 0;
				String parent = CommerceUtils.getContainer(dn);
				try {
					String[] attrs = {"commerceEnable"};
		         // commerceEnable is read from the purchase's parent entry; a read failure throws
		         // before any flag is written.
		         LdapEntry enable = connection.read(parent, attrs);
					enabled = CommerceUtils.getBoolean(enable.getAttribute("commerceEnable"));
		      } catch (LdapException le) {
					Object[] msgs = new Object[2];
					msgs[0] = parent;
					msgs[1] = le.getMessage();
					throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs), le);
				}
				// Renewal runs only when the parent is enabled, but 16 is subtracted from the
				// flags either way.
				if (enabled) {
					renewSubscription();
				}
				// Plain subtraction rather than a bit mask; for example, flags 20 become 4.
				purchaseFlag = purchaseFlag - 16;
				purchaseObj.setPurchaseFlags(purchaseFlag);
				updated = true;
			}
		}
		if (deleteAfterMillis >= 0) {
			cutoff = now - deleteAfterMillis;
			// Example: with now at 1,000,000 and a configured value of 200,000, the cutoff is
			// 800,000. A billed, expired purchase that ended at 700,000 is then marked.
			if ((purchaseExpire.getTime() < cutoff) &&
				(purchaseObj.isBilled()) &&
				(purchaseObj.isExpired())) {
				// mark the purchase for deletion
				purchaseFlag = purchaseFlag | 8;
				purchaseObj.setPurchaseFlags(purchaseFlag);
				updated = true;
			}
		}

		// All bits gathered above go out in one replace; for example, the expired bit 4 plus the
		// delete bit 8 are written as "12".
		if (updated) {
			LdapModificationSet purchase = new LdapModificationSet();
			purchase.add(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute("commercePurchaseFlag", 
					Integer.toString(purchaseFlag)));
			try {
				connection.modify(dn, purchase);
			} catch (LdapException ex) {
				Object[] msgs = new Object[2];
				msgs[0] = dn;
				msgs[1] = ex.getMessage();
				throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorModifying"), msgs), ex);
			}
		}
	}

	/**
	 * Reads the user's commercePurchases and, for each one whose container equals pkg (ignoring
	 * case), reads its dates and flag. It returns the first purchase with neither bit 4 nor bit 1
	 * set that isActive reports as active now. It returns null when the user read fails, the list
	 * is null or nothing matches. A purchase whose own read fails is skipped.
	 */
	private String getActivePurchaseOfPackage(String user, String pkg) {
		String active = null;
		String[] purchases;
		Date now = new Date();
		int purchaseFlags = 0;

		try {
			String[] attrs = {"commercePurchases"};
			LdapEntry entry = connection.read(user, attrs);
			purchases = CommerceUtils.getStrings(entry.getAttribute("commercePurchases"));
		} catch (LdapException ex) {
			return null;
		}
		if (purchases != null) {
			for (int v=0; v<purchases.length; v++) {
				if (CommerceUtils.getContainer(purchases[v]).equalsIgnoreCase(pkg)) {
					try {
						String[] attrs = {"commerceDateStart",
							"commerceDateEnd",
							"commercePurchaseFlag"};
						LdapEntry entry = connection.read(purchases[v], attrs);
						purchaseFlags = CommerceUtils.getInteger(entry.getAttribute("commercePurchaseFlag"));
						// skip purchases flagged 4 (expired) or 1
						if ((((purchaseFlags & 4) != 4) &&
							((purchaseFlags & 1) != 1)) &&
							(CommerceUtils.isActive(now, 
								(CommerceUtils.getDate(entry.getAttribute("commerceDateStart"))),
								(CommerceUtils.getDate(entry.getAttribute("commerceDateEnd")))))) {
							active = purchases[v];
							break;
						}
					} catch (LdapException ex) {
					}
				}
			}
		}
		return active;
	}

	/**
	 * Builds the attributes of a new purchase from the current one, runs ProcessItem for the
	 * package items, adds the entry under the package and links it to the purchaser.
	 */
	private void renewSubscription() throws OnDemandException {
		String timeStamp = Long.toString(System.currentTimeMillis());
		Attributes purchaseSet = new BasicAttributes();
		Attribute objectClass = new BasicAttribute("objectClass", "commercePurchase");

		String username = purchaseObj.getPurchaser();
		String accountNumber = purchaseObj.getAccountNumber();
		purchaseSet.put(new BasicAttribute("commerceAccountID", accountNumber));
		purchaseSet.put(new BasicAttribute("commercePurchaser", username));
      Date now = new Date();
		purchaseSet.put(new BasicAttribute("commerceDatePurchased", CommerceUtils.convertDateToLdapString(now)));
		purchaseSet.put(new BasicAttribute("commerceBudgetHolder", purchaseObj.getBudgetHolder()));
		purchaseSet.put(new BasicAttribute("commerceChargePurchase", Integer.toString(purchaseObj.getPurchaseCharge())));
		purchaseSet.put(new BasicAttribute("commerceChargeTime", Integer.toString(purchaseObj.getPurchaseTimeCharge())));
		purchaseSet.put(new BasicAttribute("commerceChargeUse", Integer.toString(purchaseObj.getPurchaseUseCharge())));
		purchaseSet.put(new BasicAttribute("commerceChargeUsage", Integer.toString(purchaseObj.getPurchaseUsageCharge())));
		purchaseSet.put(new BasicAttribute("commerceCost", Integer.toString(purchaseObj.getPurchasePrice())));
		Date startDate;
		Date endDate;
		// The renewed period starts where the old one ended.
		startDate = purchaseObj.getEndDate();
		endDate = null;
		int minutes = purchaseObj.getNumberOfMinutes();
		boolean reset = false;
		// With no minutes, no end date is written. With a time charge, the minutes are stored as
		// both total and used. Without one, the end is computed from the minutes and the package
		// access is granted again further down.
		if (minutes > 0) {
			purchaseSet.put(new BasicAttribute("commerceNumberOfMinutes", Integer.toString(minutes)));
			if (purchaseObj.getPurchaseTimeCharge() > 0) {
				purchaseSet.put(new BasicAttribute("commerceNumberOfMinutesUsed", Integer.toString(minutes)));
			} else {
				reset = true;
				// The long factor keeps the product from overflowing an int. For example, 40,000
				// minutes gives 2,400,000,000 ms, which is above the int range; 90 minutes gives
				// an end 5,400,000 ms after the start.
				long interval = minutes * 60000L;
				endDate = new Date(startDate.getTime() + interval);
			}
		}
		if (startDate != null) {
			purchaseSet.put(new BasicAttribute("commerceDateStart", CommerceUtils.convertDateToLdapString(startDate)));
		}
		if (endDate != null) {
			purchaseSet.put(new BasicAttribute("commerceDateEnd", CommerceUtils.convertDateToLdapString(endDate)));
		}
		// The new entry always starts with flag 16, whatever the old purchase carried.
		purchaseSet.put(new BasicAttribute("commercePurchaseFlag", "16"));

		// For workflow purchases, the request and approval fields are copied and the entry gets
		// the extra commerceRequest object class.
		if (purchaseObj.isPurchaseWorkflow()) {
			objectClass.add("commerceRequest");
			purchaseSet.put(new BasicAttribute("commerceRequestStatus", Integer.toString(purchaseObj.getRequestFlags())));
			purchaseSet.put(new BasicAttribute("commerceRequestJustification", purchaseObj.getRequestJustification()));
			purchaseSet.put(new BasicAttribute("commerceRequestDate", CommerceUtils.convertDateToLdapString(purchaseObj.getRequestDate())));
			purchaseSet.put(new BasicAttribute("commerceApprovalManager", purchaseObj.getManagerFullName()));
			purchaseSet.put(new BasicAttribute("commerceApprovalJustification", purchaseObj.getApprovalJustification()));
			purchaseSet.put(new BasicAttribute("commerceApprovalDate", CommerceUtils.convertDateToLdapString(purchaseObj.getApprovalDate())));
		}
		purchaseSet.put(objectClass);
		String packageDN;

		packageDN = purchaseObj.getPackageFullName();
		try {
			String[] attrs = {"commerceItems"};
			LdapEntry entry = connection.read(packageDN, attrs);
			String[] itemDNs = CommerceUtils.getStrings(entry.getAttribute("commerceItems"));
			// Items are processed before the entry is added. A failed package read throws, so no
			// new entry is created and the user is not changed.
			new ProcessItem(connection, itemDNs, username).execute();
		} catch (LdapException le) {
			Object[] msgs = new Object[2];
			msgs[0] = packageDN;
			msgs[1] = le.getMessage();
			logger.error(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs), le);
			throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs));
		}

		
		// The entry name is the millisecond timestamp taken at the start of this method, placed
		// directly under the package.
		String dn = new StringBuffer(75).append("cn=").append(timeStamp)
			.append(",").append(packageDN).toString();
		LdapEntry newObject = new LdapEntry(dn, purchaseSet);
		try {
			connection.add(newObject);
		} catch (LdapException lex) {
			//invalid value specified - duplicate RDN value
			if (lex.toString().indexOf("-606") == -1) {
				Object[] args = new Object[3];
				args[0] = purchaseObj.getPurchaseName();
				args[1] = packageDN;
				args[2] = lex.getMessage();
				throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorAddingSubscrip"), args));
			} else {
				dn = new StringBuffer(95).append("cn=").append(timeStamp)
					.append(CommerceUtils.getObject(purchaseObj.getPurchaser()))
					.append(",").append(packageDN).toString();
				newObject = new LdapEntry(dn, purchaseSet);
				try {
					connection.add(newObject);
				} catch (LdapException lex2) {
					Object[] args = new Object[3];
					args[0] = purchaseObj.getPurchaseName();
					args[1] = packageDN;
					args[2] = lex2.getMessage();
					throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorAddingSubscrip2"), args));
				}
			}
		}

		// The package access is granted only when the end date was computed from the minutes; an
		// error is ignored.
		if (reset) {
			LdapModificationSet pkg = new LdapModificationSet();
			pkg.add(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute("securityEquals", packageDN));
			try {
				connection.modify(username, pkg);
			} catch (LdapException le) {
				//ignore if there is no value to add
			}
		}
		
		// The new purchase DN is added to the purchaser's list; a failure is ignored and the
		// method still logs the renewal.
		LdapModificationSet user = new LdapModificationSet();
		user.add(DirContext.ADD_ATTRIBUTE,
			new BasicAttribute("commercePurchases", dn));
		try {
			connection.modify(username, user);
		} catch (LdapException le) {
			//ignore if there is no value to add
		}

		Object[] msgs = new Object[2];
		msgs[0] = username;
		msgs[1] = packageDN;
		logger.info(MessageFormat.format(MaintenanceResources.getString("RenewSub"), msgs));
	}	
}
