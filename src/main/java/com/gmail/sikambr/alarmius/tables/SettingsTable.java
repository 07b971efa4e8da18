/*
 * Describes the single-row SQLite settings table: its column names, default values and value
 * ranges, the column list from which TableInfo builds the schema, and an upgrade hook. Constraints
 * supplies the defaults that are concatenated into the SQL constraint strings of
 * Structure.COLUMNS, and those strings become TABLE_INFO and COLUMN_NAMES. ColumnEnum resolves
 * each listed column's position and ColumnInfo from TABLE_INFO when the enum is first initialized.
 * TableCorrector uses those ColumnInfo entries when the database being upgraded has a version
 * older than 21.
 */
package com.gmail.sikambr.alarmius.tables;

import android.database.sqlite.SQLiteDatabase;

import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alib.db.ColumnInfo;
import com.gmail.sikambr.alib.db.TableInfo;

public interface SettingsTable
{

    String TABLE_NAME = "settings";

    /**
     * SQL column names, used both to build COLUMNS and by ColumnEnum to find each column's
     * position in TABLE_INFO.
     */
    interface Columns
    {
        String ID = "_id";
        String THEME_ID = "theme_id";
        String SHOW_TABS_MENU = "show_tabs_menu";
        String SHOW_TABS_PANEL = "show_tabs_panel";
        String IGNORE_SCREEN_ROTATION = "ignore_screen_rotation";
        String USE_DEVICE_SOUND_PROFILES = "use_device_sound_profiles";
        String ALARM_ICON_IN_STATUSBAR = "alarm_icon_in_statusbar";
        String ALARM_NOTIFY_IN_STATUSBAR = "alarm_notify_in_statusbar";
        String ALARM_SHAKE_TO_STOP = "alarm_shake_to_stop";
        String ALARM_FLIP_TO_STOP = "alarm_flip_to_stop";
        String ALARM_LONG_CLICK_TO_STOP = "alarm_long_click_to_stop";
        String WIDGET_TRANSP_PERCENT = "widget_transp_percent";
        String VOICE_TTS_ENGINE = "voice_tts_engine";
        String BIRTHDAYS_NOTIFY_ENABLED = "birthdays_notify_enabled";
        String BIRTHDAYS_NOTIFY_TIME_MINUTES = "birthdays_notify_time_minutes";
        /**
         * The constant name drops the _flag suffix that the stored column name carries, so code
         * must use the constant rather than a string built from its name.
         */
        String BIRTHDAYS_NOTIFY_SOUND = "birthdays_notify_sound_flag";
        String BIRTHDAYS_NOTIFY_VIBRATE = "birthdays_notify_vibrate_flag";
        String BIRTHDAYS_NOTIFY_BEFORE_DAYS = "birthdays_notify_before_days";
        String BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY = "birthdays_notify_before_days_everyday";
        String LOG_ENABLED = "log_enabled";
        String LOG_FOLDER = "log_folder";
        String LOG_FILENAME = "log_filename";
        String INSERT_DATETIME = "insert_datetime";
    }

    interface  Constraints extends CustomTable.Constraints
    {

        /**
         * The only row id the table accepts, because the CHECK in the ID column rejects any other
         * value, so at most one row can exist; VALID_WHERE evaluates to "_id=1" and selects that
         * row.
         */
        int VALID_ID = 1;
        String VALID_WHERE = Columns.ID + '=' + VALID_ID;

