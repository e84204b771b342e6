/*
 * Wraps one purchase entry's DN and attributes and reads each field from the attribute set on
 * every call through CommerceUtils, so a missing attribute reads as "", 0 or new Date(0). The
 * purchase flags are the exception: they are read once, in the constructor, and setPurchaseFlags
 * and the flag tests then work on that copy. The request flags are read fresh from the attributes
 * on each call.
 */
package com.novell.ondemand.command.commerce;

import com.novell.ondemand.util.CommerceUtils;

import java.util.Date;

import javax.naming.directory.Attributes;

/**
 * A purchase entry as read from the directory. setPurchaseFlags changes only this copy.
 */
public class CommercePurchase
{
   private final String dn;
   private final Attributes attrs;
   /**
    * A bit set tested by the methods below: 2 billed, 4 expired, 8 OK to delete, 16 subscription.
    * For example, 6 tests as billed and expired but not as a subscription.
    */
   private int purchaseFlags;

   public CommercePurchase(String dn, Attributes attrs)
   {
      this.dn = dn;
      this.attrs = attrs;
      // A missing flag attribute gives 0. A value that is not a decimal integer makes
      // Integer.parseInt, and so this constructor, throw NumberFormatException.
      purchaseFlags = getInteger("commercePurchaseFlag");
   }

   private String getString(String name)
      { return CommerceUtils.getString(attrs.get(name)); }

   private int getInteger(String name)
      { return CommerceUtils.getInteger(attrs.get(name)); }

   private Date getDate(String name)
      { return CommerceUtils.getDate(attrs.get(name)); }

   public String getPurchaseFullName() { return dn; }
   public String getPurchaseName() { return getString("cn"); }
   /**
    * The DN minus its first RDN, so cn=p1,cn=pkg,o=commerce gives cn=pkg,o=commerce.
    */
   public String getPackageFullName() { return CommerceUtils.getContainer(dn); }
   public String getPurchaser() { return getString("commercePurchaser"); }
   public String getAccountNumber() { return getString("commerceAccountID"); }
   public String getBudgetHolder() { return getString("commerceBudgetHolder"); }
   public int getPurchaseCharge() { return getInteger("commerceChargePurchase"); }
   public int getPurchaseTimeCharge() { return getInteger("commerceChargeTime"); }
   public int getPurchaseUseCharge() { return getInteger("commerceChargeUse"); }
   public int getPurchaseUsageCharge() { return getInteger("commerceChargeUsage"); }
   public int getPurchasePrice() { return getInteger("commerceCost"); }
   public int getNumberOfMinutes() { return getInteger("commerceNumberOfMinutes"); }
   public Date getEndDate() { return getDate("commerceDateEnd"); }

   public int getPurchaseFlags() { return purchaseFlags; }
   public void setPurchaseFlags(int flags) { purchaseFlags = flags; }
   public boolean isBilled() { return (purchaseFlags & 2) != 0; }
   public boolean isExpired() { return (purchaseFlags & 4) != 0; }
   public boolean isOKtoDelete() { return (purchaseFlags & 8) != 0; }
   public boolean isSubscription() { return (purchaseFlags & 16) != 0; }

   /**
    * True when any objectClass value equals commerceRequest, ignoring case. A missing or
    * unreadable objectClass gives false.
    */
   public boolean isPurchaseWorkflow()
   {
      String[] classes = CommerceUtils.getStrings(attrs.get("objectClass"));
      for (int i = 0; (classes != null) && (i < classes.length); i++)
         if (classes[i].equalsIgnoreCase("commerceRequest")) return true;
      return false;
   }

   /**
    * Unlike purchaseFlags, this is read from the attributes on each call, with bit 1 pending, 2
    * approved and 4 denied.
    */
   public int getRequestFlags() { return getInteger("commerceRequestStatus"); }
   public boolean isRequestPending() { return (getRequestFlags() & 1) != 0; }
   public boolean isRequestApproved() { return (getRequestFlags() & 2) != 0; }
   public boolean isRequestDenied() { return (getRequestFlags() & 4) != 0; }
   public String getRequestJustification() { return getString("commerceRequestJustification"); }
   public Date getRequestDate() { return getDate("commerceRequestDate"); }
   public String getManagerFullName() { return getString("commerceApprovalManager"); }
   public String getApprovalJustification() { return getString("commerceApprovalJustification"); }
   public Date getApprovalDate() { return getDate("commerceApprovalDate"); }
}
