/*
 * Robolectric tests check what the app shows for the next active alarm outside its own screens:
 * the status-bar notification with id 10, the countdown service, the home-screen widget, and the
 * alert timer after boot, clock and time-zone broadcasts. Setup and most helpers, such as save,
 * setting, idle, now and armedAlarm, are statically imported from AlarmAlertKit. Each test saves
 * alarms or changes settings, lets the main looper run, then reads the shadow NotificationManager,
 * AppWidgetManager, service start and stop queues, or the armed alarm.
 */
package com.gmail.sikambr.alarmius.alarms;

import static com.gmail.sikambr.alarmius.alarms.AlarmAlertKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;

/** The next alarm in the status bar, the countdown, the widget, and re-arming on boot and clock changes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatusBarTest {
    private NotificationManager nm;

    @Before
    public void setUp() {
        AlarmAlertKit.setUp();
        nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** SettingsActivity saves a setting and broadcasts that settings changed. */
    private static void changeSetting(String column, int value) {
        setting(column, value);
        app().sendBroadcast(new Intent("com.gmail.sikambr.alarmius.SETTINGS_CHANGED"));
        idle();
    }

    private static String extra(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    /**
     * Drains the stopped-service queue until it finds cls; entries read here are gone, so a later
     * call sees only newer stops.
     */
    private static boolean stopped(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStoppedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    @Test
    public void nextAlarmShowsInTheStatusBarUnlessSwitchedOffOrNoneIsOn() {
        AlarmInfo gym = save(newAlarm("Gym"));
        // The status bar uses notification id 10, for both the plain next-alarm text and the
        // countdown.
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals("Gym", extra(n, Notification.EXTRA_TITLE));
        assertEquals(Misc.getFriendlyDateAtTimeText(app(), nextMillis(gym.getId())), extra(n, Notification.EXTRA_TEXT));

        changeSetting("alarm_icon_in_statusbar", 0);
        assertNull(shadowOf(nm).getNotification(10));
        changeSetting("alarm_icon_in_statusbar", 1);
        assertNotNull(shadowOf(nm).getNotification(10));

        // Turning off the only active alarm removes the notification.
        gym.setStateId(0);
        save(gym);
        assertNull(shadowOf(nm).getNotification(10));
    }

    @Test
    public void countdownToTheNextAlarmFollowsItsSetting() {
        changeSetting("alarm_notify_in_statusbar", 1);
        AlarmInfo run = newAlarm("Run");
        // Four to five minutes away, so the countdown counts in minutes whatever the second now.
        run.setTimeMinutes(Misc.convertMillisToMinutes(now() + 300_000L));
        save(run);
        long next = nextMillis(run.getId());
        // The countdown service is started with the alarm's next time in the next_millis extra.
        Intent start = nextStartedService(AlarmNotifyService.class);
        assertEquals(next, start.getLongExtra("next_millis", 0));

        long before = now();
        ServiceController<AlarmNotifyService> countdown =
                Robolectric.buildService(AlarmNotifyService.class, start).create().startCommand(0, 1);
        long after = now();
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals(app().getString(R.string.app_name), extra(n, Notification.EXTRA_TITLE));
        String text = extra(n, Notification.EXTRA_TEXT);
        // The minute may change between reading now and building the text, so the text may match
        // either moment.
        assertTrue(text, text.equals(Misc.distanceMillisToText(app(), next - before, Misc.Period.MINUTE))
                || text.equals(Misc.distanceMillisToText(app(), next - after, Misc.Period.MINUTE)));

        // Setting off: the countdown stops (the system then destroys it) and the plain notification is back.
        changeSetting("alarm_notify_in_statusbar", 0);
        assertTrue(stopped(AlarmNotifyService.class));
        // The test calls destroy itself, as the system would after the stop.
        countdown.destroy();
        n = shadowOf(nm).getNotification(10);
        assertEquals("Run", extra(n, Notification.EXTRA_TITLE));
        assertEquals(Misc.getFriendlyDateAtTimeText(app(), next), extra(n, Notification.EXTRA_TEXT));
        // Setting on, then no alarm on: it stops too.
        changeSetting("alarm_notify_in_statusbar", 1);
        assertNotNull(nextStartedService(AlarmNotifyService.class));
        run.setStateId(0);
        save(run);
        assertTrue(stopped(AlarmNotifyService.class));
        // A sticky restart brings no intent: the countdown ends instead of crashing.
        AlarmNotifyService restarted = Robolectric.buildService(AlarmNotifyService.class).create().get();
        // A null intent is passed, as on a sticky restart; the service must stop itself.
        restarted.onStartCommand(null, 0, 1);
        idle();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void widgetShowsTheNextAlarmOrNoneAndOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(AlarmWidgetProvider.class, R.layout.alarm_widget);
        // Set before the save, so the widget update that follows the save already uses 20 percent
        // transparency.
        setting("widget_transp_percent", 20);
        AlarmInfo walk = save(newAlarm("Walk"));

        View v = widgets.getViewFor(id);
        assertEquals(Misc.getMinutesText(app(), walk.getTimeMinutes(), 1), ((TextView) v.findViewById(R.id.alarm_widget_time_text)).getText().toString());
        TextView date = v.findViewById(R.id.alarm_widget_date_text);
        assertEquals(Misc.getFriendlyDateText(app(), nextMillis(walk.getId())), date.getText().toString());
        assertEquals(Color.GREEN, date.getCurrentTextColor());
        // Alpha is (100 - 20) * 255 / 100 = 204, shifted into the top byte: black at 80 percent
        // opacity.
        assertEquals(((100 - 20) * 255 / 100) << 24, ((ColorDrawable) v.findViewById(R.id.alarm_widget_layout).getBackground()).getColor());

        // The last alarm turned off: the widget no longer shows it.
        walk.setStateId(0);
        save(walk);
        v = widgets.getViewFor(id);
        // With no active alarm, the widget shows the zero time text and the app name in light
        // gray.
        assertEquals(Misc.getMinutesZeroText(app()), ((TextView) v.findViewById(R.id.alarm_widget_time_text)).getText().toString());
        date = v.findViewById(R.id.alarm_widget_date_text);
        assertEquals(app().getString(R.string.app_name), date.getText().toString());
        assertEquals(Color.LTGRAY, date.getCurrentTextColor());

        // Tapping the widget starts MainActivity.
        v.findViewById(R.id.alarm_widget_layout).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootAndTimeSetReArmTheAlarms() {
        // An active alarm written straight to the table: nothing is armed for it yet.
        ContentValues v = new ContentValues();
        v.put("name", "Stored");
        v.put("state_id", 1);
        // One hour after the start of the current minute.
        long next = Misc.startMinuteMillis(now()) + 3600_000L;
        v.put("next_millis", next);
        // The insert skips the app's save path, so no timer is armed yet.
        app().getContentResolver().insert(DatabaseProvider.CONTENT_URI_ALARMS, v);
        assertNull(armedAlarm());

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(next, armedAlarm().getTriggerAtMs());

        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelled so that only the time-change broadcast can arm it again.
        am.cancel(armedAlarm().operation);
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertEquals(next, armedAlarm().getTriggerAtMs());
    }

    @Test
    public void timeZoneChangeKeepsTheLocalTimeOfTheAlarms() {
        TimeZone original = TimeZone.getDefault();
        try {
            // Pins the default zone so the shift below is exactly two hours.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            AlarmInfo trip = save(newAlarm("Trip"));
            long before = nextMillis(trip.getId());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            idle();
            // The same wall-clock time comes two hours earlier: 7:00 at GMT+1 is 06:00 UTC, and at
            // GMT+3 it is 04:00 UTC.
            assertEquals(before - 2 * 3600_000L, nextMillis(trip.getId()));
            assertEquals(before - 2 * 3600_000L, armedAlarm().getTriggerAtMs());
        } finally {
            // The JVM default zone is restored so other tests are not affected.
            TimeZone.setDefault(original);
        }
    }
}