        /**
         * Each default below is concatenated into a NOT NULL DEFAULT clause of COLUMNS, so a row
         * inserted without explicit values gets exactly these numbers.
         */
        int THEME_ID_DEFAULT = 0;
        int SHOW_TABS_MENU_DEFAULT = 1;
        int SHOW_TABS_PANEL_DEFAULT = 1;
        int IGNORE_SCREEN_ROTATION_DEFAULT = 0;
        int USE_DEVICE_SOUND_PROFILES_DEFAULT = 0;
        int ALARM_ICON_IN_STATUSBAR_DEFAULT = 1;
        int ALARM_NOTIFY_IN_STATUSBAR_DEFAULT = 0;
        int ALARM_SHAKE_TO_STOP_DEFAULT = 1;
        int ALARM_FLIP_TO_STOP_DEFAULT = 1;
        int ALARM_LONG_CLICK_TO_STOP_DEFAULT = 1;
        /**
         * Widget transparency percent: default 50 inside the range 0..100, with the step of 10
         * passed on to WIDGET_TRANSP_PARAMS.
         */
        int WIDGET_TRANSP_DEFAULT = 50;
        int WIDGET_TRANSP_MIN = 0;
        int WIDGET_TRANSP_MAX = 100;
        int WIDGET_TRANSP_STEP = 10;
        int BIRTHDAYS_NOTIFY_TIME_MINUTES_DEFAULT = 660;
        int BIRTHDAYS_NOTIFY_ENABLED_DEFAULT = 1;
        int BIRTHDAYS_NOTIFY_SOUND_DEFAULT = 1;
        int BIRTHDAYS_NOTIFY_VIBRATE_DEFAULT = 1;
        int BIRTHDAYS_NOTIFY_BEFORE_DAYS_MIN = 0;
        /**
         * The upper bound depends on the build: 7 when Setup.isDebug() is false and 20 when it is
         * true. As an interface constant it is fixed once, when Constraints is initialized.
         */
        int BIRTHDAYS_NOTIFY_BEFORE_DAYS_MAX = !Setup.isDebug() ? 7 : 20;
        int BIRTHDAYS_NOTIFY_BEFORE_DAYS_DEFAULT = 0;
        int BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY_DEFAULT = 1;
        int LOG_ENABLED_DEFAULT = 0;
        /**
         * The LOG_FILENAME column has no DEFAULT clause, so the schema never writes this value and
         * a row without a file name holds NULL.
         */
        String LOG_FILENAME_DEFAULT = "alarmius.log";

        /**
         * Bundles min 0, max 100 and step 10 for the widget transparency value.
         */
        IntStepParams WIDGET_TRANSP_PARAMS = new IntStepParams(
            WIDGET_TRANSP_MIN, WIDGET_TRANSP_MAX, WIDGET_TRANSP_STEP
        );

        /**
         * Built with the two-argument constructor, so only the range (0..7, or 0..20 in debug) is
         * passed and no explicit step.
         */
        IntStepParams BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS = new IntStepParams(
            BIRTHDAYS_NOTIFY_BEFORE_DAYS_MIN, BIRTHDAYS_NOTIFY_BEFORE_DAYS_MAX
        );

    }

    /**
     * Extends Columns and Constraints so that the column array can use bare names such as ID and
     * VALID_ID.
     */
    interface Structure extends Columns, Constraints
    {

