/*
 * Runs the birthdays page from launch: a contacts provider is registered under the contacts
 * authority, rows go in through the content resolver, MainActivity is started, its Birthdays tab
 * is tapped, and each adapter row is rendered as "name | detail" text. setUp sets the clock to
 * noon of the date SQLite reports. birthDate builds dates 28 years back relative to that day, so
 * the expected ages and day counts hold on any run date. The other birthday tests use the static
 * helpers here. The tests cover ordering and filtering, the two empty texts, the reload at
 * midnight and a time-zone change.
 */
package com.gmail.sikambr.alarmius.birthdays;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The birthdays page, from the start: contacts come from the contacts stand-in. The app's classes
 * are instrumented so that they read Robolectric's clock; SQLite's date('now') reads the real one,
 * so the clock is set to noon of SQLite's own date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gmail.sikambr")
public class BirthdayListTest {
    /**
     * One hour in milliseconds; day lengths and clock offsets below are built from it.
     */
    static final long HOUR = 3600_000L;

    /** Sets the app's clock to noon of SQLite's current local date and returns that date's midnight. */
    static long setClockToNoonOfToday() throws Exception {
        // A database created with a null path is used only to ask SQLite for its local date.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor c = db.rawQuery("select date('now', 'localtime')", null);
        c.moveToFirst();
        // SimpleDateFormat parses in the JVM default zone, so this is the local midnight that
        // starts SQLite's date.
        long midnight = new SimpleDateFormat("yyyy-MM-dd").parse(c.getString(0)).getTime();
        c.close();
        db.close();
        // Noon leaves twelve hours on either side of a midnight, so the app's date and SQLite's
        // date stay the same for the rest of the test.
        ShadowSystemClock.advanceBy(Duration.ofMillis(midnight + 12 * HOUR - ShadowSystem.currentTimeMillis()));
        return midnight;
    }

    /** Birth date (yyyy-MM-dd) whose birthday comes {@code days} after today, 28 years back. */
    static String birthDate(long today, int days) {
        // Days are added before years are taken off. For days = 1 this gives tomorrow's date 28
        // years back: the birthday is Tomorrow and the age shown is 27. For days = -1 it gives
        // yesterday's date, and the age is already 28.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.add(Calendar.DATE, days);
        c.add(Calendar.YEAR, -28);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Inserts a raw Data row with the mimetype and event type as given, so tests can also add rows
     * that the page must leave out.
     */
    static void addEvent(long contactId, String name, String mimetype, String data1, int type) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.CONTACT_ID, contactId);
        v.put(ContactsContract.Data.DISPLAY_NAME, name);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put(Event.START_DATE, data1);
        v.put(Event.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    static void addBirthday(long contactId, String name, String date) {
        addEvent(contactId, name, Event.CONTENT_ITEM_TYPE, date, Event.TYPE_BIRTHDAY);
    }

    /**
     * Formats a yyyy-MM-dd date in the app's locale date format, the same text the list shows.
     */
    static String dateText(String date) throws Exception {
        return android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication())
                .format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
    }

