/*
 * Robolectric tests of the settings screen, opened from the main screen's menu. openSettings
 * follows the started intent into a SettingsActivity. settingsRow reads row 1 of the settings
 * table straight from the provider, to see what a save stored. The first test checks the defaults,
 * changes almost every control, saves, and then follows the effects: the broadcast to
 * MainReceiver, the main screen's tabs, theme and orientation, the values shown on reopening, and
 * a notify time kept across a recreate. The second test shows that cancel, and logging without a
 * writable folder, store no row.
 */
package com.gmail.sikambr.alarmius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.settings.SettingsActivity;
import com.gmail.sikambr.alarmius.settings.SettingsValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Action expected on the broadcast sent after a successful save.
     */
    private static final String SETTINGS_CHANGED = "com.gmail.sikambr.alarmius.SETTINGS_CHANGED";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsValues.invalid();
    }

    private ActivityController<MainActivity> startMain() {
        // Built without a launcher intent; idling runs posted work before the menu is used.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private SettingsActivity openSettings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click only records the intent, so the settings screen is built here from that
        // same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static CheckBox box(Activity a, int id) {
        return (CheckBox) a.findViewById(id);
    }

    private Cursor settingsRow() {
        // Row 1 only. A new database has no row, since the defaults show without one, so an empty
        // cursor means nothing was saved.
        Cursor c = app.getContentResolver().query(DatabaseProvider.CONTENT_URI_SETTINGS, null, "_id=1", null, null);
        assertNotNull(c);
        return c;
    }

    private static int col(Cursor c, String name) {
        // getColumnIndexOrThrow fails on a misspelt column name instead of reading a wrong index.
        return c.getInt(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void settingsShowDefaultsSaveAllAndTakeEffect() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity s = openSettings(main.get());

        // A new database: the defaults show.
        assertFalse(box(s, R.id.settings_theme_checkbox).isChecked());
        assertTrue(box(s, R.id.settings_show_tabs_menu_checkbox).isChecked());
        assertTrue(box(s, R.id.settings_show_tabs_panel_checkbox).isChecked());
        assertTrue(box(s, R.id.settings_ignore_silent_mode_checkbox).isChecked());
        assertTrue(box(s, R.id.settings_alarm_icon_in_statusbar_checkbox).isChecked());
        assertFalse(box(s, R.id.settings_alarm_notify_in_statusbar_checkbox).isChecked());
        assertTrue(box(s, R.id.settings_birthdays_notify_enabled_checkbox).isChecked());
        assertEquals("Transparency: 50%", ((TextView) s.findViewById(R.id.settings_widget_transp_label)).getText().toString());
        assertEquals("Remind before: on the day", ((TextView) s.findViewById(R.id.settings_birthdays_notify_before_days_label)).getText().toString());
        // At "on the day" the everyday box is disabled. After 3 days is chosen it becomes enabled,
        // as the reopened screen shows.
        assertFalse(box(s, R.id.settings_birthdays_notify_before_days_everyday_checkbox).isEnabled());
        // The folder row is enabled only while logging is on; the second test turns it on.
        assertFalse(s.findViewById(R.id.settings_log_folder_layout).isEnabled());

        box(s, R.id.settings_theme_checkbox).setChecked(true);
        box(s, R.id.settings_show_tabs_menu_checkbox).setChecked(false);
        box(s, R.id.settings_show_tabs_panel_checkbox).setChecked(false);
        box(s, R.id.settings_ignore_screen_rotation_checkbox).setChecked(true);
        box(s, R.id.settings_ignore_silent_mode_checkbox).setChecked(false);
        box(s, R.id.settings_alarm_icon_in_statusbar_checkbox).setChecked(false);
        box(s, R.id.settings_alarm_notify_in_statusbar_checkbox).setChecked(true);
        box(s, R.id.settings_alarm_shake_to_stop_checkbox).setChecked(false);
        box(s, R.id.settings_alarm_flip_to_stop_checkbox).setChecked(false);
        box(s, R.id.settings_alarm_long_click_to_stop_checkbox).setChecked(false);
        ((SeekBar) s.findViewById(R.id.settings_widget_transp_seekbar)).setProgress(3);
        ((EditText) s.findViewById(R.id.settings_voice_tts_engine_edit)).setText(" tts.engine ");
        // The time row opens a TimePickerDialog, which is taken as the latest shown dialog.
        s.findViewById(R.id.settings_birthdays_notify_time_layout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Saved as minutes since midnight: 9 * 60 + 30 = 570.
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        box(s, R.id.settings_birthdays_notify_sound_checkbox).setChecked(false);
        box(s, R.id.settings_birthdays_notify_vibrate_checkbox).setChecked(false);
        ((SeekBar) s.findViewById(R.id.settings_birthdays_notify_before_days_seekbar)).setProgress(3);
        box(s, R.id.settings_birthdays_notify_before_days_everyday_checkbox).setChecked(false);

        // Saving finishes the screen only when every value is accepted; compare the refused save
        // in the second test.
        shadowOf(s).clickMenuItem(R.id.action_positive);
        assertTrue(s.isFinishing());

        Cursor c = settingsRow();
        assertTrue(c.moveToFirst());
        assertEquals(1, col(c, "theme_id"));
        assertEquals(0, col(c, "show_tabs_menu"));
        assertEquals(0, col(c, "show_tabs_panel"));
        assertEquals(1, col(c, "ignore_screen_rotation"));
        // Stored inverted: unchecking the ignore-silent-mode box saves use_device_sound_profiles
        // as 1.
        assertEquals(1, col(c, "use_device_sound_profiles"));
        assertEquals(0, col(c, "alarm_icon_in_statusbar"));
        assertEquals(1, col(c, "alarm_notify_in_statusbar"));
        assertEquals(0, col(c, "alarm_shake_to_stop"));
        assertEquals(0, col(c, "alarm_flip_to_stop"));
        assertEquals(0, col(c, "alarm_long_click_to_stop"));
        assertEquals(30, col(c, "widget_transp_percent"));
        assertEquals("tts.engine", c.getString(c.getColumnIndexOrThrow("voice_tts_engine")));
        // Left unchanged by the test, so the default of 1 is what gets stored.
        assertEquals(1, col(c, "birthdays_notify_enabled"));
        assertEquals(9 * 60 + 30, col(c, "birthdays_notify_time_minutes"));
        assertEquals(0, col(c, "birthdays_notify_sound_flag"));
        assertEquals(0, col(c, "birthdays_notify_vibrate_flag"));
        assertEquals(3, col(c, "birthdays_notify_before_days"));
        assertEquals(0, col(c, "birthdays_notify_before_days_everyday"));
        // log_enabled is 0 because the log box was never checked in this test.
        assertEquals(0, col(c, "log_enabled"));
        c.close();

        // Takes the last broadcast, which should be the one the save sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SETTINGS_CHANGED, sent.getAction());
        boolean toMainReceiver = false;
        // Confirms that the action reaches a registered MainReceiver, not only that it was sent.
        for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(sent))
            toMainReceiver |= r instanceof MainReceiver;
        assertTrue(toMainReceiver);
        // Lets work posted by the receiver run before the main screen is paused and resumed.
        ShadowLooper.idleMainLooper();

        // Back on the main screen: tabs menu and panel are hidden.
        main.pause().resume();
        // The hidden tabs panel and menu show only after the resume has processed the change.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.get().tabsPanel.getVisibility());
        assertFalse(main.get().tabsMenu.isVisible());
        // A screen made from now on takes the Holo theme.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked on a newly built screen, since the theme is read when an activity is created.
        assertEquals(android.R.style.Theme_Holo, again.getThemeResId());
        // and no longer turns with the device.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, again.getRequestedOrientation());

        // Opened again, Settings shows the stored values.
        SettingsActivity s2 = openSettings(again);
        // The reopened screen takes its values from the stored row, not from the earlier activity.
        assertTrue(box(s2, R.id.settings_theme_checkbox).isChecked());
        assertFalse(box(s2, R.id.settings_show_tabs_panel_checkbox).isChecked());
        assertFalse(box(s2, R.id.settings_ignore_silent_mode_checkbox).isChecked());
        assertTrue(box(s2, R.id.settings_alarm_notify_in_statusbar_checkbox).isChecked());
        assertEquals("Transparency: 30%", ((TextView) s2.findViewById(R.id.settings_widget_transp_label)).getText().toString());
        assertEquals("tts.engine", ((EditText) s2.findViewById(R.id.settings_voice_tts_engine_edit)).getText().toString());
        // 570 minutes shows as 9:30 AM in this locale's twelve-hour format.
        assertEquals("9:30 AM", ((TextView) s2.findViewById(R.id.settings_birthdays_notify_time_textview)).getText().toString());
        assertEquals("Remind before: 3 days", ((TextView) s2.findViewById(R.id.settings_birthdays_notify_before_days_label)).getText().toString());
        assertTrue(box(s2, R.id.settings_birthdays_notify_before_days_everyday_checkbox).isEnabled());

        // Recreated (a configuration change), then saved: the time stays as it was.
        ActivityController<SettingsActivity> s3 = Robolectric.buildActivity(SettingsActivity.class, s2.getIntent()).setup();
        // After a configuration change the label must still read 9:30 AM, and saving must keep the
        // 570 minutes in the row.
        s3.recreate();
        assertEquals("9:30 AM", ((TextView) s3.get().findViewById(R.id.settings_birthdays_notify_time_textview)).getText().toString());
        shadowOf(s3.get()).clickMenuItem(R.id.action_positive);
        c = settingsRow();
        assertTrue(c.moveToFirst());
        assertEquals(9 * 60 + 30, col(c, "birthdays_notify_time_minutes"));
        c.close();
    }

    @Test
    public void cancelAndUnwritableLogSaveNothing() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity s = openSettings(main.get());
        box(s, R.id.settings_theme_checkbox).setChecked(true);
        // Cancel finishes the screen without writing. The row is still missing because each test
        // starts with a new database.
        shadowOf(s).clickMenuItem(R.id.action_negative);
        assertTrue(s.isFinishing());
        Cursor c = settingsRow();
        assertFalse(c.moveToFirst());
        c.close();

        // Logging on with no folder that can be written: the log block shakes, a toast tells why,
        // nothing is saved and the screen stays.
        s = openSettings(main.get());
        box(s, R.id.settings_log_enabled_checkbox).setChecked(true);
        // Checking the log box enables the folder row at once, before any save.
        assertTrue(s.findViewById(R.id.settings_log_folder_layout).isEnabled());
        // Broadcast count before the save, to show that a refused save sends no settings-changed
        // broadcast.
        int sentBefore = shadowOf(app).getBroadcastIntents().size();
        shadowOf(s).clickMenuItem(R.id.action_positive);
        // The screen stays open after a refused save, with every entered value still in place.
        assertFalse(s.isFinishing());
        // The shake is an animation set on the log detail layout, so a non-null animation shows
        // that it ran.
        assertNotNull(s.findViewById(R.id.settings_log_detail_layout).getAnimation());
        assertEquals("The log can't be written to this folder", ShadowToast.getTextOfLatestToast());
        assertEquals(sentBefore, shadowOf(app).getBroadcastIntents().size());
        c = settingsRow();
        // Still no row, so the other changes made before the refused save were not stored either.
        assertFalse(c.moveToFirst());
        c.close();
    }
}