        /**
         * ID uses VALID_ID in both its CHECK and its DEFAULT, so an insert that omits _id gets 1
         * and no second row can exist. VOICE_TTS_ENGINE, LOG_FOLDER and LOG_FILENAME are given no
         * constraint string. INSERT_DATETIME is filled by SQLite at each insert with the local
         * date and time. ColumnEnum uses positions in this array, so reordering entries changes
         * its indices.
         */
        ColumnInfo[] COLUMNS = new ColumnInfo[] {
            new ColumnInfo(ID, "INTEGER", "PRIMARY KEY NOT NULL CHECK(" + ID + '=' + VALID_ID + ") DEFAULT " + VALID_ID),
            new ColumnInfo(THEME_ID, "INTEGER", "NOT NULL DEFAULT " + THEME_ID_DEFAULT),
            new ColumnInfo(SHOW_TABS_MENU, "INTEGER", "NOT NULL DEFAULT " + SHOW_TABS_MENU_DEFAULT),
            new ColumnInfo(SHOW_TABS_PANEL, "INTEGER", "NOT NULL DEFAULT " + SHOW_TABS_PANEL_DEFAULT),
            new ColumnInfo(IGNORE_SCREEN_ROTATION, "INTEGER", "NOT NULL DEFAULT " + IGNORE_SCREEN_ROTATION_DEFAULT),
            new ColumnInfo(USE_DEVICE_SOUND_PROFILES, "INTEGER", "NOT NULL DEFAULT " + USE_DEVICE_SOUND_PROFILES_DEFAULT),
            new ColumnInfo(ALARM_ICON_IN_STATUSBAR, "INTEGER", "NOT NULL DEFAULT " + ALARM_ICON_IN_STATUSBAR_DEFAULT),
            new ColumnInfo(ALARM_NOTIFY_IN_STATUSBAR, "INTEGER", "NOT NULL DEFAULT " + ALARM_NOTIFY_IN_STATUSBAR_DEFAULT),
            new ColumnInfo(ALARM_SHAKE_TO_STOP, "INTEGER", "NOT NULL DEFAULT " + ALARM_SHAKE_TO_STOP_DEFAULT),
            new ColumnInfo(ALARM_FLIP_TO_STOP, "INTEGER", "NOT NULL DEFAULT " + ALARM_FLIP_TO_STOP_DEFAULT),
            new ColumnInfo(ALARM_LONG_CLICK_TO_STOP, "INTEGER", "NOT NULL DEFAULT " + ALARM_LONG_CLICK_TO_STOP_DEFAULT),
            new ColumnInfo(WIDGET_TRANSP_PERCENT, "BYTE", "NOT NULL DEFAULT " + WIDGET_TRANSP_DEFAULT),
            new ColumnInfo(VOICE_TTS_ENGINE, "TEXT"),
            new ColumnInfo(BIRTHDAYS_NOTIFY_ENABLED, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_ENABLED_DEFAULT),
            new ColumnInfo(BIRTHDAYS_NOTIFY_TIME_MINUTES, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_TIME_MINUTES_DEFAULT),
            new ColumnInfo(BIRTHDAYS_NOTIFY_SOUND, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_SOUND_DEFAULT),
            new ColumnInfo(BIRTHDAYS_NOTIFY_VIBRATE, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_VIBRATE_DEFAULT),
            new ColumnInfo(BIRTHDAYS_NOTIFY_BEFORE_DAYS, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_BEFORE_DAYS_DEFAULT),
            new ColumnInfo(BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY, "INTEGER", "NOT NULL DEFAULT " + BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY_DEFAULT),
            new ColumnInfo(LOG_ENABLED, "INTEGER", "NOT NULL DEFAULT " + LOG_ENABLED_DEFAULT),
            new ColumnInfo(LOG_FOLDER, "TEXT"),
            new ColumnInfo(LOG_FILENAME, "TEXT"),
            new ColumnInfo(INSERT_DATETIME, "DATETIME", "NOT NULL DEFAULT (datetime('now', 'localtime'))")
        };

        /**
         * The TableCorrector instance passed here is the one that runs the pre-upgrade column
         * handling below.
         */
        TableInfo TABLE_INFO = new TableInfo(TABLE_NAME, COLUMNS, new TableCorrector());

        /**
         * Computed once from TABLE_INFO when Structure is initialized.
         */
        String[] COLUMN_NAMES = TABLE_INFO.getColumnNames();

    }

// region TABLE HELPER

    class TableCorrector implements TableInfo.Corrector
    {

