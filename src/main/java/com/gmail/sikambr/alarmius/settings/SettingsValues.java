/*
 * Keeps one shared, lazily loaded copy of the settings row with _id 1. getValues reads that row
 * through the content resolver and caches it. invalid() marks the cache stale so the next
 * getValues call queries again. update() refreshes the same instance straight from an open
 * SQLiteDatabase. updateFromCursor first resets fields to defaults, then overwrites them from the
 * row.
 */
package com.gmail.sikambr.alarmius.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextThemeWrapper;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;

public class SettingsValues implements Tables.Settings {

    /**
     * The order of these names must match the i++ reads in updateFromCursor. For example, the
     * fifth name (log_enabled) is read as column index 4.
     */
    private static String[] COLUMNS = new String[] {
            "theme_id",
            "show_tabs_menu", "show_tabs_panel", "ignore_screen_rotation",
            "log_enabled", "log_folder", "log_filename"
    };

    private static final SettingsValues values = new SettingsValues();

    /**
     * Only updateFromCursor sets this true, and only invalid() or the start of updateFromCursor
     * clears it.
     */
    private boolean inited = false;

    public static void invalid() {
        values.inited = false;
    }

    public int themeId;
    public boolean showTabsMenu;
    public boolean showTabsPanel;
    public boolean ignoreScreenRotation;
    public boolean logEnabled;
    public String logFolder, logFilename;

    /**
     * Skips the inited check and never queries. The fields may therefore still hold defaults or
     * stale values.
     */
    public static SettingsValues getDirtyValues() {
        return values;
    }

    public static void updateTheme(ContextThemeWrapper context) {
        SettingsValues settings = getValues(context);
        // Only themeId 1 changes the theme. Any other id leaves the context's current theme
        // untouched.
        switch (settings.themeId) {
            case 1:
                context.setTheme(android.R.style.Theme_Holo);
                break;
        }
    }

    public static SettingsValues getValues(Context context) {
        if (values.inited) return values;

        ContentResolver cr = context.getContentResolver();
        if (values.inited) return values;

        // With a null resolver nothing is loaded and inited stays false, so the next call tries
        // again.
        if (cr != null) {
            values.updateFromCursor(
                    cr.query(
                            DatabaseProvider.CONTENT_URI_SETTINGS,
                            COLUMNS,
                            "_id=1",
                            null,
                            null));
        }

        return values;
    }

    public static void update(SQLiteDatabase database) {
        values.updateFromCursor(database.query(
                "settings",
                COLUMNS,
                "_id=1",
                null,
                null, null,
                null));
    }

    /**
     * logFolder and logFilename are not reset before the read. With a null or empty cursor they
     * keep whatever they held before.
     */
    private synchronized void updateFromCursor(Cursor cursor) {
        inited = false;
        themeId = SettingsTable.Constraints.THEME_ID_DEFAULT;
        showTabsMenu = Misc.intToBool(SettingsTable.Constraints.SHOW_TABS_MENU_DEFAULT);
        showTabsPanel = Misc.intToBool(SettingsTable.Constraints.SHOW_TABS_PANEL_DEFAULT);
        ignoreScreenRotation = Misc.intToBool(SettingsTable.Constraints.IGNORE_SCREEN_ROTATION_DEFAULT);
        logEnabled = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                themeId = cursor.getInt(i++);
                showTabsMenu = Misc.intToBool(cursor.getInt(i++));
                showTabsPanel = Misc.intToBool(cursor.getInt(i++));
                ignoreScreenRotation = Misc.intToBool(cursor.getInt(i++));
                logEnabled = Misc.intToBool(cursor.getInt(i++));
                logFolder = Misc.adjustString(cursor.getString(i++));
                logFilename = Misc.adjustString(cursor.getString(i++));
                if (logFilename == null) logFilename = "alarmius.log";
                // Logging stays on only if UserLog.check accepts the folder and file.
                if (logEnabled && !UserLog.check(logFolder, logFilename)) logEnabled = false;
            }
            cursor.close();
        }
        // Set even when the cursor was null or had no row. In that case the defaults stay cached
        // until invalid() is called.
        inited = true;
    }

}
