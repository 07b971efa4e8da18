/*
 * Robolectric tests of the tasks page: the order and text of its rows, and the clone, lock, unlock
 * and delete actions of the row context menu. contextMenu long-presses a row, finds the item by
 * its shown title in the dialog's list, clicks it and idles so the results are in place for the
 * checks that follow.
 */
package com.gmail.sikambr.alarmius.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksPageTest extends TasksTestBase {
    @Test
    public void listShowsTasksActiveFirstThenByReminderTime() {
        openTasksPage();
        assertTrue(texts(tasksFragment().getView()).contains("No tasks"));

        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        // Tasks are added out of order: a done task, a later daily task with repeat 50, and a
        // sooner one-off.
        addTask("Done one", false, now + 3600_000L, 0);
        long later = now + 7200_000L;
        addTask("Later", true, later, 50);
        long sooner = now + 3600_000L;
        addTask("Sooner", true, sooner, 0);

        List<String> rows = rows();
        assertEquals(3, rows.size());
        // Active tasks come first, earliest reminder first, and each row shows its reminder time;
        // the daily row ends with " | Every day", and the done task shows its name alone, last.
        assertTrue(rows.get(0), rows.get(0).startsWith("Sooner | ") && rows.get(0).contains(Misc.getTimeText(context, sooner)));
        assertTrue(rows.get(1), rows.get(1).startsWith("Later | ") && rows.get(1).endsWith(Misc.getTimeText(context, later) + " | Every day"));
        assertEquals("Done one", rows.get(2));
        assertFalse(texts(tasksFragment().getView()).contains("No tasks"));
    }

    /** Long-presses the row and picks the context menu item the user reads. */
    void contextMenu(int row, String title) {
        // performLongClick is true only when a handler consumed the press, so the test fails here
        // if nothing handles it.
        assertTrue(row(row).performLongClick());
        Dialog menu = latestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                items.performItemClick(items, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Fails with the missing title instead of silently clicking nothing.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void cloneDeleteLockAndUnlockFromTheRowMenu() {
        long now = Misc.startMinuteMillis(System.currentTimeMillis());
        addTask("Pay rent", true, now + 3600_000L, 0);
        openTasksPage();

        contextMenu(0, "Clone");
        TaskInfoActivity editor = startNext(main, TaskInfoActivity.class).get();
        // Cloning opens the editor with "#1" added to the name, and saving it adds a second task.
        assertEquals("Pay rent #1", ((EditText) editor.findViewById(R.id.name_edit)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.action_positive);
        assertEquals(2, taskCount());

        contextMenu(0, "Lock");
        // The lock lands on "Pay rent", so it is still row 0 after the clone: index 1 of its
        // numbers becomes 1 and the lock icon shows.
        assertEquals(1, stored("Pay rent")[1]);
        assertTrue(row(0).findViewById(R.id.lock_image).isShown());
        contextMenu(0, "Unlock");
        // Unlocking asks for confirmation, while locking above went through directly.
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, stored("Pay rent")[1]);

        contextMenu(0, "Delete");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting removes the task, shows a toast and re-arms the alarm for the remaining clone.
        assertNull(stored("Pay rent"));
        assertEquals("Task deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(stored("Pay rent #1")[2], taskAlarm().triggerAtTime);
        assertEquals(1, rows().size());
    }
}
