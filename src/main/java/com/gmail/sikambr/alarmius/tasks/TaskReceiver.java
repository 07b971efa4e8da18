/*
 * Schedules and fires task reminders. updateAll queries tasks with state_id above zero and
 * notify_flag set, takes the first row (highest state_id, then earliest notify_next_millis) and
 * arms one broadcast timer carrying that row's _id, or cancels the timer when no row qualifies.
 * When the broadcast arrives, receive hands the id to notify. notify posts a notification for each
 * task not yet done, switches one-time tasks to done or reschedules repeating ones, and then calls
 * updateAll again so the next timer is armed. Both static methods are synchronized on the class,
 * so a reschedule cannot interleave with a firing.
 */
package com.gmail.sikambr.alarmius.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.CustomReceiver;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.Tables;

public class TaskReceiver extends CustomReceiver implements Tables.Tasks {
    @Override
    public void receive(Context context, Intent intent) {
        // The id is wrapped in a one-element array; if the extra is absent,
        // Constraints.VALUE_INVALID_ID is used.
        notify(context, new long[] {intent.getLongExtra("_id", Constraints.VALUE_INVALID_ID)});
    }

    public static synchronized void updateAll(final Context context) {
        assert context != null;
        ContentResolver resolver = context.getContentResolver(); assert resolver != null;
        // The action is the same on every call, so with request code 0 each call targets the same
        // PendingIntent; cancelTimer can only match the timer because of this.
        Intent intent = new Intent("com.example.alarmius.TASK_ALERT");
        long id = Constraints.VALUE_INVALID_ID;
        // Zero means no qualifying task was found and selects the cancel branch below.
        long nextMillis = 0;
        Cursor cursor = resolver.query(TABLE_CONTENT_URI, new String[] {"_id", "notify_next_millis"}
                , "state_id>0 and notify_flag=1", null, "state_id desc, notify_flag desc,notify_next_millis");
        if (cursor != null) {
            // Only the first row is used, so a single timer is pending at any time.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                nextMillis = cursor.getLong(1);
                intent.putExtra("_id", id);
            }
            cursor.close();
        }
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this intent, so the new _id
        // extra is the one delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (nextMillis != 0) {
            Misc.setTimer(context, nextMillis, pendingIntent, TaskReceiver.class,
                    String.format("task=#%d, time=%s, VERSION.SDK=%d",
                            id, UserLog.getMillisText(nextMillis), Build.VERSION.SDK_INT)
            );
        } else {
            Misc.cancelTimer(context, pendingIntent, TaskReceiver.class);
        }
    }

    private static synchronized void notify(Context context, long[] ids) {
        assert context != null;
        ContentResolver resolver = context.getContentResolver(); assert resolver != null;
        NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notifyManager != null;
        // Returning here skips the finally block, so empty input triggers no reschedule.
        if ((ids == null) || (ids.length == 0)) return;
        if (UserLog.isEnabled()) UserLog.log(TaskReceiver.class, "show()", "task=#"+ids[0]);
        try {
            StringBuilder idsText = new StringBuilder();
            // Each long is boxed to Long, and the ids are joined with commas; for {5, 7} the
            // selection below becomes "_id in (5,7)".
            for (Long id : ids) {
                if (idsText.length() > 0) idsText.append(',');
                idsText.append(id);
            }
            Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CUSTOM, "tasks");
            Cursor cursor = resolver.query(uri, null, "_id in ("+idsText.toString()+")", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The base time is the start of the next minute, e.g. 10:15:42 gives 10:16:00;
                    // it is passed to getContentValues for repeating tasks.
                    long currentNextMillis = Misc.startMinuteMillis(System.currentTimeMillis())+60000L;
                    Notification.Builder builder = createNotifyBuilder(context);
                    do {
                        TaskInfo task = new TaskInfo(cursor);
                        // Done tasks get neither a notification nor an update.
                        if (task.getStateId() != Constraints.STATE_DONE) {
                            updateNotifyBuilder(context, builder, task);
                            // The task id is the notification tag, so each task has its own
                            // notification and posting it again replaces it.
                            notifyManager.notify(Long.toString(task.getId()), Setup.NOTIFY_TASK, builder.getNotification());

                            ContentValues newValues = new ContentValues();
                            // one-time tasks are switched off, repeating ones are rescheduled
                            if (task.getRepeatData().getRepeatId() == Constraints.REPEAT_OFF) {
                                newValues.put("state_id", Constraints.STATE_DONE);
                            } else {
                                task.setStateId(Constraints.STATE_ACTIVE);
                                task.getContentValues(newValues, currentNextMillis);
                            }
                            resolver.update(uri, newValues, "_id=?", new String[] {Long.toString(task.getId())});
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } finally {
            // Runs even if the query or notify throws, so the timer is rearmed and observers of
            // the tasks table are told of the change.
            updateAll(context);
            resolver.notifyChange(TABLE_CONTENT_URI, null, false);
        }
    }

    private static Notification.Builder createNotifyBuilder(final Context context) {
        // setWhen(0) with auto-cancel off means tapping the notification does not remove it.
        return new Notification.Builder(context)
                .setWhen(0)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.notify_task)
                ;
    }

    /**
     * Sound and vibration defaults follow the task's flags; an empty name falls back to the
     * default name for the id, and the text shows the task's next notify time.
     */
    private static void updateNotifyBuilder(final Context context, final Notification.Builder builder, TaskInfo task) {
        int flags = 0;
        if (task.isNotifySoundFlag()) flags = flags | Notification.DEFAULT_SOUND;
        if (task.isNotifyVibrateFlag()) flags = flags | Notification.DEFAULT_VIBRATE;
        builder.setDefaults(flags);
        String ticker = task.getName();
        if (TextUtils.isEmpty(ticker)) ticker = TaskInfo.getDefaultName(context, task.getId());
        builder.setTicker(ticker);
        builder.setContentTitle(ticker);
        builder.setContentText(Misc.getDateTimeText(context, task.getNotifyNextMillis()));
        builder.setContentIntent(MainActivity.PageParam.TASKS.createStartActivityPendingIntent(context));
    }

    /**
     * Posts a preview under tag "0" without reading or writing the database.
     */
    public static void example(Context context, TaskInfo task) {
        Notification.Builder builder = createNotifyBuilder(context);
        updateNotifyBuilder(context, builder, task);
        NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(Long.toString(0L), Setup.NOTIFY_TASK, builder.getNotification());
    }
}
