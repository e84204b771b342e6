package com.novell.ondemand.command.commerce.ecb;

import com.novell.ecb.ldap.LdapConnection;
import com.novell.ecb.ldap.LdapException;
import com.novell.ecb.ldap.LdapModificationSet;
import com.novell.ondemand.command.OnDemandException;
import com.novell.ondemand.util.CommerceUtils;

import java.util.Date;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 * Ends a usage: writes its end date and reads the snapin string to run for it.
 */
public class StopCommerceUsage
{
   private final LdapConnection connection;
   private final String usageDn;
   private Date endDate = null;
   /**
    * Stays "" until execute succeeds, and also when the usage has no snapin attribute.
    */
   private String snapinString = "";

   public StopCommerceUsage(LdapConnection connection, String usageDn)
   {
      this.connection = connection;
      this.usageDn = usageDn;
   }

/** @param endDate the end date to write; now when it is not set */
   public void setEndDate(Date endDate)
      { this.endDate = endDate; }

   public void execute() throws OnDemandException
   {
      LdapModificationSet mods = new LdapModificationSet();
      // REPLACE overwrites any end date the usage already had.
      mods.add(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("commerceDateEnd",
         CommerceUtils.convertDateToLdapString((endDate == null) ? new Date() : endDate)));
      String[] attrs = {"commerceSnapin"};
      try {
         // The write comes before the read. If the read fails, the end date is already stored.
         connection.modify(usageDn, mods);
         snapinString = CommerceUtils.getString(connection.read(usageDn, attrs).getAttribute("commerceSnapin"));
      } catch (LdapException e) {
         throw new OnDemandException("Error stopping usage " + usageDn + ": " + e.getMessage(), e);
      }
   }

/** @return the usage's snapin string, "" when there is none */
   public String getSnapinString()
      { return snapinString; }
}
