/*
 * Defines the SQLite tasks table: its column names, its state and notification constants with the
 * SQL filter and sort strings built from them, the column list behind TABLE_INFO, and per-column
 * handles. StateParam maps a stored state_id to a drawable and a color, and turns unknown ids into
 * DONE. ColumnEnum resolves each column's position and ColumnInfo from Structure.TABLE_INFO when
 * the enum is first used. TableCorrector does nothing before an upgrade.
 */
package com.gmail.sikambr.alarmius.tables;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alib.db.ColumnInfo;
import com.gmail.sikambr.alib.db.TableInfo;

public interface TasksTable
{

    String TABLE_NAME = "tasks";
    Uri TABLE_CONTENT_URI = DatabaseProvider.CONTENT_URI_TASKS;
    int TABLE_LOADER_ID = 20;

    interface Columns
    {
        String ID = "_id";
        String STATE_ID = "state_id";
        String LOCK_FLAG = "lock_flag";
        String NAME = "name";
        String NOTIFY_FLAG = "notify_flag";
        String NOTIFY_START_MILLIS = "notify_start_millis";
        String NOTIFY_NEXT_MILLIS = "notify_next_millis";
        String NOTIFY_SOUND_FLAG = "notify_sound_flag";
        String NOTIFY_VIBRATE_FLAG = "notify_vibrate_flag";
        String REPEAT_ID = "repeat_id";
        String EVERYWEEK_EXCLUDE_MASK = "everyweek_exclude_mask";
        String EVERYMONTH_INCLUDE_MASK = "everymonth_include_mask";
        String SCHEDULE_WORKDAYS = "schedule_workdays";
        String SCHEDULE_HOLIDAYS = "schedule_holidays";
        String INSERT_DATETIME = "insert_datetime";
    }

    interface Constraints extends CustomTable.Constraints, RepeatData.Constraints
    {

        /**
         * STATE_DEFAULT and STATE_DONE are both 0, so a row inserted without a state_id starts as
         * DONE. STATE_INVALID matches no StateParam and so maps to DONE.
         */
        int STATE_INVALID = -1;
        int STATE_DEFAULT = 0;
        String WHERE_LIST_TASKS = Columns.ID + ">0";
        /**
         * Evaluates to "state_id desc, notify_flag, notify_next_millis": active tasks (1) come
         * before done ones (0), then tasks with notification off come before those with it on, and
         * each group is sorted by next notification time, ascending.
         */
        String ORDER_LIST_TASKS = Columns.STATE_ID + " desc, " + Columns.NOTIFY_FLAG + ", " + Columns.NOTIFY_NEXT_MILLIS;
        int STATE_ACTIVE = 1;
        /**
         * state_id>0 matches every positive state, which among the StateParam ids is only ACTIVE.
         */
        String WHERE_ACTIVE_NOTIFY_TASKS = Columns.STATE_ID + ">0 and " + Columns.NOTIFY_FLAG + "=1";
        String ORDER_ACTIVE_NOTIFY_TASKS = Columns.STATE_ID + " desc, " + Columns.NOTIFY_FLAG + " desc," + Columns.NOTIFY_NEXT_MILLIS;
        int STATE_DONE = 0;
        int NOTIFY_FLAG_DEFAULT = 1;
        int NOTIFY_SOUND_FLAG_DEFAULT = 1;
        int NOTIFY_VIBRATE_FLAG_DEFAULT = 1;
        int NOTIFY_NEXT_MILLIS_DEFAULT = 0;

        // TEST
        int TEST_WITH_LOCK_SECONDS = 10;

        /**
         * The lookups below scan values() in declaration order, so DONE stays at index 0 and is
         * the fallback for any unknown id.
         */
        public enum StateParam {
            DONE(STATE_DONE, R.drawable.list_task_state_done, Color.TRANSPARENT),
            ACTIVE(STATE_ACTIVE, R.drawable.list_task_state_active, Color.GREEN);

            public final int stateId;
            public final int drawableId;
            private final int color;

            StateParam(int id, int drawableId, int color)
            {
                this.stateId = id;
                this.drawableId = drawableId;
                this.color = color;
            }

            public boolean isActive()
            {
                return this.stateId == STATE_ACTIVE;
            }

            /**
             * An active task with notification off shows cyan; otherwise the state's own color is
             * used, green for active and transparent for done.
             */
            public int getColor(boolean notifyFlag)
            {
                return (this.stateId == STATE_ACTIVE && !notifyFlag) ? Color.CYAN : this.color;
            }

            /**
             * An unknown id, such as -1, resolves to DONE.
             */
            public static StateParam getParam(int stateId)
            {
                for (StateParam curState : StateParam.values()) {
                    if (curState.stateId == stateId) return curState;
                }
                return StateParam.DONE;
            }

            /**
             * Returns the position in values(); an unknown id gives 0, which is DONE's position.
             */
            public static int getIndex(int stateId)
            {
                StateParam[] states = StateParam.values();
                for (int i = 0; i < states.length; i++) {
                    if (states[i].stateId == stateId) return i;
                }
                return 0;
            }

