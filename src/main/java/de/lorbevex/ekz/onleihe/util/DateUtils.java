/*
 * Date helpers built on Calendar in the default locale. They clear the time of day, add fields or
 * ISO-8601 durations, measure milliseconds until a date, and choose between a fixed text and a
 * formatted date.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {


  /**
   * Moves the current time forward one day and zeroes the time of day on it and on date. The
   * result is true only when both fall on the same calendar day.
   */
  private static boolean isTomorrow(Date date) {
    final Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
    calendar.setTime(new Date());
    calendar.add(Calendar.DAY_OF_YEAR, 1);
    clearTimeOfDay(calendar);
    final Calendar cal2 = GregorianCalendar.getInstance(Locale.getDefault());
    cal2.setTime(date);
    clearTimeOfDay(cal2);
    return (calendar.getTime().compareTo(cal2.getTime()) == 0);
  }

  /**
   * Zeroes hour, minute, second and millisecond in place, which leaves the calendar at midnight of
   * its day.
   */
  public static void clearTimeOfDay(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Calendar.add rolls overflow into larger fields, so adding 1 to DAY_OF_YEAR on the last day of
   * a year yields the first day of the next year.
   */
  public static Date addToDate(Date date, int calendarField, int value) {
    final Calendar calendar = Calendar.getInstance(Locale.getDefault());
    calendar.setTime(date);
    calendar.add(calendarField, value);
    return calendar.getTime();
  }

  /**
   * Returns the text of the first resource when endDate is tomorrow. In every other case,
   * including today, it fills the second format string with endDate in the medium date format.
   */
  public static CharSequence getRelativeDateText(Context context, Date endDate, int textResourceToday, int tomorrowDateStringID) {
    if (isTomorrow(endDate)) {
      return context.getText(textResourceToday);
    } else {
      return context.getString(tomorrowDateStringID, DateFormat.getMediumDateFormat(context).format(endDate));
    }
  }

  /**
   * Negative when the date is already past, and zero for the current instant.
   */
  public static long millisUntil(Date date) {
    return date.getTime() - System.currentTimeMillis();
  }

  /**
   * Accepts an optional sign, days, and a T section with hours, minutes and seconds, in any letter
   * case; each field may carry its own sign. "-PT90M" subtracts 90 minutes, and "-P-1D" adds a day
   * because the two signs cancel. Fraction digits after the seconds are matched but ignored.
   */
  public static Date addIsoDuration(final Date date, final CharSequence text) throws Exception {
    final Pattern p = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)D)?(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[\\.,]([0-9]{0,9}))?S)?)?", Pattern.CASE_INSENSITIVE);
    final Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
    calendar.setTime(date);
    final Matcher m = p.matcher(Objects.requireNonNull(text, "text"));
    // The regex also matches "PT" with an empty time section, so a time section consisting of only
    // "T" is rejected here.
    if (!m.matches() || "T".equals(m.group(3))) {
      throw new Exception("Text cannot be parsed to a Duration");
    } else {
      final boolean negate = "-".equals(m.group(1));
      final String dayMatch = m.group(2);
      final String hourMatch = m.group(4);
      final String minuteMatch = m.group(5);
      final String secondMatch = m.group(6);
      // A bare "P" matches with every field group null and is rejected here.
      if (dayMatch != null || hourMatch != null || minuteMatch != null || secondMatch != null) {
        // Integer.valueOf throws NumberFormatException for values beyond int range.
        final int days = TextUtils.isEmpty(dayMatch) ? 0 : Integer.valueOf(dayMatch);
        final int hours = TextUtils.isEmpty(hourMatch) ? 0 : Integer.valueOf(hourMatch);
        final int minutes = TextUtils.isEmpty(minuteMatch) ? 0 : Integer.valueOf(minuteMatch);
        final int seconds = TextUtils.isEmpty(secondMatch) ? 0 : Integer.valueOf(secondMatch);
        if (negate) {
          calendar.add(Calendar.DAY_OF_YEAR, -days);
          calendar.add(Calendar.HOUR_OF_DAY, -hours);
          calendar.add(Calendar.MINUTE, -minutes);
          calendar.add(Calendar.SECOND, -seconds);
        } else {
          calendar.add(Calendar.DAY_OF_YEAR, days);
          calendar.add(Calendar.HOUR_OF_DAY, hours);
          calendar.add(Calendar.MINUTE, minutes);
          calendar.add(Calendar.SECOND, seconds);
        }
      } else {
        throw new Exception("Text cannot be parsed to a Duration");
      }
    }
    return calendar.getTime();
  }

}
