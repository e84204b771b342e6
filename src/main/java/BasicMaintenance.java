import com.novell.ecb.ldap.LdapConnection;

import org.apache.log4j.Category;

/**
 * Parent class for all object container objects.
 * You should extend either BasicPurchase or BasicUsage and not this
 * class.
 *
 */
public abstract class BasicMaintenance
{
    /**
     * Shared by every snapin subclass, so all snapins log under one category name.
     */
    static protected Category logger = Category.getInstance("CommerceMaintenance.Snapin");
    protected LdapConnection connection = null;
    protected MaintenanceConfig config = null;
    /**
     * Empty means no problem was found; isReady overwrites it on every check.
     */
    protected String reason = "";

/** Set the current ldap connection.
 * @param connection an open and authenticated LdapConnection object
 */
   public final void setLdapConnection(LdapConnection connection) 
      { this.connection = connection; }

/** Set the current runtime configuration for Maintenance.
 * @param config The MaintenanceConfig object to use.
 */
   public final void setMaintenanceConfig(MaintenanceConfig config)
      { this.config = config; }

/** If the state of the object is incorrect, this method will return a
 * state dependant message.
 * @return a string containing the reason
 */
   final public String getReasonMessage()
      { return reason; }

}
