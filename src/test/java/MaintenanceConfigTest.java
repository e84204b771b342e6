/*
 * Builds a MaintenanceConfig from one Properties set that mixes valid, negative and non-numeric
 * values, then checks each getter. An appender on the CommerceMaintenance log category collects
 * what gets logged along the way.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class MaintenanceConfigTest
{
   @Test
   void readsEachSettingAndLogsBadNumbers()
   {
      List<String> logged = new ArrayList<>();
      // Records each rendered message so the last assertion can compare the exact list that was
      // logged.
      Category.getInstance("CommerceMaintenance").addAppender(new AppenderSkeleton() {
         protected void append(LoggingEvent event) { logged.add(event.getRenderedMessage()); }
         public void close() {}
         public boolean requiresLayout() { return false; }
      });
      Properties props = new Properties();
      props.setProperty("UsageHeartbeatMinutes", "ten");
      props.setProperty("MaintainEveryMinutes", "-5");
      props.setProperty("DeletePurchasesPostExpirationDays", "2");
      props.setProperty("DeleteUsagePostExpirationDays", "-7");
      props.setProperty("DeletePendingRequestExpirationDays", "x");
      props.setProperty("purchaseClass1", "PurchaseMaintain");
      props.setProperty("purchaseClass3", "MarkPurchaseBilled");
      props.setProperty("ldap.useSSL", "TRUE");
      props.setProperty("ldap.port.SSL", "6360");
      props.setProperty("ldap.port.clearText", "3890");
      MaintenanceConfig config = new MaintenanceConfig(props);

      // Expected mapping: "ten" gives 0 and "-5" gives 10, the day settings "-7" and "x" both give
      // -1, and the request-info days, never set, give 0.
      assertEquals(0, config.getHeartBeatMinutes());
      assertEquals(10, config.getMaintenanceFrequency());
      // Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
      assertEquals(2 * 24 * 60 * 60 * 1000L, config.getDeletePurchaseDays());
      assertEquals(-1, config.getDeleteUsageDays());
      assertEquals(-1, config.getDeleteRequestDays());
      assertEquals(0, config.getDeleteRequestInfoDays());
      // purchaseClass1 and purchaseClass3 come back in that order even though purchaseClass2 is
      // not set.
      assertArrayEquals(new String[] {"PurchaseMaintain", "MarkPurchaseBilled"}, config.getPurchaseClasses());
      assertEquals(0, config.getUsageClassCount());
      assertTrue(config.useSSL());
      // With ldap.useSSL set to TRUE, the SSL port is chosen over the clear-text one.
      assertEquals("6360", config.getLdapPort());
      // Exactly two messages are logged for the bad numbers, in this order.
      assertEquals(List.of(MaintenanceResources.getString("numberError5"),
         MaintenanceResources.getString("numberError3")), logged);
   }
}
