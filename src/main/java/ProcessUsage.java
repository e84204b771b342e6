/*
 * Runs as a thread that applies each configured usage handler to every commerce usage found under
 * the configured base context. It first loads the handler classes named in the configuration by
 * reflection. It then lists the usages with ListAllUsages and, for each usage with a non-empty
 * user name, passes the shared connection, the usage and the configuration to every handler in
 * configured order before calling execute.
 */
import com.novell.ecb.ldap.LdapConnection;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.CommerceUsage;
import com.novell.ondemand.command.commerce.ecb.ListAllUsages;

import java.text.MessageFormat;

import org.apache.log4j.Category;

/**
 * This class provides a context for the
 * maintenance objects that process commerce usage(s).
 */
public class ProcessUsage extends Thread {
   
   
   static Category logger = Category.getInstance( "CommerceMaintenance.ProcessUsage" );
   private LdapConnection connection = null;
	private MaintenanceConfig config = null;
	

	public ProcessUsage(LdapConnection con, MaintenanceConfig cnfg) {
		connection = con;
		config = cnfg;
	}
   
   public void run() { 
		logger.debug("Start ProcessUsage Thread...");
      String fltr = "None";
		CommerceUsage usage = null;
		String searchBase = config.getBaseContext();
		int usageCnt = 0;
		int classCnt = config.getUsageClassCount();
		String[] usageClasses= null;
		
		logger.debug("Usage classCnt: " + classCnt);
		// A count of zero or less ends the thread before any class is loaded or any usage is
		// listed.
		if (classCnt <= 0) {
			logger.debug("Exiting ProcessUsage Thread.");
         return;
		}
		usageClasses = config.getUsageClasses();		
		BasicUsage[] classObj = new BasicUsage[classCnt];
		for (int c=0; c<classCnt; c++) {
			try {
				logger.debug("usageClasses: " + usageClasses[c]);
				// Each class must have a public no-argument constructor and be a BasicUsage; any
				// failure here, including a failed cast, ends the whole thread, so no usage is
				// processed.
				classObj[c] = (BasicUsage) Class.forName(usageClasses[c]).newInstance();
			} catch (Exception e ) {
				Object[] msgs = new Object[2];
				msgs[0] = usageClasses[c];
				msgs[1] = e.getMessage();
				logger.error(MessageFormat.format(MaintenanceResources.getString("usageClassError"), msgs));			
				logger.debug("Exiting ProcessUsage Thread.");
            return;
			}
		}
		ListAllUsages usages = null;
		try{
			usages = new ListAllUsages(connection, searchBase, fltr );
			usages.execute();               
			usageCnt = usages.getCommerceUsageCount();			
		 logger.debug("usageCnt: " + usageCnt);
			for (int u=0; u<usageCnt; u++) {
				usage = usages.getCommerceUsage(u);
				logger.info(MaintenanceResources.getString("found2Msg") + " " + usage.getUsageFullName());
				if (!usage.getUserName().equals("")) {
					// The same handler instances are reused for every usage, so each setter call
					// replaces the previous usage's values before execute runs.
					for (int c=0; c<classCnt; c++) {
						try {
							logger.debug("ClassName: " + classObj[c].getClass().getName());
							classObj[c].setLdapConnection(connection); 
			            classObj[c].setCommerceUsage(usage);
			   			classObj[c].setMaintenanceConfig(config);
							classObj[c].execute();
						} catch (OnDemandException ode) {
							// A handler failure is only logged; the remaining handlers and usages
							// still run.
							logger.error("OnDemandException: " + ode);
						}
		   		}
				} else {
					logger.error(MaintenanceResources.getString("errorReadUsage"));
				}
			}
		} catch (OnDemandException ode) {
			// A failure while listing or reading usages stops the loop, and usages not yet reached
			// are skipped.
			logger.error("OnDemandException: " + ode);
		}
      logger.debug("Exiting ProcessUsage Thread.");
   }
}
