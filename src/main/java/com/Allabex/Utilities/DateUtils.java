/*
 * Converts between java.util.Date and RFC 3339 text in UTC. Formatting splits the date into UTC
 * calendar fields and prints them through Joda's ISO formatter, while parsing reads fixed
 * character positions back into a UTC calendar.
 */
package com.Allabex.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Utility methods for time and date formatting to standard ones.
 */
public class DateUtils
{
  public static String DateToRFC3339(Date date)
  {
    String result = "";

    if (date != null)
    {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.setTime(date);

      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH) + 1;//0 based in Calendar
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int second = calendar.get(Calendar.SECOND);

      // Only whole seconds are carried over, so the printed fraction is always .000.
      DateTime dt = new DateTime(year, month, day, hour24, minute, second, DateTimeZone.forTimeZone(calendar.getTimeZone()));
      result = ISODateTimeFormat.dateTime().print(dt);
    }

    return result;
  }

  public static Date dateForRFC3339DateTimeString(String rfc3339DateTime)
  {
    Date result = null;

    // Needs at least 20 characters to reach the seconds field. Null or shorter input yields null,
    // and any fraction or offset after the seconds is ignored.
    if (rfc3339DateTime != null && rfc3339DateTime.length() >= 20)
    {
      final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      final int year = Integer.parseInt(rfc3339DateTime.substring(0, 4));
      final int month = Integer.parseInt(rfc3339DateTime.substring(5, 7));

      // Reads characters 0-3 as year, 5-6 month, 8-9 day, 11-12 hour, 14-15 minute and 17-18
      // second. Month 1 becomes Calendar's 0, while month 0 passes unchanged.
      calendar.set(year, month > 0 ? month - 1 : month, Integer.parseInt(rfc3339DateTime.substring(8, 10)),
                   Integer.parseInt(rfc3339DateTime.substring(11, 13)), Integer.parseInt(rfc3339DateTime.substring(14, 16)),
                   Integer.parseInt(rfc3339DateTime.substring(17, 19)));
      // Clears milliseconds left over from the current time.
      calendar.set(Calendar.MILLISECOND, 0);
      result = calendar.getTime();
    }

    return result;
  }
}
