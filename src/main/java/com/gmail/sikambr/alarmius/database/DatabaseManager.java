/*
 * Builds the database file name from the `database` shared preferences and wraps a
 * `SQLiteOpenHelper` opened with that name. The name is the bare file name, or a path inside the
 * custom folder when that option is on and a folder is set. The helper creates and upgrades tables
 * by iterating `Tables.TABLE_INFO_LIST`. In demo and debug setups it also seeds sample alarms, and
 * after every open it refreshes `SettingsValues`. `checkDatabase` uses a throwaway helper to prove
 * a location can be opened for writing before it is saved.
 */
package com.gmail.sikambr.alarmius.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.db.TableInfo;

import java.io.File;

public class DatabaseManager {

    /**
     * Bound to the name read at construction; later preference changes do not affect this
     * instance.
     */
    final DatabaseHelper helper;

    public static final int DATABASE_VERSION = 32;
    public static final String DATABASE_NAME = "alarmius.db";
    /**
     * Prefilled by the settings screen in debug builds when no folder is stored.
     */
    public static final String DEFAULT_DEBUG_FOLDER = "/mnt/extSdCard/Briefcase/Alarmius";

    public static final String CONFIG_KEY_CUSTOM_ENABLED = "custom_enabled";
    public static final String CONFIG_KEY_CUSTOM_FOLDER = "custom_folder";
    public static final String CONFIG_KEY_CURRENT_FOLDER = "current_folder";

    private static final String CONFIG_PREFS_NAME = "database";
    private static final int CONFIG_PREFS_MODE = Context.MODE_PRIVATE;

    public DatabaseManager(Context context) {
        this.helper = new DatabaseHelper(context, readDatabaseName(context));
    }

    public void close() {
        this.helper.close();
    }

    public static SharedPreferences getConfig(Context context) {
        return context.getSharedPreferences(CONFIG_PREFS_NAME, CONFIG_PREFS_MODE);
    }

    public static String readDatabaseName(Context context) {
        SharedPreferences prefs = getConfig(context);
        return getDatabaseName(
                context,
                prefs.getBoolean(CONFIG_KEY_CUSTOM_ENABLED, false),
                prefs.getString(CONFIG_KEY_CUSTOM_FOLDER, null)
        );
    }

    /**
     * Example: enabled with folder `/a/b` gives `/a/b/alarmius.db`; enabled with an empty or null
     * folder, or disabled, gives `alarmius.db`. The platform resolves that bare name inside the
     * app's database directory.
     */
    public static String getDatabaseName(Context context, boolean customEnabled, String customFolder) {
        String result = DATABASE_NAME;
        if (customEnabled && !TextUtils.isEmpty(customFolder))
            result = new File(customFolder, result).getPath();
        return result;
    }

    /**
     * Synchronized on the class so two checks do not overlap. Opening for writing creates the file
     * and runs `onCreate` or `onUpgrade` as needed. Any exception shows an error with the path and
     * yields false, and the temporary helper is always closed.
     */
    public static synchronized boolean checkDatabase(Activity activity, boolean customEnabled, String customFolder) {
        String databaseName = getDatabaseName(activity, customEnabled, customFolder);
        DatabaseHelper helper = null;
        boolean result = false;
        try {
            try {
                helper = new DatabaseHelper(activity, databaseName);
                helper.getWritableDatabase();
                result = true;
            } catch (Exception ignore) {
                String message = activity.getString(R.string.database_cannot_open_or_create);
                message += "\n" + databaseName;
                UserLog.showError(activity, message);
            }
        } finally {
            if (helper != null) helper.close();
        }
        return result;
    }

    /**
     * The helper opens the database lazily on the first of these calls.
     */
    public SQLiteDatabase getWritable() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadable() {
        return helper.getReadableDatabase();
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context localContext;

        public DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
            this.localContext = context;
        }

