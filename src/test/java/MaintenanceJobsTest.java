/*
 * Each test starts a fresh in-memory directory, adds purchase or usage entries with chosen
 * attributes, runs one maintenance pass with the given settings through runPass, and reads the
 * entries back. The checks go by the commercePurchaseFlag bits that CommercePurchase tests (2
 * billed, 4 expired, 8 OK to delete, 16 subscription). They also check the user's
 * commercePurchases and securityEquals values and whether the user is a member of the access
 * entry.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each snapin run by ProcessPurchase and ProcessUsage over the directory, then read back.
 */
class MaintenanceJobsTest
{
   private static final String ACCESS = TestDirectory.ACCESS;
   private static final String USER = TestDirectory.USER;
   private static final String PACKAGE = TestDirectory.PACKAGE;
   private static final String PAST = TestDirectory.PAST;
   /**
    * Replaced before each test and closed after it, so no test sees another's entries.
    */
   private TestDirectory directory;

   @BeforeEach
   void start() throws Exception
      { directory = new TestDirectory(); }

   @AfterEach
   void stop()
      { directory.close(); }

   private String flags(String dn) throws Exception
      { return directory.entry(dn).getAttributeValue("commercePurchaseFlag"); }

   /**
    * Membership in the access entry is what ExecuteCommerceSnapin adds and removes.
    */
   private boolean isMember() throws Exception
      { return directory.entry(ACCESS).hasAttributeValue("member", USER); }

   @Test
   void expiredPurchaseTakesThePackageAwayWhenNoOtherPurchaseIsActive() throws Exception
   {
      String expired = directory.addPurchase("p1", "commerceDateEnd: " + PAST);
      directory.runPass("purchaseClass1=PurchaseMaintain");

      // 4 is the expired bit alone.
      assertEquals("4", flags(expired));
      Entry user = directory.entry(USER);
      assertFalse(user.hasAttributeValue("commercePurchases", expired));
      assertFalse(user.hasAttribute("securityEquals"));
      assertFalse(isMember());
   }

   @Test
   void expiredPurchaseLeavesThePackageWhileAnotherIsActive() throws Exception
   {
      String expired = directory.addPurchase("p1", "commerceDateEnd: " + PAST);
      directory.addPurchase("p2", "commerceDateStart: " + PAST);
      directory.runPass("purchaseClass1=PurchaseMaintain");

      assertEquals("4", flags(expired));
      // The still active p2 keeps the package and the access membership, even though p1 expired.
      assertTrue(directory.entry(USER).hasAttributeValue("securityEquals", PACKAGE));
      assertTrue(isMember());
   }

   @Test
   void endedSubscriptionIsRenewedAsANewPurchase() throws Exception
   {
      String ended = directory.addPurchase("p1", "commercePurchaseFlag: 16", "commerceDateEnd: " + PAST,
         "commerceNumberOfMinutes: 60", "commerceCost: 5");
      directory.runPass("purchaseClass1=PurchaseMaintain");

      assertEquals("4", flags(ended));
      // Matches a flag of exactly 16, so the ended purchase, now 4, is not counted and only the
      // renewal is found.
      List<? extends Entry> renewed = directory.server.search(PACKAGE, SearchScope.ONE,
         "(commercePurchaseFlag=16)").getSearchEntries();
      assertEquals(1, renewed.size());
      Entry renewal = renewed.get(0);
      // The renewal starts where the ended purchase ended and copies its cost.
      assertEquals(PAST, renewal.getAttributeValue("commerceDateStart"));
      assertEquals("20200101010000Z", renewal.getAttributeValue("commerceDateEnd"));
      assertEquals("5", renewal.getAttributeValue("commerceCost"));
      Entry user = directory.entry(USER);
      assertTrue(user.hasAttributeValue("commercePurchases", renewal.getDN()));
      assertTrue(user.hasAttributeValue("securityEquals", PACKAGE));
      assertTrue(isMember());
   }

