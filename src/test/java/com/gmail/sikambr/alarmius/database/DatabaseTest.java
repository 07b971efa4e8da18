/*
 * Tests the app's database layer under Robolectric. One test goes through MainActivity's menu to
 * DatabaseActivity and switches the alarms database to a custom folder and back. Another opens a
 * fresh file and a hand-built version 20 file through DatabaseManager.DatabaseHelper and checks
 * the resulting schema. The third checks DatabaseProvider's URIs, errors, notification URIs and
 * row counts. Files are made in a JUnit temporary folder. waitUntilShown polls the window because
 * MainActivity's list loads on a background thread.
 */
package com.gmail.sikambr.alarmius.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.FolderDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before each test; the provider test reads SettingsValues.getDirtyValues
        // afterward.
        SettingsValues.invalid();
    }

    /** A database of version 20: old column names, no tasks table. */
    private static void writeOldDatabase(File file) {
        // Written directly with SQLiteDatabase, so no helper runs while the old layout is made.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT,"
                + " time_minutes INTEGER, alert_mask INTEGER, alert_millis LONG, tone_uri TEXT)");
        // alert_mask 2 and alert_millis 12345 are the values the upgrade is expected to turn into
        // vibrate_flag 1, sound_flag 0 and next_millis 12345.
        db.execSQL("INSERT INTO alarms VALUES (1, 'Morning', 420, 2, 12345, 'file:///a.mp3')");
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, icon_in_statusbar INTEGER, turn_to_stop INTEGER)");
        db.execSQL("INSERT INTO settings VALUES (1, 0, 0)");
        // Version 20 sends the helper down its upgrade path when it next opens this file.
        db.setVersion(20);
        db.close();
    }

    /**
     * Returns false as soon as a view is not VISIBLE, so text inside a hidden parent never counts.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The list loads on a background thread: let the loopers run until the text shows. */
    private static void waitUntilShown(MainActivity main, String text) throws InterruptedException {
        // Up to 2000 rounds of 10 ms, about 20 seconds. Sleeping gives the loader thread time, and
        // idling the main looper delivers its result to the views.
        for (int i = 0; i < 2000 && !shows(main.getWindow().getDecorView(), text); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The text doubles as the failure message when the loop times out.
        assertTrue(text, shows(main.getWindow().getDecorView(), text));
    }

    private ActivityController<DatabaseActivity> openDatabase(MainActivity main) {
        // The menu item starts DatabaseActivity by intent; the test takes that intent and builds
        // the activity from it, with setup running it up to resumed.
        shadowOf(main).clickMenuItem(R.id.action_database);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DatabaseActivity.class, intent).setup();
    }

    private static String text(DatabaseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchToCustomFolderAndBack() throws Exception {
        ContentValues alarm = new ContentValues();
        alarm.put("name", "Evening");
        alarm.put("time_minutes", 1200);
        // Inserted into the default database, so "Evening" shows which database the list is
        // reading.
        app.getContentResolver().insert(DatabaseProvider.CONTENT_URI_ALARMS, alarm);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilShown(main, "Evening");
        String folder = tmp.getRoot().getCanonicalPath();
        // The custom folder's alarmius.db is the old-version file holding "Morning", so after the
        // switch the list must show that row and the file must be upgraded.
        writeOldDatabase(new File(folder, "alarmius.db"));

        ActivityController<DatabaseActivity> screen = openDatabase(main);
        DatabaseActivity d = screen.get();
        assertEquals("By default", text(d, R.id.database_current_folder_summary));
        assertEquals("32", text(d, R.id.database_current_version_summary));
        assertFalse(d.findViewById(R.id.database_custom_folder_layout).isEnabled());
        ((Switch) d.findViewById(R.id.database_custom_enabled_switch)).setChecked(true);
        assertTrue(d.findViewById(R.id.database_custom_folder_layout).isEnabled());

        // No folder chosen: refused with a shake and a toast.
        shadowOf(d).clickMenuItem(R.id.action_positive);
        assertFalse(d.isFinishing());
        assertEquals("Select a folder", ShadowToast.getTextOfLatestToast());
        // The animation on the folder summary is the shake.
        assertNotNull(d.findViewById(R.id.database_custom_folder_summary).getAnimation());

        d.findViewById(R.id.database_custom_folder_layout).performClick();
        ShadowLooper.idleMainLooper();
        FolderDialogFragment dialog = (FolderDialogFragment) d.getFragmentManager()
                .findFragmentByTag(CustomDialogFragment.DIALOG_FRAGMENT_TAG);
        // Sets the folder on the dialog directly, then presses its positive button as a user
        // would.
        dialog.setActiveFolder(folder);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(folder, text(d, R.id.database_custom_folder_summary));
        // Recreated (a configuration change) before saving: the choice and what is shown stay.
        d = screen.recreate().get();
        assertEquals(folder, text(d, R.id.database_custom_folder_summary));
        assertEquals("By default", text(d, R.id.database_current_folder_summary));

        // Saving finishes the screen, stores the switch and folder in DatabaseManager's config,
        // brings the file to DATABASE_VERSION, and sends DATABASE_REOPENED as the latest
        // broadcast.
        shadowOf(d).clickMenuItem(R.id.action_positive);
        assertTrue(d.isFinishing());
        SharedPreferences config = DatabaseManager.getConfig(app);
        assertTrue(config.getBoolean(DatabaseManager.CONFIG_KEY_CUSTOM_ENABLED, false));
        assertEquals(folder, config.getString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER, null));
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(new File(folder, "alarmius.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(DatabaseManager.DATABASE_VERSION, upgraded.getVersion());
        upgraded.close();
        assertEquals("com.gmail.sikambr.alarmius.DATABASE_REOPENED",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // The list now holds the custom file's row and not the default file's row.
        waitUntilShown(main, "Morning");
        assertFalse(shows(main.getWindow().getDecorView(), "Evening"));

        // Back to the default database.
        d = openDatabase(main).get();
        // The reopened screen reports the custom folder as current, with the switch still on.
        assertEquals(folder, text(d, R.id.database_current_folder_summary));
        assertTrue(((Switch) d.findViewById(R.id.database_custom_enabled_switch)).isChecked());
        ((Switch) d.findViewById(R.id.database_custom_enabled_switch)).setChecked(false);
        shadowOf(d).clickMenuItem(R.id.action_positive);
        assertTrue(d.isFinishing());
        waitUntilShown(main, "Evening");
        assertFalse(shows(main.getWindow().getDecorView(), "Morning"));
    }

    @Test
    public void helperCreatesAndUpgradesTheSchema() {
        // A new file gets every table and no rows.
        String fresh = new File(tmp.getRoot(), "fresh.db").getPath();
        // The helper takes a file path, so each case opens its own file under the temporary
        // folder.
        DatabaseManager.DatabaseHelper helper = new DatabaseManager.DatabaseHelper(app, fresh);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(DatabaseManager.DATABASE_VERSION, db.getVersion());
        // count(*) fails on a table that does not exist, so a zero here shows that the table
        // exists and is empty.
        for (String table : new String[]{"alarms", "tasks", "settings"}) {
            Cursor c = db.rawQuery("select count(*) from " + table, null);
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            c.close();
        }
        helper.close();

        // An older file: renamed columns carry their values over, dropped ones go, defaults fill
        // the new ones, the missing tasks table is made.
        File old = new File(tmp.getRoot(), "old.db");
        writeOldDatabase(old);
        helper = new DatabaseManager.DatabaseHelper(app, old.getPath());
        db = helper.getWritableDatabase();
        assertEquals(DatabaseManager.DATABASE_VERSION, db.getVersion());
        Cursor a = db.rawQuery("select * from alarms", null);
        assertTrue(a.moveToFirst());
        assertEquals("Morning", a.getString(a.getColumnIndexOrThrow("name")));
        assertEquals(420, a.getInt(a.getColumnIndexOrThrow("time_minutes")));
        // Old alarm values carry into renamed or new columns: mask 2 becomes vibrate on and sound
        // off, alert_millis becomes next_millis, and tone_uri becomes sound_file_uri.
        assertEquals(1, a.getInt(a.getColumnIndexOrThrow("vibrate_flag")));
        assertEquals(0, a.getInt(a.getColumnIndexOrThrow("sound_flag")));
        assertEquals(12345, a.getLong(a.getColumnIndexOrThrow("next_millis")));
        assertEquals("file:///a.mp3", a.getString(a.getColumnIndexOrThrow("sound_file_uri")));
        // getColumnIndex returns -1 for an absent column, which shows that alert_mask was dropped.
        assertEquals(-1, a.getColumnIndex("alert_mask"));
        a.close();
        Cursor s = db.rawQuery("select * from settings", null);
        assertTrue(s.moveToFirst());
        assertEquals(0, s.getInt(s.getColumnIndexOrThrow("alarm_icon_in_statusbar")));
        assertEquals(0, s.getInt(s.getColumnIndexOrThrow("alarm_flip_to_stop")));
        // Columns that were not in the old settings row take their defaults: 1 and 50 here.
        assertEquals(1, s.getInt(s.getColumnIndexOrThrow("alarm_shake_to_stop")));
        assertEquals(50, s.getInt(s.getColumnIndexOrThrow("widget_transp_percent")));
        assertEquals(-1, s.getColumnIndex("turn_to_stop"));
        s.close();
        // The query succeeds only if the tasks table, absent from the old file, was created.
        Cursor t = db.rawQuery("select count(*) from tasks", null);
        assertTrue(t.moveToFirst());
        t.close();
        helper.close();
    }

    @Test
    public void providerUris() {
        ContentResolver cr = app.getContentResolver();
        // Each of the four table URIs reports the directory MIME type.
        for (Uri uri : new Uri[]{DatabaseProvider.CONTENT_URI_SETTINGS, DatabaseProvider.CONTENT_URI_ALARMS,
                DatabaseProvider.CONTENT_URI_TASKS, DatabaseProvider.CONTENT_URI_CUSTOM_ALARMS})
            assertEquals(DatabaseProvider.MIME_TYPE_DIR, cr.getType(uri));
        Uri unknown = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/nothing");
        try {
            // An unknown path throws IllegalArgumentException; fail() is reached only if it does
            // not.
            cr.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Settings cannot be inserted; the row is written only through update, as below.
            cr.insert(DatabaseProvider.CONTENT_URI_SETTINGS, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // alarms: the new row's uri, a cursor that follows changes, update and delete counts.
        int offset = com.gmail.sikambr.alarmius.Misc.offsetMillisUtcToLocal(System.currentTimeMillis());
        ContentValues v = new ContentValues();
        v.put("name", "A");
        v.put("state_id", 1);
        v.put("next_millis", 1000000L);
        v.put("offset_millis_utc_to_local", offset + 3600000);
        Uri row = cr.insert(DatabaseProvider.CONTENT_URI_ALARMS, v);
        long id = ContentUris.parseId(row);
        Cursor c = cr.query(DatabaseProvider.CONTENT_URI_ALARMS, null, null, null, null);
        // The cursor's notification URI is the alarms URI, so observers of that URI see later
        // changes.
        assertEquals(DatabaseProvider.CONTENT_URI_ALARMS, c.getNotificationUri());
        c.close();
        v.put("name", "B");
        assertEquals(1, cr.update(DatabaseProvider.CONTENT_URI_ALARMS, v, "_id=" + id, null));
        // custom/<table> reaches the same table, without notifications.
        c = cr.query(DatabaseProvider.CONTENT_URI_CUSTOM_ALARMS, new String[]{"name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("B", c.getString(0));
        // A cursor through the custom URI carries no notification URI.
        assertEquals(null, c.getNotificationUri());
        c.close();

        // settings: the first update makes the single row.
        ContentValues s = new ContentValues();
        s.put("theme_id", 1);
        // The first update creates the single row and reports 1; the second changes that row and
        // also reports 1.
        assertEquals(1, cr.update(DatabaseProvider.CONTENT_URI_SETTINGS, s, "_id=1", null));
        assertEquals(1, cr.update(DatabaseProvider.CONTENT_URI_SETTINGS, s, "_id=1", null));
        assertEquals(1, SettingsValues.getDirtyValues().themeId);

        // timezone_changed moves next_millis of active alarms by the change of the offset.
        cr.update(DatabaseProvider.CONTENT_URI_TIMEZONE_CHANGED, null, null, null);
        c = cr.query(DatabaseProvider.CONTENT_URI_ALARMS, new String[]{"next_millis", "offset_millis_utc_to_local"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1000000L + 3600000, c.getLong(0));
        assertEquals(offset, c.getInt(1));
        c.close();

        assertEquals(1, cr.delete(DatabaseProvider.CONTENT_URI_ALARMS, "_id=" + id, null));
        // The row is already gone, so the second delete counts 0.
        assertEquals(0, cr.delete(DatabaseProvider.CONTENT_URI_ALARMS, "_id=" + id, null));
        // custom/<table> deletes as well, and counts what it deleted.
        long other = ContentUris.parseId(cr.insert(DatabaseProvider.CONTENT_URI_ALARMS, v));
        assertEquals(1, cr.delete(DatabaseProvider.CONTENT_URI_CUSTOM_ALARMS, "_id=" + other, null));
    }
}
