/*
 * Static helpers for an alarm app: arming and cancelling AlarmManager timers, time-of-day
 * arithmetic, and formatting times, dates and durations as text. A time of day is held as minutes
 * since midnight (0..1439) and converted to and from epoch millis through Calendar in the default
 * time zone, with adjustTimeMinutes clamping values along the way. startDateMillis truncates
 * instants to local midnight, and getBetweenDays builds on it to choose the today, tomorrow or
 * dated wording in the friendly text methods. The 12/24-hour choice comes from is24Hour, which
 * reads a static override set by setMaxHours before falling back to the system setting.
 */
package com.gmail.sikambr.alarmius;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class Misc {

    public static final String EXTRA_TEXT_DELIM = ", ";

    /**
     * Target zone for convertDateMillisLocalToUtc and source zone for convertDateMillisUtcToLocal.
     */
    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
    /**
     * Day counts returned by getBetweenDays that the friendly text methods match in their
     * switches.
     */
    public static final int DAYS_TODAY = 0;
    public static final int DAYS_TOMORROW = 1;
    /**
     * Bit flags for getMinutesText: TIME selects the clock digits and AMPM the marker; ALL (3)
     * asks for both.
     */
    public static final int MINUTES_TEXT_MASK_TIME = 1;
    public static final int MINUTES_TEXT_MASK_AMPM = 2;
    public static final int MINUTES_TEXT_MASK_ALL = MINUTES_TEXT_MASK_TIME | MINUTES_TEXT_MASK_AMPM;
    /**
     * 1439 is 23:59, the last minute of a day; adjustTimeMinutes clamps into 0..1439.
     */
    private static final int MAX_TIME_MINUTES = 23*60+59;
    private static final int MIN_TIME_MINUTES = 0;

    // *** setTimer, cancelTimer **********************************************

    public static void setTimer(Context context, long millis, PendingIntent pending)
    {
        setTimer(context, millis, pending, null, null);
    }

    public static void setTimer(Context context, long millis, PendingIntent pending,
                                Class clazz, String logTag)
    {
        // Defaults to a wake-up alarm.
        setTimer(context, millis, pending, clazz, logTag, true);
    }

    /**
     * Schedules pending at the wall-clock instant millis using the most exact call the API level
     * offers: 23 and up also fires during Doze idle, 19 to 22 use setExact, and older levels use
     * set. RTC_WAKEUP wakes the device, while RTC waits until it is awake.
     */
    public static void setTimer(Context context, long millis, PendingIntent pending,
                                Class clazz, String logTag, boolean wakeup)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        int type = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(type, millis, pending);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(type, millis, pending);
        } else {
            am.set(type, millis, pending);
        }
        // Logs only when a class is passed and UserLog is enabled, so the shorter overloads, which
        // pass null, never log.
        if (clazz != null && UserLog.isEnabled()) {
            UserLog.log(clazz, "AlarmManager.set()", logTag);
        }
    }

    public static void cancelTimer(Context context, PendingIntent pending)
    {
        cancelTimer(context, pending, null);
    }

    public static void cancelTimer(Context context, PendingIntent pending, Class clazz)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        // AlarmManager removes alarms whose PendingIntent matches this one, so the caller must
        // pass an equal PendingIntent to the one used when setting.
        am.cancel(pending);
        if (clazz != null && UserLog.isEnabled()) {
            UserLog.log(clazz, "AlarmManager.cancel()");
        }
    }

    // *** Other *******************************************************************************

    public static String[] getShortWeekdays()
    {
        // The array is indexed by the Calendar.SUNDAY..SATURDAY constants (1..7), so index 0 is
        // not a weekday.
        return (new DateFormatSymbols()).getShortWeekdays();
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.ALARM" gives "ALARM"; null, empty and dotless
     * strings come back unchanged.
     */
    public static String getActionLastSegment(String action)
    {
        if (!TextUtils.isEmpty(action)) {
            int i = action.lastIndexOf('.');
            if (i >= 0) {
                action = action.substring(i + 1, action.length());
            }
        }
        return action;
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * A compare-and-set loop gives each caller a distinct id even across threads: if another
     * thread moved the counter between get and compareAndSet, the loop retries. The value before
     * the increment is returned, starting at 1, so 0 is never returned.
     */
    public static int generateViewId() {
        // ids wrap around to 1 after 0xFFFFFF
        int result;
        while (true) {
            result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0xFFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * A null view is ignored; otherwise the view plays the R.anim.shake animation.
     */
    public static void shakeView(View view)
    {
        if (view != null) {
            Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
            view.startAnimation(shake);
        }
    }

    public static boolean intToBool(int i)
    {
        // Only exactly 1 maps to true; 2 or -1 read as false.
        return i == 1;
    }

    public static int boolToInt(boolean b)
    {
        return b ? 1 : 0;
    }

    /**
     * Any parse failure, including null or "12a", returns defaultValue, e.g. parseInt("x", 5)
     * gives 5.
     */
    public static int parseInt(String string, int defaultValue)
    {
        try {
            defaultValue = Integer.parseInt(string);
        } catch (Exception ignored) {}
        return defaultValue;
    }

    public static Uri getValidFileUri(String string)
    {
        Uri uri = null;
        if (string != null) {
            uri = Uri.parse(string);
            if (uri.getScheme() == null) {
                uri = Uri.parse("file://" + uri.toString());
            }
        }
        return uri;
    }

    public static String getValidFileUriString(String string)
    {
        Uri uri = getValidFileUri(string);
        return uri == null ? null : uri.toString();
    }

    /**
     * File URIs are checked on disk directly. Other URIs are queried for the DATA column, and the
     * result is true only when exactly one row comes back and the path it holds exists. Query
     * errors are swallowed and give false, and the cursor is closed in finally.
     */
    public static boolean mediaUriExists(Context context, Uri uri)
    {
        boolean ret = false;
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                ret = new File(uri.getPath()).exists();
            } else {
                String[] EXISTS_COLUMN = new String[]{MediaStore.Files.FileColumns.DATA};
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, EXISTS_COLUMN, null, null, null);
                    if (cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        ret = new File(cursor.getString(0)).exists();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Binds the strings as the spinner's items using the platform's stock item and dropdown
     * layouts.
     */
    public static void prepareSpinner(Context context, Spinner spinner, String[] values)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Returns the trimmed text, or null for null, empty or whitespace-only input, so callers need
     * only test for null.
     */
    public static String adjustString(CharSequence s)
    {
        String string = null;
        if (s != null) {
            string = s.toString().trim();
            if (string.isEmpty()) {
                string = null;
            }
        }
        return string;
    }

    /**
     * Shifts a 1-based day index by startDayIndex and wraps once past 7: index 6 with start 3
     * gives 9, then 2. Because it wraps only once, the result stays in 1..7 only while the sum is
     * at most 14.
     */
    public static int adjustWeekDay(int index, int startDayIndex)
    {
        int i = index + startDayIndex;
        return i > 7 ? i - 7 : i;
    }

    /**
     * Sets bits 0..bitsCount-1, e.g. 7 gives 127; zero or negative counts give 0.
     */
    public static int getLowBitsMask(int bitsCount)
    {
        int mask = 0;
        for (int x = 0; x < bitsCount; x++) {
            mask += 1 << x;
        }
        return mask;
    }

    public static int adjustTimeMinutes(int timeMinutes)
    {
        if (timeMinutes < MIN_TIME_MINUTES) {
            timeMinutes = MIN_TIME_MINUTES;
        } else if (timeMinutes > MAX_TIME_MINUTES) {
            timeMinutes = MAX_TIME_MINUTES;
        }
        return timeMinutes;
    }

    // *** date / time methods ***************************************************************

    public static long convertTimeToMillis(int hour, int minute)
    {
        // Anchors hour and minute on the first day of the epoch year in the default zone. set()
        // leaves the seconds and millis of the current instant in place, so the result is not a
        // whole minute.
        Calendar c = Calendar.getInstance();
        c.set(1970, 0, 1, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Takes the local hour and minute of the instant, e.g. 14:35 gives 875.
     */
    public static int convertMillisToMinutes(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return convertTimeToMinutes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public static long currentDateMillis()
    {
        return startDateMillis(System.currentTimeMillis());
    }

    public static long currentDateMillis(TimeZone tz)
    {
        return startDateMillis(System.currentTimeMillis(), tz);
    }

    public static long currentMinuteMillis()
    {
        return startMinuteMillis(System.currentTimeMillis());
    }

    public static int currentTimeMinutes()
    {
        return convertMillisToMinutes(System.currentTimeMillis());
    }

    public static long convertMinutesToMillis(int timeMinutes)
    {
        return convertMinutesToMillis(timeMinutes, System.currentTimeMillis());
    }

    /**
     * Finds the next occurrence of the time of day at or after currentTime. It puts that hour and
     * minute, with zero seconds, on currentTime's date and moves one day forward if that is
     * already past. E.g. at 10:00:30, 600 (10:00) gives 10:00:00, which is earlier, so the result
     * is tomorrow 10:00; 660 gives today 11:00.
     */
    public static long convertMinutesToMillis(int timeMinutes, long currentTime)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime);
        clearSecondFields(c);
        c.set(Calendar.HOUR_OF_DAY, convertMinutesToHour(timeMinutes));
        c.set(Calendar.MINUTE, convertMinutesToMinute(timeMinutes));
        long millis = c.getTimeInMillis();
        if (millis < currentTime) {
            c.add(Calendar.DATE, 1);
            millis = c.getTimeInMillis();
        }
        return millis;
    }

    /**
     * Clamps each field on its own, e.g. (25, 70) gives 23*60+59 = 1439.
     */
    public static int convertTimeToMinutes(int hour, int minute)
    {
        if (hour < 0) hour = 0; else if (hour > 23) hour = 23;
        if (minute < 0) minute = 0; else if (minute > 59) minute = 59;
        return hour*60 + minute;
    }

    public static int convertMinutesToHour(int timeMinutes)
    {
        // Out-of-range minutes are clamped first, so 2000 gives hour 23 and minute 59.
        return adjustTimeMinutes(timeMinutes) / 60;
    }

    public static int convertMinutesToMinute(int timeMinutes)
    {
        return adjustTimeMinutes(timeMinutes) % 60;
    }

    public static void clearTimeFields(Calendar c)
    {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static void clearSecondFields(Calendar c)
    {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static long startDateMillis(long dateMillis)
    {
        return startDateMillis(dateMillis, TimeZone.getDefault());
    }

    public static long nextDateMillis()
    {
        return nextDateMillis(System.currentTimeMillis());
    }

    /**
     * Adds the day before clearing the time, so month and year rollover are handled by Calendar,
     * and returns the local midnight that starts the following day.
     */
    public static long nextDateMillis(long dateMillis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMillis);
        c.add(Calendar.DATE, 1);
        clearTimeFields(c);
        return c.getTimeInMillis();
    }

    /**
     * Midnight of the day that contains the instant, as seen in tz.
     */
    public static long startDateMillis(long dateMillis, TimeZone tz)
    {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(dateMillis);
        clearTimeFields(c);
        return c.getTimeInMillis();
    }

    /**
     * Moves a calendar date, not an instant: it reads year, month and day of dateMillis in tzFrom
     * and returns midnight of that same date in tzTo. E.g. local midnight in UTC+3 is 21:00 UTC
     * the previous day, yet converting it to UTC gives 00:00 UTC of the local day.
     */
    public static long convertDateMillis(long dateMillis, TimeZone tzFrom, TimeZone tzTo)
    {
        Calendar cFrom = Calendar.getInstance(tzFrom);
        Calendar cTo = Calendar.getInstance(tzTo);
        cFrom.setTimeInMillis(dateMillis);
        // cTo starts at the current time, so the year, month and day must all be copied and the
        // time fields cleared.
        cTo.set(Calendar.YEAR, cFrom.get(Calendar.YEAR));
        cTo.set(Calendar.DAY_OF_MONTH, cFrom.get(Calendar.DAY_OF_MONTH));
        cTo.set(Calendar.MONTH, cFrom.get(Calendar.MONTH));
        clearTimeFields(cTo);
        return cTo.getTimeInMillis();
    }

    public static long convertDateMillisLocalToUtc(long dateMillis)
    {
        return convertDateMillis(dateMillis, TimeZone.getDefault(), TIMEZONE_UTC);
    }

    public static long convertDateMillisUtcToLocal(long dateMillis)
    {
        return convertDateMillis(dateMillis, TIMEZONE_UTC, TimeZone.getDefault());
    }

    public static int offsetMillisUtcToLocal(long dateMillis)
    {
        // The offset at that instant includes daylight saving, e.g. 10800000 for UTC+3.
        return TimeZone.getDefault().getOffset(dateMillis);
    }

    public static long startMinuteMillis(long dateAndTimeMillis)
    {
        // Integer division drops the seconds and millis, truncating to the start of the minute.
        return dateAndTimeMillis / 60000 * 60000;
    }

    /**
     * 12 or 24 forces the clock format in is24Hour; any other value, including the initial 0,
     * defers to the system setting. The field is static, so one setMaxHours call affects every
     * later caller in the process.
     */
    static int maxHours = 0;
    public static void setMaxHours(int maxHours)
    {
        Misc.maxHours = maxHours;
    }

    public static boolean is24Hour(Context context)
    {
        boolean ret;
        switch (maxHours) {
            case 12:
                ret = false;
                break;
            case 24:
                ret = true;
                break;
            default:
                ret = DateFormat.is24HourFormat(context);
                break;
        }
        return ret;
    }

    public static String getMinutesZeroText(Context context)
    {
        // The 24-hour form pads the hour to two digits.
        return is24Hour(context) ? "00:00" : "0:00";
    }

    /**
     * Formats minutes since midnight. In 24-hour mode 545 gives "09:05". In 12-hour mode hour 0
     * shows as 12 and 13..23 lose 12, so with both flags 0 gives "12:00 AM" and 780 gives "1:00
     * PM" in an English locale. With only the AMPM flag just the marker is returned, which is null
     * in 24-hour mode; a mask with no flags gives null.
     */
    public static String getMinutesText(Context context, int minutes, int maskFlags)
    {
        String ret = null;
        minutes = adjustTimeMinutes(minutes);
        int hours = minutes / 60;
        minutes %= 60;
        String ampm = null;
        if (!is24Hour(context)) {
            String[] symbols = (new DateFormatSymbols()).getAmPmStrings();
            // The marker is chosen from the 24-hour value before the 12-hour adjustment below, so
            // 12:xx counts as the second symbol.
            if (hours < 12) ampm = symbols[0]; else ampm = symbols[1];
        }
        if ((maskFlags & MINUTES_TEXT_MASK_TIME) != 0) {
            if (is24Hour(context)) {
                ret = String.format("%02d:%02d", hours, minutes);
            } else {
                // Hour 12 is left alone and only 0 becomes 12.
                if (hours > 12) {
                    hours -= 12;
                } else if (hours == 0) {
                    hours = 12;
                }
                if ((maskFlags & MINUTES_TEXT_MASK_AMPM) == 0) {
                    ret = String.format("%d:%02d", hours, minutes);
                } else {
                    ret = String.format("%d:%02d %s", hours, minutes, ampm);
                }
            }
        } else if ((maskFlags & MINUTES_TEXT_MASK_AMPM) != 0) {
            ret = ampm;
        }
        return ret;
    }

    public static String getTimeText(Context context, long millis)
    {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    public static String getDateText(Context context, long millis)
    {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    public static String getDateTimeText(Context context, long millis)
    {
        Date date = new Date(millis);
        // Joins the user's locale date and time formats with a space.
        return DateFormat.getDateFormat(context).format(date)
               + " "
               + DateFormat.getTimeFormat(context).format(date);
    }

    @SuppressWarnings("unused")
    public static String getFriendlyDateText(Context context, long millis)
    {
        return getFriendlyDateText(context, millis, System.currentTimeMillis());
    }

    public static int getBetweenDaysFromCurrent(long millisTo)
    {
        return getBetweenDays(System.currentTimeMillis(), millisTo);
    }

    /**
     * Counts calendar days: both instants are cut to local midnight and the gap is divided by one
     * day. The offset term removes any daylight saving shift; across a spring-forward adjacent
     * midnights are 23h apart and offset is -1h, so 23h+1h gives exactly 1. Earlier targets give
     * negative counts.
     */
    public static int getBetweenDays(long millisFrom, long millisTo)
    {
        millisTo = startDateMillis(millisTo);
        millisFrom = startDateMillis(millisFrom);
        int offset = offsetMillisUtcToLocal(millisFrom) - offsetMillisUtcToLocal(millisTo);
        return (int)((millisTo - millisFrom - offset) / (24 * 3600 * 1000));
    }

    /**
     * Adds an abbreviated weekday "EEE, " in front when the locale date pattern lacks one;
     * formatters that are not SimpleDateFormat are used unchanged.
     */
    static String getDateWithWeekText(Context context, Date date)
    {
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        if (df instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)df).toPattern();
            if (!pattern.contains("E")) {
                df = new SimpleDateFormat("EEE, " + pattern);
            }
        }
        return df.format(date);
    }

    /**
     * 0 days gives the today string and 1 the tomorrow string; anything else, past days included,
     * gives the date with its weekday.
     */
    public static String getFriendlyDateText(Context context, long endMillis, long startMillis)
    {
        String s;
        switch (getBetweenDays(startMillis, endMillis)) {
            case DAYS_TODAY:
                s = context.getString(R.string.today);
                break;
            case DAYS_TOMORROW:
                s = context.getString(R.string.tomorrow);
                break;
            default:
                s = getDateWithWeekText(context, new Date(endMillis));
                break;
        }
        return s;
    }

    @SuppressWarnings("unused")
    public static String getFriendlyDateAtTimeText(Context context, long dateAndTimeMillis)
    {
        return getFriendlyDateAtTimeText(context, dateAndTimeMillis, System.currentTimeMillis());
    }

    /**
     * Makes the same day choice as getFriendlyDateText but adds the time through format string
     * resources.
     */
    public static String getFriendlyDateAtTimeText(Context context, long endMillis, long startMillis)
    {
        Date date = new Date(endMillis);
        String s;
        switch (getBetweenDays(startMillis, endMillis)) {
            case DAYS_TODAY:
                s = context.getString(R.string.today_at_time_fmt, DateFormat.getTimeFormat(context).format(date));
                break;
            case DAYS_TOMORROW:
                s = context.getString(R.string.tomorrow_at_time_fmt, DateFormat.getTimeFormat(context).format(date));
                break;
            default:
                s = context.getString(R.string.date_time_fmt, getDateWithWeekText(context, date), DateFormat.getTimeFormat(context).format(date));
                break;
        }
        return s;
    }

    /**
     * Units run from largest to smallest; distanceMillisToText walks values() and compares
     * ordinal(), so this order must stay descending. A day, 86400000 ms, fits in the int field.
     */
    public enum Period {
        DAY(R.string.day, R.string.days, 24*3600*1000),
        HOUR(R.string.hour, R.string.hours, 3600*1000),
        MINUTE(R.string.minute, R.string.minutes, 60*1000),
        SECOND(R.string.second, R.string.seconds, 1000);
        final int singular;
        final int plural;
        final int millis;
        Period(int singular, int plural, int millis) {
            this.singular = singular;
            this.plural = plural;
            this.millis = millis;
        }
    }

    public static String distanceMillisToText(Context context, long millis)
    {
        return distanceMillisToText(context, millis, null);
    }

    /**
     * Splits a duration into units from days down to detailLevel, skipping zero units and carrying
     * the remainder down. E.g. 90061000 with SECOND gives 1 day, 1 hour, 1 minute and 1 second,
     * using the resource words. Below one unit of detailLevel the text is 0 with its singular
     * word, e.g. 30000 at MINUTE.
     */
    public static String distanceMillisToText(Context context, long millis, Period detailLevel)
    {
        if (detailLevel == null) detailLevel = Period.SECOND;
        StringBuilder s = new StringBuilder();
        for (Period p : Period.values()) {
            long value = millis / p.millis;
            // Units finer than detailLevel are skipped without reducing millis; the remainder is
            // simply dropped since they come last.
            if (value != 0 && p.ordinal() <= detailLevel.ordinal()) {
                s.append(String.valueOf(value))
                        .append(" ")
                        .append(context.getString((value == 1) ? p.singular : p.plural))
                        .append(" ");
                millis = millis % p.millis;
            }
        }
        if (s.length() > 0) {
            // Removes the trailing space left after the last unit.
            s.setLength(s.length() - 1);
        } else {
            s.append("0 " + context.getString(detailLevel.singular));
        }
        return s.toString();
    }

}
