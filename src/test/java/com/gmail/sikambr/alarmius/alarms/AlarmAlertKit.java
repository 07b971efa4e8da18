package com.gmail.sikambr.alarmius.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.settings.SettingsValues;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Shared steps of the alert tests: alarms saved as the editor saves them, and the device's part. */
final class AlarmAlertKit {
    private AlarmAlertKit() {
    }

    /** The app's classes are not instrumented: their System.currentTimeMillis() is the real clock. */
    static long now() {
        return System.currentTimeMillis();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric's clock at the real time as the start does, and a fresh settings cache. */
    static void setUp() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - now()));
        SettingsValues.invalid();
    }

    /** An active one-shot alarm two minutes from now, with sound, vibration and voice off. */
    static AlarmInfo newAlarm(String name) {
        AlarmInfo info = AlarmInfo.createByDefault(app());
        info.setName(name);
        info.setTimeMinutes(Misc.convertMillisToMinutes(now() + 120_000L));
        info.setStartDateMillisUTC(Misc.currentDateMillis(Misc.TIMEZONE_UTC));
        info.setStateId(1);
        info.setSnoozeMinutes(0);
        info.setAutostopSeconds(0);
        info.getRepeatData().setRepeatId(0);
        info.setVoiceFlag(false);
        info.setVibrateFlag(false);
        info.setSoundFlag(false);
        return info;
    }

    static AlarmInfo save(AlarmInfo info) {
        if (!info.save(app())) throw new AssertionError("not saved");
        idle();
        return info;
    }

    static void setting(String column, int value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        app().getContentResolver().update(DatabaseProvider.CONTENT_URI_SETTINGS, v, "_id=1", null);
        SettingsValues.invalid();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The armed alert timer, or null. */
    static ShadowAlarmManager.ScheduledAlarm armedAlarm() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.gmail.sikambr.alarmius.ALARM_ALERT_ON_TIMER".equals(i.getAction())) return a;
        }
        return null;
    }

    /** The alarm manager fires the armed timer: its broadcast reaches AlarmReceiver. */
    static void fireArmedAlarm() throws PendingIntent.CanceledException {
        ShadowAlarmManager.ScheduledAlarm a = armedAlarm();
        if (a == null) throw new AssertionError("no alert timer armed");
        a.operation.send();
        idle();
    }

    /** The next start request for the given service class, skipping others; null when none. */
    static Intent nextStartedService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** The system runs the service the receiver asked for. */
    static ServiceController<AlarmAlertService> runAlertService(ServiceController<AlarmAlertService> running) {
        Intent i = nextStartedService(AlarmAlertService.class);
        if (i == null) throw new AssertionError("AlarmAlertService not started");
        ServiceController<AlarmAlertService> c = running != null ? running
                : Robolectric.buildService(AlarmAlertService.class, i).create();
        c.withIntent(i).startCommand(0, 1);
        idle();
        return c;
    }

    /** The alert screen the service started, or null. */
    static ActivityController<AlarmAlertActivity> alertScreen() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(AlarmAlertActivity.class.getName()))
                return Robolectric.buildActivity(AlarmAlertActivity.class, i).setup();
        }
        return null;
    }

    static Cursor row(long id) {
        Cursor c = app().getContentResolver().query(DatabaseProvider.CONTENT_URI_ALARMS,
                new String[]{"state_id", "next_millis"}, "_id=?", new String[]{Long.toString(id)}, null);
        c.moveToFirst();
        return c;
    }

    static int state(long id) {
        try (Cursor c = row(id)) {
            return c.getInt(0);
        }
    }

    static long nextMillis(long id) {
        try (Cursor c = row(id)) {
            return c.getLong(1);
        }
    }
}
