/*
 * Exercises the daily birthday reminder. setUp sets the clock to noon and adds birthdays 0, 2, 4
 * and 5 days ahead. Each test writes the reminder columns of settings row 1 through
 * DatabaseProvider, broadcasts SETTINGS_CHANGED, and reads back the BIRTHDAY_ALERT alarm the app
 * scheduled. fireAt moves the clock and fires that alarm; notifications with id 30 are then
 * collected by tag, and the tags checked here equal the contact ids. Tests cover the once and
 * every-day modes, sound and vibrate defaults, switching off, a denied READ_CONTACTS, and the
 * example notification.
 */
package com.gmail.sikambr.alarmius.birthdays;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;

import com.android.providers.contacts.ContactsProvider;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.TreeMap;

import static com.gmail.sikambr.alarmius.birthdays.BirthdayListTest.HOUR;
import static com.gmail.sikambr.alarmius.birthdays.BirthdayListTest.addBirthday;
import static com.gmail.sikambr.alarmius.birthdays.BirthdayListTest.birthDate;
import static com.gmail.sikambr.alarmius.birthdays.BirthdayListTest.dateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily birthday reminder: settings saved through the app's provider, SETTINGS_CHANGED as the
 * settings screen sends it, the alarm fired as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gmail.sikambr")