    private Application app;
    private long today;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The test's inserts and the page's loaders go through the same resolver, so they reach
        // this one provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // today is the local midnight of SQLite's date; every birthDate and expected text counts
        // from it.
        today = setClockToNoonOfToday();
        // The loaders' background work runs at once, so idling the main looper delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the app as the launcher does and taps the Birthdays tab. */
    private ListView openBirthdaysPage() {
        // Same action and category as a launcher start, aimed explicitly at MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling after setup delivers pending main-looper work before the tab is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is found by its visible label, so a change to that label string breaks this
        // lookup.
        findByText(activity.getWindow().getDecorView(), "Birthdays").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's fragment tag has the form "android:switcher:<pager id>:<position>"; position
        // 2 is the Birthdays page.
        return (ListView) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_id + ":2").getView().findViewById(android.R.id.list);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or null
     * when there is none.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, so rows
            // not laid out on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static String emptyText(ListView list) {
        // Checks that the empty view is actually shown before reading it, so a hidden text cannot
        // pass the assertion.
        TextView empty = (TextView) list.getEmptyView();
        assertTrue(empty.isShown());
        return empty.getText().toString();
    }

    @Test
    public void pageListsEveryBirthdayNearestFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Offsets -1, 5, 0 and 1 days from today, each 28 years back.
        String passed = birthDate(today, -1), inFive = birthDate(today, 5), now = birthDate(today, 0), next = birthDate(today, 1);
        addBirthday(1, "Contact A", passed);
        addBirthday(2, "Contact B", inFive);
        addBirthday(3, "Contact C", now);
        addBirthday(4, "Contact D", next);
        // An anniversary event and a Note row that carries a birthday type must both stay out of
        // the list.
        addEvent(5, "Contact E", Event.CONTENT_ITEM_TYPE, birthDate(today, 2), Event.TYPE_ANNIVERSARY);
        addEvent(6, "Contact F", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, birthDate(today, 3), Event.TYPE_BIRTHDAY);
        // Contacts keep a birthday without a year as --MM-dd: it takes its place by date, as it is written.
        String noYear = "--" + birthDate(today, 3).substring(5);
        addBirthday(7, "Contact G", noYear);

        ListView list = openBirthdaysPage();

        // daysToPassed is the span from today to the same date a year later, minus the one day
        // since yesterday's birthday. A 365-day year gives 364; a span over a leap day gives 365.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.add(Calendar.YEAR, 1);
        long daysToPassed = (c.getTimeInMillis() - today) / (24 * HOUR) - 1;
        // Rows are ordered by days ahead. The yearless row sits between 1 and 5 days because its
        // date is three days off, and it shows only its raw text, without age or count.
        assertEquals(Arrays.asList(
                "Contact C | " + dateText(now) + " (28) Today",
                "Contact D | " + dateText(next) + " (27) Tomorrow",
                "Contact G | " + noYear,
                "Contact B | " + dateText(inFive) + " (27) 5 days",
                "Contact A | " + dateText(passed) + " (28) " + daysToPassed + " days"), rows(list));
    }
    @Test
    public void emptyTextWithoutBirthdaysOrWithoutPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        addEvent(5, "Contact E", Event.CONTENT_ITEM_TYPE, birthDate(today, 2), Event.TYPE_ANNIVERSARY);
        ListView list = openBirthdaysPage();
        // No child rows exist because the only event is an anniversary, which is filtered out.
        assertEquals(0, list.getChildCount());
        assertEquals(app.getString(R.string.birthdays_empty), emptyText(list));

        // Permission is denied before a second launch, so that launch shows the permission text
        // even though a birthday now exists.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        addBirthday(1, "Contact A", birthDate(today, 3));
        list = openBirthdaysPage();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.birthdays_no_permission_to_contacts), emptyText(list));
    }

    @Test
    public void newDayReloadsThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        String next = birthDate(today, 1);
        addBirthday(4, "Contact D", next);
        ListView list = openBirthdaysPage();
        assertEquals(Arrays.asList("Contact D | " + dateText(next) + " (27) Tomorrow"), rows(list));

        // MainActivity's new-day timer fires 5 s after midnight.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Misc.nextDateMillis() + 6000 - ShadowSystem.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // The same row now reads Today with age 28 without reopening the page, so the timer
        // reloaded the list.
        assertEquals(Arrays.asList("Contact D | " + dateText(next) + " (28) Today"), rows(list));
    }

    @Test
    public void timeZoneChangeToTheNextDateRecountsTheDays() throws Exception {
        TimeZone original = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
            // 20:00 there, which is already 10:00 of the next date at GMT+04:00.
            long evening = Misc.nextDateMillis() - 4 * HOUR;
            ShadowSystemClock.advanceBy(Duration.ofMillis(evening - ShadowSystem.currentTimeMillis()));
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            // Misc.currentDateMillis is taken while GMT-10 is the default, so the birthday is two
            // local dates ahead in that zone.
            String inTwo = birthDate(Misc.currentDateMillis(), 2);
            addBirthday(4, "Contact D", inTwo);
            ListView list = openBirthdaysPage();
            assertEquals(Arrays.asList("Contact D | " + dateText(inTwo) + " (27) 2 days"), rows(list));

            TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
            // After the switch the local date is one day later, so the count must drop from 2 days
            // to Tomorrow once the broadcast has been handled.
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Contact D | " + dateText(inTwo) + " (27) Tomorrow"), rows(list));
        } finally {
            // Restores the JVM-wide zone for later tests.
            TimeZone.setDefault(original);
        }
    }
}
