package com.gmail.sikambr.alarmius.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the task tests share: the clock, the main screen on its tasks page, the list rows, stored rows. */
abstract class TasksTestBase {
    Context context;
    MainActivity main;

    @Before
    public void setUpClockAndLoaders() {
        // Robolectric's clock set to the real time, as the start (AppStart) does.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        // List loaders run in place, so idling the main looper shows their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does and swipes to the tasks page. */
    MainActivity openTasksPage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((ViewPager) main.findViewById(R.id.pager_id)).setCurrentItem(1);
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TaskListFragment tasksFragment() {
        return (TaskListFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_id + ":1");
    }

    ListView listView() {
        return tasksFragment().getListView();
    }

    /** The rows as the user reads them: name | reminder | repeat text (hidden parts left out). */
    List<String> rows() {
        idle();
        ListView list = listView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder sb = new StringBuilder();
            for (int id : new int[] {R.id.name_textview, R.id.start_millis_textview, R.id.extra_textview}) {
                TextView text = row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) sb.append(sb.length() > 0 ? " | " : "").append(text.getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    View row(int index) {
        rows();
        return listView().getChildAt(index);
    }

    /** Takes the activity MainActivity (or another) started last and runs it up to resumed. */
    static <T extends android.app.Activity> ActivityController<T> startNext(android.app.Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("nothing was started", intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A stored task by name: state_id, lock_flag, notify_next_millis, repeat_id; null when none. */
    long[] stored(String name) {
        try (Cursor c = context.getContentResolver().query(DatabaseProvider.CONTENT_URI_TASKS,
                new String[] {"state_id", "lock_flag", "notify_next_millis", "repeat_id", "_id"}, "name=?", new String[] {name}, null)) {
            if (!c.moveToFirst()) return null;
            return new long[] {c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)};
        }
    }

    int taskCount() {
        try (Cursor c = context.getContentResolver().query(DatabaseProvider.CONTENT_URI_TASKS, new String[] {"_id"}, "_id>0", null, null)) {
            return c.getCount();
        }
    }

    /** Stores a task as the editor does (TaskInfo.save arms the reminders). */
    long addTask(String name, boolean active, long startMillis, int repeatId) {
        TaskInfo info = TaskInfo.createFor(context, com.gmail.sikambr.alarmius.CustomInfo.ActionKind.ADD, -1);
        info.setName(name);
        info.setStateId(active ? 1 : 0);
        info.setNotifyStartMillis(startMillis);
        info.getRepeatData().setRepeatId(repeatId);
        info.save(context);
        return info.getId();
    }

    /** The armed task reminder (TaskReceiver's action), null when none. */
    ScheduledAlarm taskAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.example.alarmius.TASK_ALERT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }
}