   @Test
   void subscriptionIsRenewedWhileTheUserStillHoldsTheItems() throws Exception
   {
      String ended = directory.addPurchase("p1", "commercePurchaseFlag: 16", "commerceDateEnd: " + PAST);
      directory.addPurchase("p2", "commerceDateStart: " + PAST);
      directory.runPass("purchaseClass1=PurchaseMaintain");

      assertEquals("4", flags(ended));
      // Even while p2 keeps the items, exactly one renewal is made.
      assertEquals(1, directory.server.search(PACKAGE, SearchScope.ONE, "(commercePurchaseFlag=16)").getEntryCount());
      assertTrue(isMember());
   }

   @Test
   void billedPurchaseIsDeletedLongAfterItExpired() throws Exception
   {
      // 6 is billed plus expired; 4 is expired alone.
      String billed = directory.addPurchase("p1", "commercePurchaseFlag: 6", "commerceDateEnd: " + PAST);
      String unbilled = directory.addPurchase("p2", "commercePurchaseFlag: 4", "commerceDateEnd: " + PAST);
      directory.runPass("purchaseClass1=PurchaseMaintain\nDeletePurchasesPostExpirationDays=30");

      // Only the billed purchase is deleted once the 30 days are past, and the unbilled one keeps
      // its flags.
      assertNull(directory.entry(billed));
      assertEquals("4", flags(unbilled));
   }

   @Test
   void oldRequestsAreClosed() throws Exception
   {
      String pending = directory.addPurchase("p1", "objectClass: commerceRequest",
         "commerceRequestStatus: 1", "commerceRequestDate: " + PAST);
      // An entry under the pending request keeps ProcessPurchase from deleting it once flagged.
      directory.server.add("dn: cn=child," + pending, "objectClass: top");
      String approved = directory.addPurchase("p2", "objectClass: commerceRequest",
         "commerceRequestStatus: 2", "commerceApprovalDate: " + PAST);
      directory.runPass("purchaseClass1=RequestMaintain\n"
         + "DeletePendingRequestExpirationDays=30\nDeleteRequestInfoExpirationDays=30");

      // 12 is expired (4) plus OK to delete (8) on the pending request.
      assertEquals("12", flags(pending));
      // The approved request remains as an entry but loses its commerceRequest class.
      assertFalse(directory.entry(approved).hasObjectClass("commerceRequest"));
   }

   @Test
   void markPurchaseBilledAddsTheBilledFlag() throws Exception
   {
      String purchase = directory.addPurchase("p1", "commercePurchaseFlag: 16");
      directory.runPass("purchaseClass1=MarkPurchaseBilled");

      // Bit 2 is added to the subscription's 16, giving 18.
      assertEquals("18", flags(purchase));
   }

   @Test
   void purchaseUsageCleanupEndsThePurchaseAndDeletesItsUsages() throws Exception
   {
      String purchase = directory.addPurchase("p1");
      directory.server.add("dn: cn=u1," + purchase, "objectClass: commerceUsage", "commerceUser: " + USER);
      directory.runPass("purchaseClass1=PurchaseUsageCleanup");

      // The purchase had no end date before the pass, so this value was written by
      // PurchaseUsageCleanup.
      assertEquals("19700101015640Z", directory.entry(purchase).getAttributeValue("commerceDateEnd"));
      assertNull(directory.entry("cn=u1," + purchase));
   }

   @Test
   void usageMaintainStopsSilentUsagesAndDeletesLongEndedOnes() throws Exception
   {
      String purchase = directory.addPurchase("p1");
      String silent = "cn=u1," + purchase;
      String ended = "cn=u2," + purchase;
      directory.server.add("dn: " + silent, "objectClass: commerceUsage", "commerceUser: " + USER,
         "commerceDateMaintenance: " + PAST, "commerceSnapin: " + ACCESS);
      directory.server.add("dn: " + ended, "objectClass: commerceUsage", "commerceUser: " + USER,
         "commerceDateEnd: " + PAST);
      directory.runPass("usageClass1=UsageMaintain\nUsageHeartbeatMinutes=10\nDeleteUsagePostExpirationDays=30");

      // The usage was last maintained at PAST under a 10-minute heartbeat, so it is ended with its
      // maintenance date as the end date, not the current time.
      assertEquals(PAST, directory.entry(silent).getAttributeValue("commerceDateEnd"));
      // Its snapin named the access entry, so stopping the usage removed the user from it.
      assertFalse(isMember());
      // The usage that ended at PAST is deleted once the 30 days are past.
      assertNull(directory.entry(ended));
   }
}