            /**
             * Returns a known id unchanged and maps any other id, such as 7, to 0.
             */
            public static int adjustStateId(int stateId)
            {
                for (StateParam curState : StateParam.values()) {
                    if (curState.stateId == stateId) return stateId;
                }
                return DONE.stateId;
            }
        }

    }

    interface Structure extends Columns, Constraints
    {

        /**
         * The DEFAULT of NOTIFY_START_MILLIS is the number Misc.currentMinuteMillis() returns when
         * Structure is initialized, fixed into the column definition as text rather than computed
         * for each insert. INSERT_DATETIME is instead filled by SQLite at each insert with the
         * local time. AUTOINCREMENT on ID stops SQLite from reusing the ids of deleted rows.
         */
        ColumnInfo[] COLUMNS = new ColumnInfo[] {
            new ColumnInfo(ID, "INTEGER", "PRIMARY KEY AUTOINCREMENT NOT NULL"),
            new ColumnInfo(STATE_ID, "INTEGER", "NOT NULL DEFAULT " + STATE_DEFAULT),
            new ColumnInfo(LOCK_FLAG, "INTEGER", "NOT NULL DEFAULT 0"),
            new ColumnInfo(NAME, "TEXT"),
            new ColumnInfo(NOTIFY_FLAG, "INTEGER", "NOT NULL DEFAULT " + NOTIFY_FLAG_DEFAULT),
            new ColumnInfo(NOTIFY_START_MILLIS, "LONG", "NOT NULL DEFAULT " + Misc.currentMinuteMillis()),
            new ColumnInfo(NOTIFY_NEXT_MILLIS, "LONG", "NOT NULL DEFAULT " + NOTIFY_NEXT_MILLIS_DEFAULT),
            new ColumnInfo(NOTIFY_SOUND_FLAG, "INTEGER", "NOT NULL DEFAULT " + NOTIFY_SOUND_FLAG_DEFAULT),
            new ColumnInfo(NOTIFY_VIBRATE_FLAG, "INTEGER", "NOT NULL DEFAULT " + NOTIFY_VIBRATE_FLAG_DEFAULT),
            new ColumnInfo(REPEAT_ID, "INTEGER", "NOT NULL DEFAULT 0"),
            new ColumnInfo(EVERYWEEK_EXCLUDE_MASK, "INTEGER", "NOT NULL DEFAULT 65"),
            new ColumnInfo(EVERYMONTH_INCLUDE_MASK, "INTEGER", "NOT NULL DEFAULT 1"),
            new ColumnInfo(SCHEDULE_WORKDAYS, "INTEGER", "NOT NULL DEFAULT 5"),
            new ColumnInfo(SCHEDULE_HOLIDAYS, "INTEGER", "NOT NULL DEFAULT 2"),
            new ColumnInfo(INSERT_DATETIME, "DATETIME", "NOT NULL DEFAULT (datetime('now', 'localtime'))")
        };

        /**
         * Descriptor handed to the database code together with the TableCorrector below, which
         * does nothing.
         */
        TableInfo TABLE_INFO = new TableInfo(TABLE_NAME, COLUMNS, new TableCorrector());

        String[] COLUMN_NAMES = TABLE_INFO.getColumnNames();

    }

// region TABLE HELPER

    class TableCorrector implements TableInfo.Corrector
    {

        /**
         * Nothing is migrated before an upgrade, whatever the version numbers are.
         */
        @Override
        public void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableInfo tableInfo) {
        }

    }

    /**
     * One constant per column except INSERT_DATETIME; each columnIndex is found by name when the
     * enum is initialized, so it follows the order of COLUMNS.
     */
    enum ColumnEnum
    {

        ID(Columns.ID),
        STATE_ID(Columns.STATE_ID),
        LOCK_FLAG(Columns.LOCK_FLAG),
        NAME(Columns.NAME),
        NOTIFY_FLAG(Columns.NOTIFY_FLAG),
        NOTIFY_START_MILLIS(Columns.NOTIFY_START_MILLIS),
        NOTIFY_NEXT_MILLIS(Columns.NOTIFY_NEXT_MILLIS),
        NOTIFY_SOUND_FLAG(Columns.NOTIFY_SOUND_FLAG),
        NOTIFY_VIBRATE_FLAG(Columns.NOTIFY_VIBRATE_FLAG),
        REPEAT_ID(Columns.REPEAT_ID),
        EVERYWEEK_EXCLUDE_MASK(Columns.EVERYWEEK_EXCLUDE_MASK),
        EVERYMONTH_INCLUDE_MASK(Columns.EVERYMONTH_INCLUDE_MASK),
        SCHEDULE_WORKDAYS(Columns.SCHEDULE_WORKDAYS),
        SCHEDULE_HOLIDAYS(Columns.SCHEDULE_HOLIDAYS);

        public final String columnName;
        public final int columnIndex;
        public final ColumnInfo columnInfo;

        /**
         * Runs once per constant on first use of the enum and initializes Structure if needed;
         * columnInfo is the entry of TABLE_INFO.getColumns() at the index found.
         */
        ColumnEnum(String columnName)
        {
            this.columnName = columnName;
            this.columnIndex = Structure.TABLE_INFO.getColumnIndexOrThrow(this.columnName);
            this.columnInfo = Structure.TABLE_INFO.getColumns()[this.columnIndex];
        }

    }

// endregion

}
