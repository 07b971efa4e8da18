package com.gmail.sikambr.alarmius.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        shadowOf(editor).clickMenuItem(R.id.action_negative);
        assertTrue(editor.isFinishing());
        assertEquals(0, taskCount());

        editor = addFromPage();
        type(editor, "Buy milk");
        shadowOf(editor).clickMenuItem(R.id.action_positive);
        assertTrue(editor.isFinishing());
        long[] task = stored("Buy milk");
        assertEquals(1, task[0]);
        assertTrue(task[2] > System.currentTimeMillis());
        assertEquals(task[2], taskAlarm().triggerAtTime);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Reminder in "));
        assertTrue(rows().get(0).startsWith("Buy milk | "));
    }

    @Test
    public void openEditSaveAndLockedOpensReadOnly() {
        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        addTask("Call mum", true, now + 3600_000L, 0);
        openTasksPage();
        listView().performItemClick(row(0), 0, listView().getItemIdAtPosition(0));
        TaskInfoActivity editor = startNext(main, TaskInfoActivity.class).get();
        EditText name = editor.findViewById(R.id.name_edit);
        assertEquals("Call mum", name.getText().toString());
        type(editor, "Call dad");
        shadowOf(editor).clickMenuItem(R.id.action_positive);
        assertNull(stored("Call mum"));
        assertEquals(1, taskCount());
        assertTrue(rows().get(0).startsWith("Call dad | "));

        TaskInfo info = TaskInfo.createById(context, stored("Call dad")[4]);
        info.setLockFlag(true);
        info.save(context);
        listView().performItemClick(row(0), 0, listView().getItemIdAtPosition(0));
        ActivityController<TaskInfoActivity> locked = startNext(main, TaskInfoActivity.class);
        assertFalse(locked.get().findViewById(R.id.name_edit).isEnabled());
        assertFalse(locked.get().findViewById(R.id.task_notify_enabled_checkbox).isEnabled());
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
        row(0).findViewById(R.id.state_layout).performClick();
        assertEquals(0, stored("Water plants")[0]);
        assertNull(taskAlarm());
        assertEquals("Water plants", rows().get(0));

        row(0).findViewById(R.id.state_layout).performClick();
        assertEquals(1, stored("Water plants")[0]);
        assertEquals(stored("Water plants")[2], taskAlarm().triggerAtTime);
        assertTrue(rows().get(0).startsWith("Water plants | "));

        TaskInfo info = TaskInfo.createById(context, stored("Water plants")[4]);
        info.setLockFlag(true);
        info.save(context);
        View state = row(0).findViewById(R.id.state_layout);
        state.performClick();
        assertNotNull(state.getAnimation());
        assertEquals(1, stored("Water plants")[0]);
    }
}