        /**
         * True when the `alarms` table has no rows.
         */
        private boolean isDatabaseEmpty(SQLiteDatabase db) {
            String query = String.format(
                    "select %s from %s",
                    "_id",
                    "alarms");
            Cursor cursor = db.rawQuery(query, null);
            boolean empty = !cursor.moveToFirst();
            cursor.close();
            return empty;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (TableInfo tableInfo : Tables.TABLE_INFO_LIST) {
                tableInfo.createTable(db);
            }
            if (Setup.isDemo()) {
                // Demo rows are added only to an empty `alarms` table, at 600, 720 and 1080
                // minutes.
                if (isDatabaseEmpty(db)) {
                    int count = 3;
                    int[] resNames = new int[]{
                            R.string.demo_alarm_1,
                            R.string.demo_alarm_2,
                            0,
                    };
                    int[] minutes = new int[]{600, 720, 1080};
                    int[] soundSources = new int[]{50, 50, 1};
                    ContentValues cv = new ContentValues();
                    for (int j = 0; j < count; j++) {
                        // Each row starts empty, so a value put for one alarm is not carried over.
                        cv.clear();
                        // Only the first two alarms, j = 0 and 1, are switched on and given
                        // `repeat_id`.
                        cv.put("state_id", j <= 1);
                        // A zero resource id marks the third alarm, which is stored with a null
                        // name.
                        cv.put("name", resNames[j] != 0 ? localContext.getString(resNames[j]) : null);
                        cv.put("time_minutes", minutes[j]);
                        cv.put("next_millis", Misc.convertMinutesToMillis(minutes[j]));
                        cv.put("snooze_minutes", 5);
                        if (j <= 1) {
                            cv.put("repeat_id", 100);
                        }
                        cv.put("sound_source_id", soundSources[j]);
                        cv.put("sound_file_uri", "file:///mnt/extSdCard/Sounds/Lambada.mp3");
                        cv.put("sound_folder", "/mnt/extSdCard/Sounds");
                        db.insertOrThrow("alarms", null, cv);
                    }
                }
            } else if (Setup.isDebug()) {
                // Debug seeding adds three alarms when `alarms` is empty, then a settings row with
                // `_id` 1 if it is missing.
                String[] names = new String[]{"Вставай на работу", "Тренажерка", "Test odnako!"};
                int[] minutes = new int[]{600, 720, 1080};
                int[] soundSources = new int[]{50, 50, 1};
                String query = String.format(
                        "select %s from %s",
                        "_id",
                        "alarms");
                Cursor cursor = db.rawQuery(query, null);
                if (!cursor.moveToFirst()) {
                    ContentValues cv = new ContentValues();

                    for (int i = 1; i <= 1; i++) {
                        for (int j = 0; j < names.length; j++) {
                            if (Setup.isDemo()) cv.put("state_id", j <= 1);
                            String name = names[j];
                            if (Setup.isDemo())
                                switch (j) {
                                    case 0:
                                        name = localContext.getString(R.string.demo_alarm_1);
                                        break;
                                    case 1:
                                        name = localContext.getString(R.string.demo_alarm_2);
                                        break;
                                    default:
                                        name = null;
                                        break;
                                }
                            cv.put("name", name);
                            cv.put("time_minutes", minutes[j]);
                            cv.put("next_millis", Misc.convertMinutesToMillis(minutes[j]));
                            if (Setup.isDemo()) {
                                cv.put("snooze_minutes", 5);
                                if (j <= 1) {
                                    cv.put("repeat_id", 100);
                                }
                            } else {
                                cv.put("vibrate_flag", 0);
                            }
                            cv.put("sound_source_id", soundSources[j]);
                            if (Setup.isDemo()) {
                                cv.put("sound_file_uri", "file:///mnt/extSdCard/Sounds/Lambada.mp3");
                                cv.put("sound_folder", "/mnt/extSdCard/Sounds");
                            } else {
                                cv.put("sound_file_uri", "file:///mnt/extSdCard/Ringtones/Гимны/Гимн СССР.mp3");
                                cv.put("sound_folder", "/mnt/extSdCard/Ringtones/Гимны");
                            }
                            db.insertOrThrow("alarms", null, cv);
                        }
                    }
                }
                cursor.close();

                Cursor c = db.rawQuery(
                        String.format(
                                "select %s from %s where %s",
                                "_id",
                                "settings",
                                "_id=1"), null
                );
                // The settings row with `_id` 1 is inserted only when absent, so an existing row
                // is kept.
                if (!c.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("_id", 1);
                    cv.put("birthdays_notify_enabled", 1);
                    cv.put("birthdays_notify_vibrate_flag", 0);
                    cv.put("log_enabled", 1);
                    cv.put("log_folder", "/mnt/extSdCard/Briefcase/Alarmius");
                    db.insertOrThrow("settings", null, cv);
                }
                c.close();

                db.execSQL("ALTER TABLE Alarms ADD COLUMN delme TEXT");
                // Runs every table's `upgradeTable` with old and new version both equal to
                // `DATABASE_VERSION`.
                onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (TableInfo tableInfo : Tables.TABLE_INFO_LIST) {
                tableInfo.upgradeTable(db, oldVersion, newVersion);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            SettingsValues.update(db);
            if (UserLog.isEnabled()) {
                String name = getDatabaseName();
                if (this.localContext != null) name = this.localContext.getDatabasePath(name).getPath();
                UserLog.log(getClass(), "onOpen", name);
            }
        }
    }
}
