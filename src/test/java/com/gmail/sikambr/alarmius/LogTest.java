/*
 * Robolectric test of the main screen's log panel and the log screen it opens. Logging is switched
 * on by writing straight into settings row 1 through the content provider, and then the main
 * screen's log buttons are driven. openLog follows the started intent into a LogActivity and waits
 * for its loading task, so the text is read only after the load. The test walks one log file
 * through reading, clearing with confirmation, and then the file-not-found and folder-not-found
 * messages.
 */
package com.gmail.sikambr.alarmius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsValues.invalid();
    }

    private LogActivity openLog(MainActivity main) throws Exception {
        main.findViewById(R.id.log_open_action).performClick();
        // The click only records the intent in the shadow, so the log screen is built here from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        // When a load task exists, get() blocks until the background load ends, and idling the
        // looper then delivers its result to the views.
        if (log.loadTask != null)
            log.loadTask.get();
        ShadowLooper.idleMainLooper();
        return log;
    }

    private static String logText(LogActivity log) {
        // Requires the log layout to be visible before reading, so a screen that hides it fails
        // here rather than returning stale text.
        assertEquals(View.VISIBLE, log.findViewById(R.id.log_layout).getVisibility());
        return ((TextView) log.findViewById(R.id.log_text)).getText().toString();
    }

    @Test
    public void logPanelOpensAndClearsTheLog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new database has logging off, so the panel starts hidden.
        assertEquals(View.GONE, main.findViewById(R.id.log_layout).getVisibility());

        File folder = tmp.getRoot();
        ContentValues values = new ContentValues();
        values.put("log_enabled", 1);
        values.put("log_folder", folder.getPath());
        // Bypasses the settings screen. Only a main screen created after this write shows the
        // panel, hence the second build below.
        app.getContentResolver().update(DatabaseProvider.CONTENT_URI_SETTINGS, values, "_id=1", null);
        File file = new File(folder, "alarmius.log");
        // Append mode creates the file when it is absent and keeps any earlier content.
        try (FileWriter w = new FileWriter(file, true)) {
            w.write("first line");
        }

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.log_layout).getVisibility());

        LogActivity log = openLog(main);
        // The log screen's title is the full path of the file it shows.
        assertEquals(file.getPath(), log.getTitle().toString());
        assertTrue(logText(log).contains("first line"));

        // Clear asks first; yes deletes the file and toasts.
        main.findViewById(R.id.log_clear_action).performClick();
        // The confirmation is a dialog fragment, so the looper must run before the fragment can be
        // found by tag.
        ShadowLooper.idleMainLooper();
        MessageDialogFragment ask = (MessageDialogFragment) main.getFragmentManager()
                .findFragmentByTag(CustomDialogFragment.DIALOG_FRAGMENT_TAG);
        assertEquals("Delete the log file?", ask.getMessage().toString());
        assertTrue(file.exists());
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertEquals("The log is cleared", ShadowToast.getTextOfLatestToast());

        // A missing file or folder is told in the log screen.
        assertEquals("File not found\n" + file.getPath(), logText(openLog(main)));
        // Clearing again with the file already gone: the toast repeats the not-found text with the
        // path.
        main.findViewById(R.id.log_clear_action).performClick();
        ShadowLooper.idleMainLooper();
        ask = (MessageDialogFragment) main.getFragmentManager().findFragmentByTag(CustomDialogFragment.DIALOG_FRAGMENT_TAG);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("File not found\n" + file.getPath(), ShadowToast.getTextOfLatestToast());
        // The folder is empty now, so deleting it succeeds, and the message changes to
        // folder-not-found.
        assertTrue(folder.delete());
        assertEquals("Folder not found\n" + folder.getPath(), logText(openLog(main)));
    }
}
