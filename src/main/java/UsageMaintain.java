import com.novell.ecb.ldap.LdapException;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.command.commerce.ExecuteCommerceSnapin;
import com.novell.ondemand.command.commerce.ecb.StopCommerceUsage;

import java.text.MessageFormat;
import java.util.Date;

/**
 * The UsageMaintain Class maintains a single usage object.
 * Usage whose maintenance date lies beyond the configured heartbeat
 * time is terminated and its snapin string is run; usage whose end
 * date lies beyond the configured delete time is removed.
 */

public class UsageMaintain extends BasicUsage {

    private long heartBeatMinutes = 0;
    private final long leeWayTime = 10000;

    /**
     * The execute() method inspects the usage object, terminating timed out
     * usage and deleting ended usage.
     * @exception OnDemandException.
     */
    public void execute() throws OnDemandException {
        // Fail early when the object is not ready, and include the reason in the exception.
        if (!isReady()) {
            throw new OnDemandException(MaintenanceResources.getString("invalidState") + " " + reason);
        }

        long now = System.currentTimeMillis();
        String uDn = usageObj.getUsageFullName();
        Date maintenanceDate = usageObj.getMaintenanceDate();
        long removeDeletedUsageMillis = config.getDeleteUsageDays();
        long removeTerminateUsageMinutes = config.getHeartBeatMinutes();
        try {
            // Clear any request controls left on the shared connection so they do not apply to the
            // stop and delete requests below.
            connection.setRequestControls(null);
        } catch (LdapException e) {
            Object[] args = {e.getMessage()};
            logger.warn(MessageFormat.format(
                MaintenanceResources.getString("errorSetControl"), args), e);
        }
        // With a heartbeat of zero or less, ofDate stays 0, so only maintenance dates before the
        // epoch can pass the timeout check.
        long ofDate = 0L;
        if (removeTerminateUsageMinutes > 0L) {
            // Heartbeat minutes become milliseconds plus a 10-second allowance. For example, 30
            // minutes gives ofDate = now - (1,800,000 + 10,000) = now - 1,810,000 ms.
            ofDate = now - ((removeTerminateUsageMinutes * 60 * 1000) + leeWayTime);
        }
        // has this usage timed out .. if so terminate it.
        if ((maintenanceDate.getTime() != 0L) && (maintenanceDate.getTime() < ofDate)) {
            // Terminate the usage record and run its snapin string.
            StopCommerceUsage cmd = new StopCommerceUsage(connection, uDn);
            cmd.setEndDate(maintenanceDate);
            // The stop command must run before its snapin string is read.
            cmd.execute();

            String snapStr = cmd.getSnapinString();
            // The snapin is run only when the string is longer than one character.
            if (snapStr.length() > 1) {
                String userDn = usageObj.getUserName();
                new ExecuteCommerceSnapin(connection, 3, snapStr,
                    userDn).execute();
            }
            Object[] args = {uDn};
            logger.warn(MessageFormat.format(
                MaintenanceResources.getString("terminateMsg"), args));
        }

        if (removeDeletedUsageMillis >= 0L) {
            // if usage has a state stop date and its beyond the date we are
            // checking for then delete the usage.
            Date usageEndDate = usageObj.getEndDate();
            // A zero end date counts as no end date, and such usage is never deleted.
            if (usageEndDate.getTime() != 0L) {
                if (usageEndDate.getTime() < (now - removeDeletedUsageMillis)) {
                    try {
                        connection.delete(uDn);
                    } catch (LdapException e) {
                        Object[] args = {uDn, e.getMessage()};
                        logger.error(MessageFormat.format(
                            MaintenanceResources.getString("errorDeleting"), args));
                        throw new OnDemandException(MessageFormat.format(
                            MaintenanceResources.getString("errorDeleting"), args), e);
                    }
                    Object[] args = {uDn};
                    logger.warn(MessageFormat.format(
                        MaintenanceResources.getString("deleteMsg2"), args));
                }
            }
        }
    }
    
    public void setUsageHeartBeatMinutes(long num) {
        heartBeatMinutes = num;
    }

}
