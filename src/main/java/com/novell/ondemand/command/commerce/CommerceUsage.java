/*
 * Holds a usage entry's DN and attributes and reads each field from them on every call through
 * CommerceUtils, so a missing attribute reads as "" or new Date(0).
 */
package com.novell.ondemand.command.commerce;

import com.novell.ondemand.util.CommerceUtils;

import java.util.Date;

import javax.naming.directory.Attributes;

/**
 * A usage entry as read from the directory.
 */
public class CommerceUsage
{
   private final String dn;
   private final Attributes attrs;

   public CommerceUsage(String dn, Attributes attrs)
   {
      this.dn = dn;
      this.attrs = attrs;
   }

   public String getUsageFullName() { return dn; }
   public String getUsageName() { return CommerceUtils.getString(attrs.get("cn")); }
   public String getUserName() { return CommerceUtils.getString(attrs.get("commerceUser")); }
   /**
    * A missing or unparsable date gives new Date(0), not null.
    */
   public Date getMaintenanceDate() { return CommerceUtils.getDate(attrs.get("commerceDateMaintenance")); }
   public Date getEndDate() { return CommerceUtils.getDate(attrs.get("commerceDateEnd")); }
}