        /**
         * Called with the database's old and new versions. For example, an upgrade from 20 takes
         * the branch, while an upgrade from 21 or later does nothing. Because the ColumnInfo
         * values come from ColumnEnum, the first call initializes that enum and, through it,
         * Structure.TABLE_INFO, if that has not already happened.
         */
        @Override
        public void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableInfo tableInfo)
        {
            // columns that had older names before version 21
            if (oldVersion < 21) {
                // Each call pairs a current column definition with the name that column had
                // earlier; the flip column's earlier name was turn_to_stop.
                tableInfo.addColumnBeforeUpgrade(db, ColumnEnum.ICON_IN_STATUSBAR.columnInfo, "icon_in_statusbar");
                tableInfo.addColumnBeforeUpgrade(db, ColumnEnum.NOTIFY_IN_STATUSBAR.columnInfo, "notify_in_statusbar");
                tableInfo.addColumnBeforeUpgrade(db, ColumnEnum.SHAKE_TO_STOP.columnInfo, "shake_to_stop");
                tableInfo.addColumnBeforeUpgrade(db, ColumnEnum.FLIP_TO_STOP.columnInfo, "turn_to_stop");
            }
        }

    }

    /**
     * One constant per settings column except INSERT_DATETIME, each carrying the column's name,
     * its position and its ColumnInfo.
     */
    enum ColumnEnum
    {

        ID(Columns.ID),
        THEME_ID(Columns.THEME_ID),
        SHOW_TABS_MENU(Columns.SHOW_TABS_MENU),
        SHOW_TABS_PANEL(Columns.SHOW_TABS_PANEL),
        IGNORE_SCREEN_ROTATION(Columns.IGNORE_SCREEN_ROTATION),
        USE_DEVICE_SOUND_PROFILES(Columns.USE_DEVICE_SOUND_PROFILES),
        /**
         * From here through LONG_CLICK_TO_STOP the constant names drop the ALARM_ prefix that
         * their Columns entries and stored names carry.
         */
        ICON_IN_STATUSBAR(Columns.ALARM_ICON_IN_STATUSBAR),
        NOTIFY_IN_STATUSBAR(Columns.ALARM_NOTIFY_IN_STATUSBAR),
        SHAKE_TO_STOP(Columns.ALARM_SHAKE_TO_STOP),
        FLIP_TO_STOP(Columns.ALARM_FLIP_TO_STOP),
        LONG_CLICK_TO_STOP(Columns.ALARM_LONG_CLICK_TO_STOP),
        WIDGET_TRANSP_PERCENT(Columns.WIDGET_TRANSP_PERCENT),
        VOICE_TTS_ENGINE(Columns.VOICE_TTS_ENGINE),
        BIRTHDAYS_NOTIFY_ENABLED(Columns.BIRTHDAYS_NOTIFY_ENABLED),
        BIRTHDAYS_NOTIFY_TIME_MINUTES(Columns.BIRTHDAYS_NOTIFY_TIME_MINUTES),
        BIRTHDAYS_NOTIFY_SOUND(Columns.BIRTHDAYS_NOTIFY_SOUND),
        BIRTHDAYS_NOTIFY_VIBRATE(Columns.BIRTHDAYS_NOTIFY_VIBRATE),
        BIRTHDAYS_NOTIFY_BEFORE_DAYS(Columns.BIRTHDAYS_NOTIFY_BEFORE_DAYS),
        BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY(Columns.BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY),
        LOG_ENABLED(Columns.LOG_ENABLED),
        LOG_FOLDER(Columns.LOG_FOLDER),
        LOG_FILENAME(Columns.LOG_FILENAME);

        public final String columnName;
        public final int columnIndex;
        public final ColumnInfo columnInfo;

        /**
         * Runs once per constant when the enum class is first initialized, and reads
         * Structure.TABLE_INFO, which initializes Structure first if needed. columnInfo is the
         * entry of getColumns() at the looked-up index, so both fields describe the same column.
         */
        ColumnEnum(String columnName)
        {
            this.columnName = columnName;
            columnIndex = Structure.TABLE_INFO.getColumnIndexOrThrow(this.columnName);
            columnInfo = Structure.TABLE_INFO.getColumns()[columnIndex];
        }

    }

// endregion

}
