/*
 * Robolectric tests of the task editor, TaskInfoActivity, opened from the tasks page: adding,
 * cancelling, editing, locking, templates, the date and time pickers, repeat rules and the
 * notification preview. The tests drive the UI through inherited helpers such as openTasksPage,
 * startNext, latestDialog and idle. They check results through stored, taskCount, taskAlarm and
 * rows, comparing a saved task's next reminder time with the trigger time of the armed
 * AlarmManager alarm. The static helpers type, setTime and setDate fill in the form.
 */
package com.gmail.sikambr.alarmius.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest extends TasksTestBase {
    /**
     * Clicks the page's add button and returns the editor that the click started, already set up.
     */
    TaskInfoActivity addFromPage() {
        tasksFragment().getView().findViewById(R.id.btn_add).performClick();
        return startNext(main, TaskInfoActivity.class).get();
    }

    static void type(Activity editor, String name) {
        ((EditText) editor.findViewById(R.id.name_edit)).setText(name);
    }

    @Test
    public void addSavesArmsAndToastsWhileCancelSavesNothing() {
        openTasksPage();
        TaskInfoActivity editor = addFromPage();
        type(editor, "Ignored");
        // Cancelling finishes the editor without inserting anything, so the task count stays at
        // zero.
        shadowOf(editor).clickMenuItem(R.id.action_negative);
        assertTrue(editor.isFinishing());
        assertEquals(0, taskCount());

        editor = addFromPage();
        type(editor, "Buy milk");
        shadowOf(editor).clickMenuItem(R.id.action_positive);
        assertTrue(editor.isFinishing());
        // stored returns the row's numbers: index 0 is 1 while the task is active, and index 2 is
        // its next reminder time, which must lie ahead and equal the trigger time of the armed
        // alarm.
        long[] task = stored("Buy milk");
        assertEquals(1, task[0]);
        assertTrue(task[2] > System.currentTimeMillis());
        assertEquals(task[2], taskAlarm().triggerAtTime);
        // The toast text is passed as the message so a failure shows what was actually toasted.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Reminder in "));
        // An active row reads as its name, then " | " and its reminder details.
        assertTrue(rows().get(0).startsWith("Buy milk | "));
    }

    @Test
    public void openEditSaveAndLockedOpensReadOnly() {
        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        // The arguments are name, active flag, first reminder time and repeat id; here the
        // reminder is one hour after the start of the current minute, with no repeat.
        addTask("Call mum", true, now + 3600_000L, 0);
        openTasksPage();
        // Clicking a row with its adapter id opens that task in the editor.
        listView().performItemClick(row(0), 0, listView().getItemIdAtPosition(0));
        TaskInfoActivity editor = startNext(main, TaskInfoActivity.class).get();
        EditText name = editor.findViewById(R.id.name_edit);
        assertEquals("Call mum", name.getText().toString());
        type(editor, "Call dad");
        shadowOf(editor).clickMenuItem(R.id.action_positive);
        // Saving an edit updates the same task: the old name is gone and there is still exactly
        // one task.
        assertNull(stored("Call mum"));
        assertEquals(1, taskCount());
        assertTrue(rows().get(0).startsWith("Call dad | "));

        // Index 4 of the stored numbers is the task id; the lock is set through TaskInfo and saved
        // without going through the UI.
        TaskInfo info = TaskInfo.createById(context, stored("Call dad")[4]);
        info.setLockFlag(true);
        info.save(context);
        listView().performItemClick(row(0), 0, listView().getItemIdAtPosition(0));
        ActivityController<TaskInfoActivity> locked = startNext(main, TaskInfoActivity.class);
        // A locked task opens read-only, with the name and the reminder checkbox disabled.
        assertFalse(locked.get().findViewById(R.id.name_edit).isEnabled());
        assertFalse(locked.get().findViewById(R.id.task_notify_enabled_checkbox).isEnabled());
        // A fresh RoboMenu is filled by onCreateOptionsMenu so that the visibility of each action
        // can be read: save is hidden and close is shown.
        RoboMenu bar = new RoboMenu(locked.get());
        locked.get().onCreateOptionsMenu(bar);
        assertFalse(bar.findItem(R.id.action_positive).isVisible());
        assertTrue(bar.findItem(R.id.action_close).isVisible());
        shadowOf(locked.get()).clickMenuItem(R.id.action_close);
        assertTrue(locked.get().isFinishing());
    }

    @Test
    public void stateIconMarksDoneAndActiveAndALockedRowShakes() {
        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        addTask("Water plants", true, now + 3600_000L, 0);
        openTasksPage();
        // Clicking the state icon of an active task marks it done: index 0 drops to 0, the alarm
        // is cancelled and the row shows the name alone.
        row(0).findViewById(R.id.state_layout).performClick();
        assertEquals(0, stored("Water plants")[0]);
        assertNull(taskAlarm());
        assertEquals("Water plants", rows().get(0));

        // A second click makes the task active again and re-arms the alarm for its stored next
        // time.
        row(0).findViewById(R.id.state_layout).performClick();
        assertEquals(1, stored("Water plants")[0]);
        assertEquals(stored("Water plants")[2], taskAlarm().triggerAtTime);
        assertTrue(rows().get(0).startsWith("Water plants | "));

        TaskInfo info = TaskInfo.createById(context, stored("Water plants")[4]);
        info.setLockFlag(true);
        info.save(context);
        View state = row(0).findViewById(R.id.state_layout);
        // On a locked task the click starts an animation and leaves the state at 1.
        state.performClick();
        assertNotNull(state.getAnimation());
        assertEquals(1, stored("Water plants")[0]);
    }

    @Test
    public void templateFromTheOptionsMenuAndFromTheEditorSeedsNewTasks() {
        openTasksPage();
        // The options menu's template action opens the editor on a task named "Template", with the
        // key layout hidden.
        shadowOf(main).clickMenuItem(R.id.action_template);
        TaskInfoActivity template = startNext(main, TaskInfoActivity.class).get();
        assertEquals("Template", ((EditText) template.findViewById(R.id.name_edit)).getText().toString());
        assertEquals(View.GONE, template.findViewById(R.id.key_layout).getVisibility());
        ((CheckBox) template.findViewById(R.id.task_notify_sound_checkbox)).setChecked(false);
        ((Spinner) template.findViewById(R.id.repeat_name_spinner)).setSelection(1);
        // Saving the template stores its settings, not a task, so the count stays at zero and the
        // page still shows "No tasks".
        shadowOf(template).clickMenuItem(R.id.action_positive);
        assertEquals(0, taskCount());
        assertTrue(texts(tasksFragment().getView()).contains("No tasks"));

        TaskInfoActivity editor = addFromPage();
        // A new task starts from the template: sound is off and spinner position 1 reads back as
        // "Every day".
        assertFalse(((CheckBox) editor.findViewById(R.id.task_notify_sound_checkbox)).isChecked());
        assertEquals("Every day", ((Spinner) editor.findViewById(R.id.repeat_name_spinner)).getSelectedItem());
        ((CheckBox) editor.findViewById(R.id.task_notify_vibrate_checkbox)).setChecked(false);
        // Saving as a template from the editor asks for confirmation; the editor is then
        // cancelled, so the template changes but no task is added.
        shadowOf(editor).clickMenuItem(R.id.action_save_as_template);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_negative);
        assertEquals(0, taskCount());

        editor = addFromPage();
        // The next new task carries vibrate off from that template and still has "Every day".
        assertFalse(((CheckBox) editor.findViewById(R.id.task_notify_vibrate_checkbox)).isChecked());
        assertEquals("Every day", ((Spinner) editor.findViewById(R.id.repeat_name_spinner)).getSelectedItem());
    }

    /**
     * Opens the time picker from the time row, sets the hour and minute, confirms, and idles so
     * the form shows the result.
     */
    static void setTime(Activity editor, int hour, int minute) {
        editor.findViewById(R.id.task_notify_time_layout).performClick();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Does the same for the date, passing Calendar's zero-based month just as DatePickerDialog
     * expects it.
     */
    static void setDate(Activity editor, Calendar day) {
        editor.findViewById(R.id.task_notify_date_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickersFlagsAndRepeatRulesGoIntoTheSavedTask() {
        openTasksPage();
        TaskInfoActivity editor = addFromPage();
        type(editor, "Dentist");
        Calendar when = Calendar.getInstance();
        // Three days ahead keeps the reminder in the future at any current time of day.
        when.add(Calendar.DAY_OF_MONTH, 3);
        setTime(editor, 8, 15);
        setDate(editor, when);
        // The time dialog is shown again (the same managed dialog): the date just set stays.
        setTime(editor, 9, 30);
        // The expected start is the chosen day at 9:30 with seconds and milliseconds zeroed, since
        // the pickers work to the minute.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(Misc.getDateText(editor, when.getTimeInMillis()), ((TextView) editor.findViewById(R.id.task_notify_date_textview)).getText().toString());
        assertEquals(Misc.getTimeText(editor, when.getTimeInMillis()), ((TextView) editor.findViewById(R.id.task_notify_time_textview)).getText().toString());

        CheckBox remind = editor.findViewById(R.id.task_notify_enabled_checkbox);
        // Unchecking the reminder hides its detail layout, and checking it again shows the layout.
        remind.setChecked(false);
        assertEquals(View.GONE, editor.findViewById(R.id.task_notify_detail_layout).getVisibility());
        remind.setChecked(true);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.task_notify_detail_layout).getVisibility());
        ((CheckBox) editor.findViewById(R.id.task_notify_vibrate_checkbox)).setChecked(false);
        Spinner repeat = editor.findViewById(R.id.repeat_name_spinner);
        // Spinner position 2 is the weekly rule: after idling, its weekday layout shows, and it is
        // saved as repeat id 100.
        repeat.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.repeat_everyweek_layout).getVisibility());
        shadowOf(editor).clickMenuItem(R.id.action_positive);

        TaskInfo saved = TaskInfo.createById(context, stored("Dentist")[4]);
        assertEquals(when.getTimeInMillis(), saved.getNotifyStartMillis());
        // Every week, Saturday and Sunday off by default: the first weekday from the start, at 9:30.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(saved.getNotifyNextMillis());
        // With Saturday and Sunday off, the first allowed day comes within three days of the
        // start; for example, a Saturday start moves to Monday, two days later.
        assertTrue(next.getTimeInMillis() >= when.getTimeInMillis() && next.getTimeInMillis() < when.getTimeInMillis() + 3 * 86400_000L);
        assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertEquals(9 * 60 + 30, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
        // Sound keeps its default while vibrate was unchecked above.
        assertTrue(saved.isNotifySoundFlag());
        assertFalse(saved.isNotifyVibrateFlag());
        assertEquals(100, saved.getRepeatData().getRepeatId());
        assertEquals(saved.getNotifyNextMillis(), taskAlarm().triggerAtTime);
    }

    @Test
    public void previewPostsTheReminderOfTheFormAsItStands() {
        openTasksPage();
        TaskInfoActivity editor = addFromPage();
        type(editor, "Check oven");
        // Tomorrow at 20:00 in the pickers: the preview shows that reminder time, not yet saved.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        setDate(editor, when);
        setTime(editor, 20, 0);
        when.set(Calendar.HOUR_OF_DAY, 20);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        RoboMenu bar = new RoboMenu(editor);
        editor.onCreateOptionsMenu(bar);
        // The preview action is visible while the reminder is enabled.
        assertTrue(bar.findItem(R.id.action_preview).isVisible());
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preview is posted with tag "0", as the task is not saved, and id 20; its title and
        // text come from the unsaved form.
        Notification shown = shadowOf(nm).getNotification("0", 20);
        assertEquals("Check oven", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Misc.getDateTimeText(context, when.getTimeInMillis()), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Previewing stores no task.
        assertEquals(0, taskCount());
        ((CheckBox) editor.findViewById(R.id.task_notify_enabled_checkbox)).setChecked(false);
        // Unchecking the reminder hides the preview action in the same menu object, without
        // rebuilding the menu.
        assertFalse(bar.findItem(R.id.action_preview).isVisible());
    }
}
