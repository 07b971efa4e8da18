/*
 * Robolectric test of the reminder path. Tasks are stored and armed with the inherited addTask,
 * and the armed alarm is fired by hand. The test then checks the posted notification, the task's
 * state afterwards and which alarm is armed next. fire hands a scheduled alarm to
 * ShadowAlarmManager and idles so the broadcast's work is finished before the assertions run.
 */
package com.gmail.sikambr.alarmius.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest extends TasksTestBase {
    /** The AlarmManager sends the armed broadcast (its time has come). */
    void fire(ScheduledAlarm alarm) {
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
    }

    @Test
    public void reminderTimeNotifiesThenDoneOrMovedAndTheNextIsArmed() {
        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        long once = addTask("Take pills", true, now + 120_000L, 0);
        // Repeat id 50 is the daily rule.
        long daily = addTask("Stretch", true, now + 180_000L, 50);
        TaskInfo quiet = TaskInfo.createById(context, daily);
        quiet.setNotifySoundFlag(false);
        quiet.save(context);
        // The armed alarm is the earlier of the two reminders, two minutes ahead.
        ScheduledAlarm first = taskAlarm();
        assertEquals(now + 120_000L, first.triggerAtTime);

        // The app reads the machine's clock, which a test cannot move on: the stored times go back
        // ten minutes instead, so both reminders are due when their broadcasts arrive.
        long back = 600_000L;
        for (long id : new long[] {once, daily}) {
            TaskInfo info = TaskInfo.createById(context, id);
            ContentValues past = new ContentValues();
            past.put("notify_start_millis", info.getNotifyStartMillis() - back);
            past.put("notify_next_millis", info.getNotifyNextMillis() - back);
            // Only the rows change; the alarm already scheduled is fired as it stands.
            context.getContentResolver().update(DatabaseProvider.CONTENT_URI_CUSTOM_TASKS, past, "_id=" + id, null);
        }
        fire(first);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(Long.toString(once), 20);
        assertNotNull(shown);
        assertEquals("Take pills", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the shifted stored time, now plus 2 min minus 10 min, and the notification
        // tag is the task id as text.
        assertEquals(Misc.getDateTimeText(context, now + 120_000L - back), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both default sound and default vibrate are on for the first task.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A one-off task becomes done after notifying, so index 0 is 0.
        assertEquals(0, stored("Take pills")[0]);

        ScheduledAlarm second = taskAlarm();
        // Next comes the daily task's shifted time: now plus 3 min minus 10 min.
        assertEquals(now + 180_000L - back, second.triggerAtTime);
        fire(second);
        shown = shadowOf(nm).getNotification(Long.toString(daily), 20);
        assertEquals("Stretch", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sound was turned off for this task above, so only vibrate remains.
        assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults);
        long[] stretch = stored("Stretch");
        assertEquals(1, stretch[0]);
        // A daily task stays active and moves forward a day, expected at now plus 3 min minus 10
        // min plus 24 h, within a tolerance of one hour.
        assertEquals(now + 180_000L - back + 86400_000L, stretch[2], 3600_000L);
        assertEquals(stretch[2], taskAlarm().triggerAtTime);
    }
}
