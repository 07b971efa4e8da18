/*
 * Defines the alarms table: column names, SQL column definitions, default values, and the ranges
 * of values that numeric settings are limited to. Structure.COLUMNS lists the columns in table
 * order and builds Structure.TABLE_INFO, which also holds a TableCorrector that reshapes old
 * columns when an older database version is upgraded. ColumnEnum looks up each column's index and
 * ColumnInfo in TABLE_INFO, and the corrector reads ColumnEnum, so the two depend on each other.
 * The nested parameter enums map stored state and sound-source ids to display data and fall back
 * to their first entry for unknown ids.
 */
package com.gmail.sikambr.alarmius.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alib.db.ColumnInfo;
import com.gmail.sikambr.alib.db.TableInfo;

public interface AlarmsTable {

    String TABLE_NAME = "alarms";

    Uri TABLE_CONTENT_URI = DatabaseProvider.CONTENT_URI_ALARMS;

    int TABLE_LOADER_ID = 10;

    // Carries columns of older database versions over to their current names and forms
    class TableCorrector implements TableInfo.Corrector {

        /**
         * The checks are not else-if, so an older database runs every later block too. A version
         * 22 database goes through all six blocks in order. Each call passes the current column,
         * then the older column name, and in some calls an SQL expression that supplies the value.
         */
        @Override
        public void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableInfo table) {
            if (oldVersion < 23) {
                table.addColumnBeforeUpgrade(db, ColumnEnum.SOUND_DELAY_SECONDS.columnInfo, "tone_delay_seconds");
                table.addColumnBeforeUpgrade(db, ColumnEnum.SOUND_SOURCE_ID.columnInfo, "tone_source_id");
                table.addColumnBeforeUpgrade(db, ColumnEnum.SOUND_FILE_URI.columnInfo, "tone_uri");
                table.addColumnBeforeUpgrade(db, ColumnEnum.SOUND_FOLDER.columnInfo, "tone_folder");
                table.addColumnBeforeUpgrade(db, ColumnEnum.FADE_IN_SECONDS.columnInfo, "fade_seconds");
            }
            if (oldVersion < 25) {
                table.addColumnBeforeUpgrade(db, ColumnEnum.EVERYWEEK_EXCLUDE_MASK.columnInfo, "everyday_exclude_mask");
            }
            if (oldVersion < 26) {
                table.addColumnBeforeUpgrade(db, ColumnEnum.NEXT_MILLIS.columnInfo, "alert_millis");
            }
            if (oldVersion < 28) {
                // Splits the old bit mask into two flags: bit 2 gives vibrate and bit 1 gives
                // sound. For example, alert_mask 3 sets both flags, and alert_mask 2 sets only
                // vibrate.
                table.addColumnBeforeUpgrade(db, ColumnEnum.VIBRATE_FLAG.columnInfo, "alert_mask", "(alert_mask & 2) == 2");
                table.addColumnBeforeUpgrade(db, ColumnEnum.SOUND_FLAG.columnInfo, "alert_mask", "(alert_mask & 1) == 1");
            }
            if (oldVersion < 29) {
                // A zero start date becomes the current UTC date, computed once at upgrade time.
                // Any other value is cut down to a whole day: 86400000 ms is one day, so 90000000
                // becomes 86400000.
                table.addColumnBeforeUpgrade(db, ColumnEnum.STARTDATE_MILLIS_UTC.columnInfo, "schedule_startdate_millis",
                        "case schedule_startdate_millis when 0 then " + Misc.currentDateMillis(Misc.TIMEZONE_UTC)
                        + " else schedule_startdate_millis / 86400000 * 86400000 end");
            }
            if (oldVersion < 30) {
                // Every row gets the same constant: the UTC-to-local offset at the moment of the
                // upgrade, passed as SQL text. _id is given as the source column.
                table.addColumnBeforeUpgrade(db, ColumnEnum.OFFSET_MILLIS_UTC_TO_LOCAL.columnInfo, "_id", "" + Misc.offsetMillisUtcToLocal(System.currentTimeMillis()));
            }
        }

    }

    /**
     * Each constant looks up its index by name in TABLE_INFO when the enum class is initialized.
     * columnIndex therefore follows Structure.COLUMNS order, not the enum's ordinal.
     * INSERT_DATETIME has no constant.
     */
    enum ColumnEnum {

        ID(Columns.ID),
        STATE_ID(Columns.STATE_ID),
        LOCK_FLAG(Columns.LOCK_FLAG),
        NAME(Columns.NAME),
        TIME_MINUTES(Columns.TIME_MINUTES),
        STARTDATE_MILLIS_UTC(Columns.STARTDATE_MILLIS_UTC),
        NEXT_MILLIS(Columns.NEXT_MILLIS),
        OFFSET_MILLIS_UTC_TO_LOCAL(Columns.OFFSET_MILLIS_UTC_TO_LOCAL),
        SNOOZE_MINUTES(Columns.SNOOZE_MINUTES),
        AUTOSTOP_SECONDS(Columns.AUTOSTOP_SECONDS),
        REPEAT_ID(Columns.REPEAT_ID),
        EVERYWEEK_EXCLUDE_MASK(Columns.EVERYWEEK_EXCLUDE_MASK),
        EVERYMONTH_INCLUDE_MASK(Columns.EVERYMONTH_INCLUDE_MASK),
        SCHEDULE_WORKDAYS(Columns.SCHEDULE_WORKDAYS),
        SCHEDULE_HOLIDAYS(Columns.SCHEDULE_HOLIDAYS),
        VOICE_FLAG(Columns.VOICE_FLAG),
        VOICE_TEXT(Columns.VOICE_TEXT),
        VIBRATE_FLAG(Columns.VIBRATE_FLAG),
        VIBRATE_DELAY_SECONDS(Columns.VIBRATE_DELAY_SECONDS),
        VIBRATE_PATTERN_TEXT(Columns.VIBRATE_PATTERN_TEXT),
        SOUND_FLAG(Columns.SOUND_FLAG),
        SOUND_SOURCE_ID(Columns.SOUND_SOURCE_ID),
        SOUND_FILE_URI(Columns.SOUND_FILE_URI),
        SOUND_FOLDER(Columns.SOUND_FOLDER),
        SOUND_DELAY_SECONDS(Columns.SOUND_DELAY_SECONDS),
        FADE_IN_SECONDS(Columns.FADE_IN_SECONDS),
        VOLUME_PERCENT(Columns.VOLUME_PERCENT);

        public final String columnName;
        public final int columnIndex;
        public final ColumnInfo columnInfo;

        ColumnEnum(String name) {
            columnName = name;
            columnIndex = Structure.TABLE_INFO.getColumnIndexOrThrow(name);
            columnInfo = Structure.TABLE_INFO.getColumns()[columnIndex];
        }

    }

    /**
     * The order of these names does not matter. Table order comes only from Structure.COLUMNS.
     */
    interface Columns {

        String ID = "_id";
        String STATE_ID = "state_id";
        String LOCK_FLAG = "lock_flag";
        String NAME = "name";
        String STARTDATE_MILLIS_UTC = "startdate_millis_utc";
        String OFFSET_MILLIS_UTC_TO_LOCAL = "offset_millis_utc_to_local";
        String NEXT_MILLIS = "next_millis";
        String TIME_MINUTES = "time_minutes";
        String SNOOZE_MINUTES = "snooze_minutes";
        String AUTOSTOP_SECONDS = "autostop_seconds";
        String REPEAT_ID = "repeat_id";
        String EVERYWEEK_EXCLUDE_MASK = "everyweek_exclude_mask";
        String EVERYMONTH_INCLUDE_MASK = "everymonth_include_mask";
        String SCHEDULE_WORKDAYS = "schedule_workdays";
        String SCHEDULE_HOLIDAYS = "schedule_holidays";
        String VOICE_FLAG = "voice_flag";
        String VOICE_TEXT = "voice_text";
        String VIBRATE_FLAG = "vibrate_flag";
        String VIBRATE_DELAY_SECONDS = "vibrate_delay_seconds";
        String VIBRATE_PATTERN_TEXT = "vibrate_pattern_text";
        String SOUND_FLAG = "sound_flag";
        String SOUND_SOURCE_ID = "sound_source_id";
        String SOUND_FILE_URI = "sound_file_uri";
        String SOUND_FOLDER = "sound_folder";
        String SOUND_DELAY_SECONDS = "sound_delay_seconds";
        String FADE_IN_SECONDS = "fade_in_seconds";
        String VOLUME_PERCENT = "volume_percent";

        String INSERT_DATETIME = CustomTable.Columns.INSERT_DATETIME;

    }

    /**
     * Inherits VALUE_TEMPLATE_ID, VALUE_BOOLEAN_TRUE, LOCK_FLAG_DEFAULT and the IntStepParams and
     * IntArrayParams classes from CustomTable.Constraints.
     */
    interface Constraints extends CustomTable.Constraints, RepeatData.Constraints {

        String ORDER_LIST_ALARMS = Columns.TIME_MINUTES + ", " + Columns.ID;
        String ORDER_ACTIVE_ALARMS = Columns.NEXT_MILLIS + "," + Columns.ID;

        /**
         * Becomes the SQL text _id>0, which leaves out the row whose id equals VALUE_TEMPLATE_ID.
         */
        String WHERE_LIST_ALARMS = Columns.ID + ">" + VALUE_TEMPLATE_ID;
        /**
         * Becomes state_id>0, so it matches STATE_ON (1) and STATE_SNOOZE (2) rows.
         */
        String WHERE_ACTIVE_ALARMS = Columns.STATE_ID + ">" + Constraints.STATE_OFF;

        /**
         * Not a StateParam id, so getParam maps it to OFF and adjustStateId maps it to STATE_OFF.
         */
        int STATE_INVALID = -1;

        /**
         * Links each stored state id to a list drawable and a color. The three lookups treat an
         * unknown id as OFF: for id 5, getParam gives OFF, getIndex gives 0 and adjustStateId
         * gives 0.
         */
        enum StateParam {

            OFF(Constraints.STATE_OFF, R.drawable.list_alarm_state_off, Color.TRANSPARENT),
            ON(Constraints.STATE_ON, R.drawable.list_alarm_state_on, Color.GREEN),
            SNOOZE(Constraints.STATE_SNOOZE, R.drawable.list_alarm_state_snooze, Color.YELLOW);

            public final int stateId;
            public final int drawableId;
            public final int color;

            StateParam(int stateId, int drawableId, int color) {
                this.stateId = stateId;
                this.drawableId = drawableId;
                this.color = color;
            }

            public boolean isActive() {
                return (stateId == Constraints.STATE_ON) || (stateId == Constraints.STATE_SNOOZE);
            }

            public static StateParam getParam(int stateId) {
                for (StateParam param : StateParam.values()) {
                    if (param.stateId == stateId) return param;
                }
                return OFF;
            }

            public static int getIndex(int stateId) {
                StateParam[] items = StateParam.values();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].stateId == stateId) return i;
                }
                // 0 is OFF's position in values(), so this fallback agrees with getParam.
                return 0;
            }

            public static int adjustStateId(int stateId) {
                for (StateParam param : StateParam.values()) {
                    if (param.stateId == stateId) return stateId;
                }
                return Constraints.STATE_OFF;
            }

            /**
             * A snoozed alarm shows its alert time converted from millis to minutes. Other states
             * show the set timeMinutes.
             */
            public String getMinutesText(Context context, int timeMinutes, long alertMillis, int format) {
                return Misc.getMinutesText(
                        context,
                        stateId == STATE_SNOOZE ? Misc.convertMillisToMinutes(alertMillis) : timeMinutes,
                        format
                );
            }

        }

        int TIME_MINUTES_DEFAULT = Misc.convertTimeToMinutes(12, 0);

        int STATE_OFF = 0;
        int STATE_ON = 1;
        int STATE_SNOOZE = 2;

        int STATE_DEFAULT = STATE_OFF;

        int VIBRATE_FLAG_DEFAULT = VALUE_BOOLEAN_TRUE;
        int SOUND_FLAG_DEFAULT = VALUE_BOOLEAN_TRUE;
        int VOICE_FLAG_DEFAULT = 0;

        /**
         * These ids are what the sound_source_id column stores. They are not positions in
         * SoundSourceParam.
         */
        int SOUND_SOURCE_FILE = 1;
        int SOUND_SOURCE_FOLDER = 50;

        int SOUND_SOURCE_DEFAULT = SOUND_SOURCE_FILE;

        /**
         * Maps a stored sound-source id to a name resource. Ids are 1 and 50, while list positions
         * are 0 and 1, so callers must convert with getIndexById and getIdByIndex. Any unknown id
         * resolves to FILE.
         */
        enum SoundSourceParam {

            FILE(SOUND_SOURCE_FILE, R.string.file),
            FOLDER(SOUND_SOURCE_FOLDER, R.string.folder);

            public final int id, nameResId;

            SoundSourceParam(int id, int nameResId) {
                this.id = id;
                this.nameResId = nameResId;
            }

            public static SoundSourceParam getParam(int id) {
                for (SoundSourceParam param : SoundSourceParam.values()) {
                    if (param.id == id) return param;
                }
                return FILE;
            }

            public static int getIndexById(int id) {
                SoundSourceParam[] items = SoundSourceParam.values();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].id == id) return i;
                }
                return 0;
            }

            /**
             * Clamps an out-of-range index instead of failing. Index -3 gives FILE's id 1, and
             * index 7 gives FOLDER's id 50.
             */
            public static int getIdByIndex(int index) {
                SoundSourceParam[] items = SoundSourceParam.values();
                if (index < 0) {
                    index = 0;
                } else if (index >= items.length) {
                    index = items.length - 1;
                }
                return items[index].id;
            }

            public static int adjustValue(int value) {
                for (SoundSourceParam param : SoundSourceParam.values()) {
                    if (param.id == value) return value;
                }
                return Constraints.SOUND_SOURCE_FILE;
            }

            public String getName(Context context) {
                return context.getString(nameResId);
            }

            /**
             * Names come in declaration order, so position i here matches getIdByIndex(i).
             */
            public static String[] getNames(Context context) {
                SoundSourceParam[] items = SoundSourceParam.values();
                String[] names = new String[items.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = items[i].getName(context);
                }
                return names;
            }

            /**
             * A long overload of the int version above. getItemById uses it, so an unknown id
             * yields FILE.
             */
            public static int getIndexById(long id) {
                SoundSourceParam[] items = SoundSourceParam.values();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].id == id) return i;
                }

                return 0;
            }

            public static SoundSourceParam getItemById(long id) {
                return SoundSourceParam.values()[getIndexById(id)];
            }

        }

        int AUTOSTOP_OFF = 0;
        int AUTOSTOP_DEFAULT = 15 * 60;
        /**
         * Must stay ascending, because IntArrayParams.adjustValue returns the first entry at or
         * above the given value. For example, 100 becomes 120 (2*60), and anything above 3600
         * becomes 3600. AUTOSTOP_DEFAULT, 900, is one of the entries.
         */
        IntArrayParams AUTOSTOP_PARAMS = new IntArrayParams(new int[] {
                AUTOSTOP_OFF, 3, 5, 10, 15, 20, 24, 30, 45, 60, 2*60, 3*60, 4*60, 5*60, 10*60, 15*60, 30*60, 60*60
        });

        int SNOOZE_OFF = 0;
        int SNOOZE_DEFAULT = SNOOZE_OFF;
        int SNOOZE_STEP = 5, SNOOZE_MIN = SNOOZE_OFF, SNOOZE_MAX = 1 * 60;
        /**
         * With smoothStart, the progress range is (60-0)/5 + 4 = 16. Positions 0 to 4 give values
         * 0 to 4 one by one, position 5 gives 5, position 6 gives 10, and position 16 gives 60.
         */
        IntStepParams SNOOZE_PARAMS = new IntStepParams(SNOOZE_MIN, SNOOZE_MAX, SNOOZE_STEP, true);

        int ALERT_DELAY_OFF = 0;
        int ALERT_DELAY_DEFAULT = ALERT_DELAY_OFF;
        /**
         * Ascending like AUTOSTOP_PARAMS. The largest selectable value is 300, and anything larger
         * adjusts down to it.
         */
        IntArrayParams ALERT_DELAY_PARAMS = new IntArrayParams(new int[] {
                ALERT_DELAY_OFF, 3, 5, 10, 15, 20, 30, 45, 60, 2*60, 150, 180, 240, 300
        });

        /**
         * Holds the same five 1000 values that VIBRATE_PATTERN_TEXT_DEFAULT spells out as text.
         */
        long[] VIBRATE_PATTERN_LONGS_DEFAULT = new long[] {1000, 1000, 1000, 1000, 1000};

        String VIBRATE_PATTERN_TEXT_DEFAULT = "1000 1000 1000 1000 1000";

        int FADE_IN_OFF = 0;
        int FADE_IN_DEFAULT = 30;
        int FADE_IN_STEP = 10, FADE_IN_MIN = FADE_IN_OFF, FADE_IN_MAX = 2 * 60;
        /**
         * 0 to 120 in steps of 10 gives 12 progress positions. The default of 30 sits at position
         * 3.
         */
        IntStepParams FADE_IN_PARAMS = new IntStepParams(FADE_IN_MIN, FADE_IN_MAX, FADE_IN_STEP);

        int VOLUME_OFF = 0;
        int VOLUME_DEFAULT = 100;
        int VOLUME_STEP = 10, VOLUME_MIN = VOLUME_OFF, VOLUME_MAX = 100;
        /**
         * 0 to 100 in steps of 10 gives 10 progress positions. The default of 100 is the last one.
         */
        IntStepParams VOLUME_PARAMS = new IntStepParams(VOLUME_MIN, VOLUME_MAX, VOLUME_STEP);

        int TEST_WITH_LOCK_SECONDS = 10;

    }

    /**
     * The order here sets each column's index in TABLE_INFO and so in ColumnEnum. The
     * STARTDATE_MILLIS_UTC default is today's UTC date, evaluated when this interface is
     * initialized. That fixed number goes into the SQL text.
     */
    interface Structure extends Columns, Constraints {

        ColumnInfo[] COLUMNS = {
                new ColumnInfo(ID, "INTEGER", "PRIMARY KEY AUTOINCREMENT NOT NULL"),
                new ColumnInfo(STATE_ID, "INTEGER", "NOT NULL DEFAULT " + STATE_DEFAULT),
                new ColumnInfo(LOCK_FLAG, "INTEGER", "NOT NULL DEFAULT " + LOCK_FLAG_DEFAULT),
                new ColumnInfo(NAME, "TEXT"),
                new ColumnInfo(TIME_MINUTES, "INTEGER", "NOT NULL DEFAULT " + TIME_MINUTES_DEFAULT),
                new ColumnInfo(STARTDATE_MILLIS_UTC, "LONG", "NOT NULL DEFAULT " + Misc.currentDateMillis(Misc.TIMEZONE_UTC)),
                new ColumnInfo(NEXT_MILLIS, "LONG", "NOT NULL DEFAULT 0"),
                new ColumnInfo(OFFSET_MILLIS_UTC_TO_LOCAL, "INTEGER", "NOT NULL DEFAULT 0"),
                new ColumnInfo(SNOOZE_MINUTES, "INTEGER", "NOT NULL DEFAULT " + SNOOZE_DEFAULT),
                new ColumnInfo(AUTOSTOP_SECONDS, "INTEGER", "NOT NULL DEFAULT " + AUTOSTOP_DEFAULT),
                new ColumnInfo(REPEAT_ID, "INTEGER", "NOT NULL DEFAULT 0"),
                new ColumnInfo(EVERYWEEK_EXCLUDE_MASK, "INTEGER", "NOT NULL DEFAULT 65"),
                new ColumnInfo(EVERYMONTH_INCLUDE_MASK, "INTEGER", "NOT NULL DEFAULT 1"),
                new ColumnInfo(SCHEDULE_WORKDAYS, "INTEGER", "NOT NULL DEFAULT 5"),
                new ColumnInfo(SCHEDULE_HOLIDAYS, "INTEGER", "NOT NULL DEFAULT 2"),
                new ColumnInfo(VOICE_FLAG, "INTEGER", "NOT NULL DEFAULT " + VOICE_FLAG_DEFAULT),
                new ColumnInfo(VOICE_TEXT, "TEXT"),
                new ColumnInfo(VIBRATE_FLAG, "INTEGER", "NOT NULL DEFAULT " + VIBRATE_FLAG_DEFAULT),
                new ColumnInfo(VIBRATE_DELAY_SECONDS, "INTEGER", "NOT NULL DEFAULT 0"),
                new ColumnInfo(VIBRATE_PATTERN_TEXT, "TEXT"),
                new ColumnInfo(SOUND_FLAG, "INTEGER", "NOT NULL DEFAULT " + SOUND_FLAG_DEFAULT),
                new ColumnInfo(SOUND_SOURCE_ID, "INTEGER", "NOT NULL DEFAULT " + SOUND_SOURCE_DEFAULT),
                new ColumnInfo(SOUND_FILE_URI, "TEXT"),
                new ColumnInfo(SOUND_FOLDER, "TEXT"),
                new ColumnInfo(SOUND_DELAY_SECONDS, "INTEGER", "NOT NULL DEFAULT 0"),
                new ColumnInfo(FADE_IN_SECONDS, "INTEGER", "NOT NULL DEFAULT " + FADE_IN_DEFAULT),
                new ColumnInfo(VOLUME_PERCENT, "BYTE", "NOT NULL DEFAULT " + VOLUME_DEFAULT),
                new ColumnInfo(INSERT_DATETIME, "DATETIME", "NOT NULL DEFAULT (datetime('now', 'localtime'))")
        };

        /**
         * The corrector passed here runs during upgrades. It reads ColumnEnum, whose constructor
         * reads this field.
         */
        TableInfo TABLE_INFO = new TableInfo(TABLE_NAME, Structure.COLUMNS, new AlarmsTable.TableCorrector());

        String[] COLUMN_NAMES = TABLE_INFO.getColumnNames();

    }

}