public class BirthdayReminderTest {
    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private long today;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Sets the clock to noon of SQLite's date and returns that date's midnight, the base for
        // every birthDate and dayAt below.
        today = BirthdayListTest.setClockToNoonOfToday();
        // The contact ids double as the notification tags asserted later, so "3", "12" and "14"
        // name these rows.
        addBirthday(3, "Contact C", birthDate(today, 0));
        addBirthday(12, "Contact B", birthDate(today, 2));
        addBirthday(14, "Contact D", birthDate(today, 4));
        addBirthday(15, "Contact E", birthDate(today, 5));
    }

    /**
     * Writes settings row 1: flags are 0 or 1, minutes count from midnight, beforeDays is how far
     * ahead the window reaches, and everyday picks repeat mode.
     */
    private void saveSettings(int enabled, int minutes, int sound, int vibrate, int beforeDays, int everyday) {
        ContentValues v = new ContentValues();
        v.put("birthdays_notify_enabled", enabled);
        v.put("birthdays_notify_time_minutes", minutes);
        v.put("birthdays_notify_sound_flag", sound);
        v.put("birthdays_notify_vibrate_flag", vibrate);
        v.put("birthdays_notify_before_days", beforeDays);
        v.put("birthdays_notify_before_days_everyday", everyday);
        app.getContentResolver().update(DatabaseProvider.CONTENT_URI_SETTINGS, v, "_id=1", null);
        // Idling the main looper lets the app handle the broadcast before the test reads the
        // scheduled alarm.
        app.sendBroadcast(new Intent("com.gmail.sikambr.alarmius.SETTINGS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm birthdayAlarm() {
        // Matches the alarm by its intent's action, so other alarms are ignored; returns null when
        // no birthday alarm is scheduled.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ("com.gmail.sikambr.alarmius.BIRTHDAY_ALERT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Moves the clock to the given time and lets the birthday alarm go off. */
    private void fireAt(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis - ShadowSystem.currentTimeMillis()));
        // fireAlarm sends the alarm's PendingIntent; idling then lets the app's handling run and
        // post notifications.
        shadowOf(alarmManager).fireAlarm(birthdayAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The birthday notifications (id 30) by tag. The app reuses one Notification.Builder, whose
     * build() gives the same object each time; a device copies it on notify, Robolectric keeps the
     * object, so only a lone notification's content is checked.
     */
    private TreeMap<String, Notification> birthdayNotifications() {
        // A TreeMap orders the tags as strings, which is why "12" is listed before "3".
        TreeMap<String, Notification> map = new TreeMap<>();
        for (StatusBarNotification n : notificationManager.getActiveNotifications()) {
            if (n.getId() == 30) {
                map.put(n.getTag(), n.getNotification());
            }
        }
        return map;
    }

    /**
     * Calendar adds whole dates, so a day with a clock change still lands on local midnight before
     * the minutes are added.
     */
    private long dayAt(int days, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis() + minutes * 60_000L;
    }

    @Test
    public void dailyReminderNotifiesEachContactOnce() throws Exception {
        // 12:30, sound on, vibrate off, three days ahead, once-per-contact mode.
        saveSettings(1, 12 * 60 + 30, 1, 0, 3, 0);
        // The clock is at noon, so 12:30 today is still ahead and becomes the first trigger.
        assertEquals(dayAt(0, 12 * 60 + 30), birthdayAlarm().triggerAtTime);
        assertEquals(0, birthdayNotifications().size());

        fireAt(dayAt(0, 12 * 60 + 30) + 5000);
        // A three-day window from today holds contacts 3 (today) and 12 (two days); 14 and 15 at
        // four and five days lie outside it.
        assertEquals("[12, 3]", birthdayNotifications().keySet().toString());
        // After firing, the alarm moves to the same time on the next day.
        assertEquals(dayAt(1, 12 * 60 + 30), birthdayAlarm().triggerAtTime);

        // Dismissed, then the same day again: nobody is reminded twice.
        notificationManager.cancelAll();
        // Nothing is posted although the earlier notifications were cancelled, so the app tracks
        // which contacts were reminded, not which notifications are showing.
        fireAt(dayAt(0, 12 * 60 + 31));
        assertEquals(0, birthdayNotifications().size());

        // The next day only the date that entered the window (today + 4) is new.
        fireAt(dayAt(1, 12 * 60 + 30) + 5000);
        TreeMap<String, Notification> shown = birthdayNotifications();
        // Counted from the new day, contact 14 is three days away and enters the window; 12 is
        // still inside but was already reminded.
        assertEquals("[14]", shown.keySet().toString());
        Notification n = shown.get("14");
        assertEquals("Contact D", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(dateText(birthDate(today, 4)), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // sound = 1 with vibrate = 0 gives DEFAULT_SOUND alone.
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // Tapping the notification views the contact whose id is the tag.
        assertEquals("content://com.android.contacts/contacts/14", tap.getDataString());
    }
    @Test
    public void everydayModeSettingsOffAndNoPermission() throws Exception {
        // Every day until the birthday, vibration without sound.
        saveSettings(1, 12 * 60 + 30, 0, 1, 3, 1);
        // Every-day mode with vibrate only; on the first day the same two contacts are shown as in
        // once mode.
        fireAt(dayAt(0, 12 * 60 + 30) + 5000);
        assertEquals("[12, 3]", birthdayNotifications().keySet().toString());
        notificationManager.cancelAll();
        fireAt(dayAt(1, 12 * 60 + 30) + 5000);
        TreeMap<String, Notification> shown = birthdayNotifications();
        // On the next day 12 is shown again because of every-day mode, 14 is new, and 3, whose
        // birthday has passed, is gone.
        assertEquals("[12, 14]", shown.keySet().toString());
        assertEquals(Notification.DEFAULT_VIBRATE, shown.get("14").defaults);

        // enabled = 0 removes the birthday alarm entirely.
        saveSettings(0, 12 * 60 + 30, 0, 1, 3, 1);
        assertNull(birthdayAlarm());

        // Without READ_CONTACTS the alarm is armed but nobody is read.
        notificationManager.cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        saveSettings(1, 12 * 60 + 30, 1, 1, 3, 1);
        // Fired two days on with READ_CONTACTS denied: the alarm still moves to the next day at
        // 12:30, but no notification is posted.
        fireAt(dayAt(2, 12 * 60 + 30) + 5000);
        assertEquals(dayAt(3, 12 * 60 + 30), birthdayAlarm().triggerAtTime);
        assertEquals(0, birthdayNotifications().size());
    }

    @Test
    public void exampleNotification() throws Exception {
        // The settings layout is not there yet: the example button's call, as SettingsActivity makes it.
        BirthdayReceiver.example(app, true, true);
        // With both flags true, the example uses tag "0" and the example name and date strings,
        // has sound and vibrate defaults, and opens MainActivity when tapped.
        Notification n = birthdayNotifications().get("0");
        assertEquals(app.getString(R.string.settings_birthdays_notify_example_fio), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(dateText(app.getString(R.string.settings_birthdays_notify_example_date)), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
