package com.novell.ondemand.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Helpers for commerce DNs, attribute values and LDAP generalized time.
 * A missing attribute reads as "", 0, new Date(0) or false; getStrings gives null.
 */
public class CommerceUtils
{
/** @return the DN without its first RDN */
   public static String getContainer(String dn)
   {
      // Splits on the first comma that has no backslash before it, so escaped commas stay in the
      // RDN. For example, "cn=a\,b,o=x" gives "o=x", and a DN with no comma gives "".
      String[] parts = dn.split("(?<!\\\\),", 2);
      return (parts.length < 2) ? "" : parts[1].trim();
   }

/** @return the value of the first RDN */
   public static String getObject(String dn)
   {
      // For example, "cn=p1,o=x" gives "p1". Without an '=', indexOf gives -1, so the whole RDN is
      // returned.
      String rdn = dn.split("(?<!\\\\),", 2)[0];
      return rdn.substring(rdn.indexOf('=') + 1).trim();
   }

   public static String[] getStrings(Attribute attr)
   {
      if (attr == null) return null;
      String[] values = new String[attr.size()];
      try {
         for (int i = 0; i < values.length; i++) values[i] = attr.get(i).toString();
      } catch (NamingException e) {
         // Failing to read any value is treated like a missing attribute.
         return null;
      }
      return values;
   }

   public static String getString(Attribute attr)
   {
      String[] values = getStrings(attr);
      // Only the first value is used. A missing or empty attribute gives "".
      return ((values == null) || (values.length == 0)) ? "" : values[0];
   }

   public static boolean getBoolean(Attribute attr)
      { return getString(attr).equalsIgnoreCase("TRUE"); }

   public static int getInteger(Attribute attr)
   {
      String value = getString(attr);
      // A non-numeric value throws NumberFormatException, which is not caught here.
      return (value.length() == 0) ? 0 : Integer.parseInt(value);
   }

   public static Date getDate(Attribute attr)
   {
      try {
         // Expects 14 digits and a literal Z. A missing value, fractional seconds or an offset all
         // fail to parse and give new Date(0).
         return ldapTimeFormat().parse(getString(attr));
      } catch (ParseException e) {
         return new Date(0);
      }
   }

/** @return true when start <= now and either end is 0 or now < end */
   public static boolean isActive(Date now, Date start, Date end)
   {
      // Start equal to now counts as active, but end equal to now does not. A missing start read
      // as new Date(0) counts as already started.
      return (start.getTime() <= now.getTime())
         && ((end.getTime() == 0) || (now.getTime() < end.getTime()));
   }

   public static String convertDateToLdapString(Date date)
      { return ldapTimeFormat().format(date); }

   /**
    * A new instance on each call, because SimpleDateFormat is not safe to share across threads.
    */
   private static SimpleDateFormat ldapTimeFormat()
   {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
      // UTC, so that the literal Z suffix matches the time written and read.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
   }
}
