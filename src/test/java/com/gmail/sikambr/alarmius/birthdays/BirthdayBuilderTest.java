/*
 * Checks BirthdayBuilder's date arithmetic by setting Robolectric's clock to a fixed morning,
 * passing birth dates as yyyy-MM-dd text, and reading back the list text, next-date millis, notify
 * text, day count and age. Each newBirthday call that parses replaces the builder's last result,
 * so the getters describe the last date that parsed. The second test changes the JVM default time
 * zone to one with a short day and restores it in finally, so later tests keep their zone.
 */
package com.gmail.sikambr.alarmius.birthdays;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import static com.gmail.sikambr.alarmius.birthdays.BirthdayListTest.dateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BirthdayBuilder's date rules, measured on 2023-12-30 (the app reads Robolectric's clock). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gmail.sikambr")
public class BirthdayBuilderTest {
    @Test
    public void todayTomorrowDaysAheadAndTheYearsTurn() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // advanceBy takes a delta, so subtracting the current shadow time puts the clock exactly
        // on the parsed local time, whatever an earlier test left.
        ShadowSystemClock.advanceBy(Duration.ofMillis(format.parse("2023-12-30 10:00").getTime() - ShadowSystem.currentTimeMillis()));
        Application app = RuntimeEnvironment.getApplication();
        BirthdayBuilder builder = new BirthdayBuilder(app);

        assertTrue(builder.newBirthday("1990-12-30"));
        assertEquals(dateText("1990-12-30") + " (33) Today", builder.getListItemText());
        // The next date is the local midnight that starts the birthday, not the current moment, so
        // a birthday falling today maps to this morning's midnight.
        assertEquals(format.parse("2023-12-30 00:00").getTime(), builder.getNextDateMillis());
        assertEquals(dateText("1990-12-30"), builder.getNotifyText());

        assertTrue(builder.newBirthday("1990-12-31"));
        assertEquals(dateText("1990-12-31") + " (32) Tomorrow", builder.getListItemText());

        // Past the year's turn: next year's date, and the age reached by today.
        assertTrue(builder.newBirthday("2000-01-02"));
        // Two days into the new year is three days after the clock's date, which is one day before
        // the year's end. The age 23 is the age already reached on the clock's date, not the age
        // turned at the coming birthday.
        assertEquals(dateText("2000-01-02") + " (23) 3 days", builder.getListItemText());
        assertEquals(format.parse("2024-01-02 00:00").getTime(), builder.getNextDateMillis());

        // Yesterday's birthday comes again in a (leap) year.
        assertTrue(builder.newBirthday("1990-12-29"));
        // Yesterday's date comes back one year later less the day already passed; the coming year
        // has 366 days, so the count is 365.
        assertEquals(dateText("1990-12-29") + " (33) 365 days", builder.getListItemText());

        // A date without a year, as contacts may keep it, does not parse and changes nothing.
        assertFalse(builder.newBirthday("--12-31"));
        // The unparsed date left the builder as it was, so the values still belong to the
        // day-before date.
        assertEquals(365, builder.getNextDayCount());
        assertEquals(33, builder.getAge());
    }

    @Test
    public void aDayShortenedByDaylightSavingStillCounts() throws Exception {
        // The default zone is JVM-wide, so it is saved here and put back in finally for the tests
        // that run after this one.
        TimeZone original = TimeZone.getDefault();
        try {
            // New York's clocks went forward on 2024-03-10, so that day had 23 hours.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            ShadowSystemClock.advanceBy(Duration.ofMillis(format.parse("2024-03-10 10:00").getTime() - ShadowSystem.currentTimeMillis()));
            BirthdayBuilder builder = new BirthdayBuilder(RuntimeEnvironment.getApplication());
            // At 10:00 on the short day, the two midnights around tomorrow are 23 hours apart. A
            // count of whole 24-hour spans would give zero, so the expected Tomorrow needs a count
            // by calendar date.
            assertTrue(builder.newBirthday("1990-03-11"));
            assertEquals(dateText("1990-03-11") + " (33) Tomorrow", builder.getListItemText());
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
