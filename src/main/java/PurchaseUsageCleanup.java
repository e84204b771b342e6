/*
 * Prepares one purchase for removal and deletes the commerce usage entries directly below it.
 * Unless isOKtoDelete is true, it first replaces the purchase's commerceDateEnd with a fixed date
 * built from the constant 7000000. It then searches one level under the purchase for commerceUsage
 * objects and deletes each one. A failed delete is logged and skipped. Failures while modifying,
 * searching or reading the results are thrown as OnDemandException. The result enumeration is
 * closed in every case.
 */
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.util.CommerceUtils;

import java.text.MessageFormat;
import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class removes the commerce usage objects below a purchase
 */
public class PurchaseUsageCleanup extends BasicPurchase {


	public PurchaseUsageCleanup() {}

	public void execute() throws OnDemandException {
		if (!isReady()) {      
         throw new OnDemandException(MaintenanceResources.getString("invalidState") + " " + reason);
      }
		try {
			connection.setRequestControls(null);
		} catch (LdapException e) {
			Object[] msgs = new Object[1];
			msgs[0] = e.getMessage();
			logger.warn(MessageFormat.format(MaintenanceResources.getString("errorSetControl"), msgs), e);
		}
		String purchase = purchaseObj.getPurchaseFullName();
		if (!(purchaseObj.isOKtoDelete()))
		{
			// A failure to write this date throws before any usage entry is searched or deleted.
			Date newEndDate = new Date(7000000);
			LdapModificationSet patch = new LdapModificationSet();
	      patch.add(DirContext.REPLACE_ATTRIBUTE,
	         new BasicAttribute("commerceDateEnd", CommerceUtils.convertDateToLdapString(newEndDate)));
			try {
				connection.modify(purchase, patch);
			} catch (LdapException e) {
				Object[] msgs = new Object[2];
				msgs[0] = purchase;
				msgs[1] = e.getMessage();
				throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorModifying"), msgs), e);
			}
		}
		NamingEnumeration results = null;
		try
		{
			String fltr = "(objectclass=commerceUsage)";
			SearchControls cons = new SearchControls();
			cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// An empty attribute list returns only the entry names, which is all the delete needs.
			String[] attrs = new String[0];
			cons.setReturningAttributes(attrs);
			cons.setDerefLinkFlag(true);
			results = connection.search(purchase, fltr, cons);
			SearchResult item;
			String dn;
			while (results.hasMore())
			{
				item = (SearchResult) results.next();
				// Search result names are relative to the search base, so the full DN is rebuilt;
				// for example, "cn=u1" under "cn=p,o=x" becomes "cn=u1,cn=p,o=x".
				dn = item.getName() + "," + purchase;
				logger.info(MaintenanceResources.getString("found2Msg") + " " + dn);
				try {
					connection.delete(dn);
				} catch (LdapException e) {
					Object[] msgs = new Object[2];
					msgs[0] = dn;
					msgs[1] = e.getMessage();
					logger.error(MessageFormat.format(MaintenanceResources.getString("errorDeleting"), msgs));
					// Skips the success message for this entry and moves on to the next result.
					continue;
				}
				Object[] msgs = new Object[1];
				msgs[0] = dn;
				logger.warn(MessageFormat.format(MaintenanceResources.getString("deleteMsg2"), msgs));
			}
		}
		catch (javax.naming.NamingException e)
		{
			Object[] msgs = new Object[2];
			msgs[0] = purchase;
			msgs[1] = e.getMessage();
			throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("invalidContext"), msgs), e);
		}
		catch (com.novell.ecb.ldap.LdapException e)
		{
			Object[] msgs = new Object[2];
			msgs[0] = purchase;
			msgs[1] = e.getMessage();
			throw new OnDemandException(MessageFormat.format(MaintenanceResources.getString("errorReading"), msgs), e);
		}
		finally
		{
			// Ends the search on the server, also when reading its results failed.
			if (results != null) {
				try { results.close(); } catch (javax.naming.NamingException e) {}
			}
		}
	}
}
