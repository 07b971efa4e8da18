/*
 * Holds one task record in memory: it is loaded from a cursor or a Parcel, written to a Parcel,
 * and saved through the content resolver. Each public setter sets a bit in the inherited
 * changeFields mask, indexed by column ordinal. readFromCursor clears the mask after loading, so a
 * loaded task saves nothing until a setter runs. getContentValues writes only the marked columns
 * plus the repeat settings. For an active task with notification on, it also recomputes the next
 * notification time. saveEx chooses between insert and update, then always calls
 * TaskReceiver.updateAll, and may show a toast with the time left.
 */
package com.gmail.sikambr.alarmius.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alarmius.tables.TasksTable;
import com.gmail.sikambr.alib.QuickToast;

public class TaskInfo extends CustomInfo implements Tables.Tasks {
    private final static int STRING_ID = R.string.task;
    private static final Uri CONTENT_URI = DatabaseProvider.CONTENT_URI_TASKS;
    /**
     * saveEx writes through this URI instead of CONTENT_URI when it is called with isQuiet set.
     */
    private static final Uri SILENT_URI = DatabaseProvider.CONTENT_URI_CUSTOM_TASKS;
    private int stateId;
    private boolean lockFlag;
    private String name;
    private boolean notifyFlag;
    private long notifyStartMillis;
    /**
     * Has no change bit and a private setter; it is set from the cursor or recomputed inside
     * getContentValues, never sent from user edits.
     */
    private long notifyNextMillis;
    private boolean notifySoundFlag;
    private boolean notifyVibrateFlag;
    /**
     * Repeat settings, read, parcelled and saved together with the task fields through their own
     * RepeatData methods.
     */
    private final RepeatData repeatData = new RepeatData();

    public TaskInfo() {
    }

    public TaskInfo(Cursor cursor) {
        readFromCursor(cursor);
    }

    public TaskInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        // Columns are matched by name, so the projection order of the cursor does not matter;
        // names not listed here are offered to repeatData.
        for (int i = 0; i < cursor.getColumnCount() - 1; i ++) {
            String columnName = cursor.getColumnName(i);
            if (columnName.equals("_id"))
                setId(cursor.getLong(i));
            else if (columnName.equals("state_id"))
                setStateId(cursor.getInt(i));
            else if (columnName.equals("lock_flag"))
                setLockFlag(Misc.intToBool(cursor.getInt(i)));
            else if (columnName.equals("name"))
                setName(cursor.getString(i));
            else if (columnName.equals("notify_flag"))
                setNotifyFlag(Misc.intToBool(cursor.getInt(i)));
            else if (columnName.equals("notify_start_millis"))
                setNotifyStartMillis(cursor.getLong(i));
            else if (columnName.equals("notify_next_millis"))
                setNotifyNextMillis(cursor.getLong(i));
            else if (columnName.equals("notify_sound_flag"))
                setNotifySoundFlag(Misc.intToBool(cursor.getInt(i)));
            else if (columnName.equals("notify_vibrate_flag"))
                setNotifyVibrateFlag(Misc.intToBool(cursor.getInt(i)));
            else if (repeatData.readFromCursor(cursor, columnName, i)) {} // здесь - ничего. Надо.
        }
        changeFields = 0;    // чтоб сбросить все записанные поля
    }

    @Override
    public void readFromParcel(Parcel in) {
        // The read order must match writeToParcel exactly: super fields first, then these fields,
        // then repeatData. Booleans travel as ints.
        super.readFromParcel(in);
        stateId = in.readInt();
        lockFlag = Misc.intToBool(in.readInt());
        name = in.readString();
        notifyFlag = Misc.intToBool(in.readInt());
        notifyStartMillis = in.readLong();
        notifyNextMillis = in.readLong();
        notifySoundFlag = Misc.intToBool(in.readInt());
        notifyVibrateFlag = Misc.intToBool(in.readInt());

        repeatData.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirror of readFromParcel; any field added here must be read back at the same position.
        super.writeToParcel(dest, flags);
        dest.writeInt(stateId);
        dest.writeInt(Misc.boolToInt(lockFlag));
        dest.writeString(name);
        dest.writeInt(Misc.boolToInt(notifyFlag));
        dest.writeLong(notifyStartMillis);
        dest.writeLong(notifyNextMillis);
        dest.writeInt(Misc.boolToInt(notifySoundFlag));
        dest.writeInt(Misc.boolToInt(notifyVibrateFlag));
        repeatData.writeToParcel(dest, flags);
    }

    @Override
    public void setDefaultValues(Context context) {
        // The template is read first. State and start time are always reset afterward, while the
        // notification flags and repeat defaults are applied only when no template exists.
        boolean isTemplateExist = readFromTemplate(context, CONTENT_URI);

        this.stateId = Constraints.STATE_DEFAULT;
        this.notifyStartMillis = Misc.startMinuteMillis(System.currentTimeMillis());
        if (!isTemplateExist) {
            this.notifyFlag = Misc.intToBool(Constraints.NOTIFY_FLAG_DEFAULT);
            this.notifySoundFlag = Misc.intToBool(Constraints.NOTIFY_SOUND_FLAG_DEFAULT);
            this.notifyVibrateFlag = Misc.intToBool(Constraints.NOTIFY_VIBRATE_FLAG_DEFAULT);
            repeatData.setDefaultValues();  // для повторов
        }
    }

    public void getContentValues(ContentValues cv, long currentTimeMillis) {
        assert cv != null;

        // A template does not store state, lock or name; only the notification and repeat settings
        // go into it.
        if (!this.isTemplating()) {
            if (isFieldChanged(TasksTable.ColumnEnum.STATE_ID))
                cv.put("state_id", getStateId());
            if (isFieldChanged(TasksTable.ColumnEnum.LOCK_FLAG))
                cv.put("lock_flag", Misc.boolToInt(getLockFlag()));
            if (isFieldChanged(TasksTable.ColumnEnum.NAME))
                cv.put("name", getName());
        }

        if (isFieldChanged(TasksTable.ColumnEnum.NOTIFY_FLAG))
            cv.put("notify_flag", getNotifyFlag() ? 1 : 0);
        if (isFieldChanged(TasksTable.ColumnEnum.NOTIFY_START_MILLIS))
            cv.put("notify_start_millis", getNotifyStartMillis());
        if (isFieldChanged(TasksTable.ColumnEnum.NOTIFY_SOUND_FLAG))
            cv.put("notify_sound_flag", isNotifySoundFlag() ? 1 : 0);
        if (isFieldChanged(TasksTable.ColumnEnum.NOTIFY_VIBRATE_FLAG))
            cv.put("notify_vibrate_flag", isNotifyVibrateFlag() ? 1 : 0);
        repeatData.putContentValues(cv);

        if (getStateId() == Constraints.STATE_ACTIVE && getNotifyFlag()) {
            // The result is also kept in the field, where the toast in saveEx and CacheInfo read
            // it.
            notifyNextMillis = repeatData.calcNextMillis(getNotifyStartMillis(), currentTimeMillis);
            cv.put("notify_next_millis", notifyNextMillis);
            if (notifyNextMillis == 0)  // значит, повторы кончились. Выключаем таск.
                cv.put("state_id", Constraints.STATE_DONE);
        }
    }

    public static TaskInfo createByDefault(Context context) {
        return CustomInfo.createByDefault(context, TaskInfo.class);
    }

    public static TaskInfo createById(Context context, long id) {
        return CustomInfo.createById(context, id, TaskInfo.class, CONTENT_URI);
    }

    public static TaskInfo createFor(Context context, CustomInfo.ActionKind actionKind, long id) {
        return CustomInfo.createFor(context, actionKind, id, TaskInfo.class, CONTENT_URI);
    }

    public static String getNameById(Context context, long id) {
        String ret = CustomInfo.getNameById(context, id, CONTENT_URI);
        // With no stored name, the plain task string is returned.
        if (TextUtils.isEmpty(ret))
            ret = context.getString(STRING_ID);

        return ret;
    }

    public boolean save(Context context) {
        return saveEx(context, false);
    }

    public boolean saveFromUI(Context context) {
        return saveEx(context, true);
    }

    public boolean saveEx(Context context, boolean isOnUI) {
        return saveEx(context, isOnUI, false);
    }

    public boolean saveEx(Context context, boolean isOnUI, boolean isQuiet) {
        assert context != null;

        // формирования КонтентВалуеса
        ContentValues cv = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        getContentValues(cv, currentTimeMillis);
        // For example, a task just loaded from a cursor with no setter called yields no columns
        // here unless it is active with notification on, or repeatData adds some.
        if (cv.size() == 0) {
            UserLog.showError(context, context.getString(R.string.nothing_save));
            return false;
        }

        // сохранение в БД
        final ContentResolver cr = context.getContentResolver();
        assert cr != null;

        // Ids below 1 mean the record has not been inserted yet.
        boolean isInsert = this.getId() < 1;
        if (isTemplating()) {
            // A template always uses the fixed template id. Whether to insert or update is decided
            // by querying for that row, not by the previous id.
            setId(Constraints.VALUE_TEMPLATE_ID);
            cv.put("_id", getId());
            String selectionString = "_id=" + getId();
            Cursor cursor = context.getContentResolver().query(
                    CONTENT_URI, new String[] {"_id"}, selectionString, null, null);
            isInsert = true;
            if (cursor != null) {
                if (cursor.moveToFirst())   // запись существует
                    isInsert = false;
                cursor.close();
            }
        }
        try {
            Uri notifyUri = isQuiet ? SILENT_URI : CONTENT_URI;
            if (isInsert) {
                Uri uriNew = cr.insert(notifyUri, cv);
                if (uriNew == null) {
                    UserLog.showError(context, context.getString(R.string.cannot_insert_record));
                    return false;
                }
                // The new id is parsed from the last path segment of the returned URI.
                setId(ContentUris.parseId(uriNew));
            }
            else {
                String selectionString = "_id=" + getId();
                int updateCount = cr.update(notifyUri, cv, selectionString, null);
                if (updateCount == 0) {
                    UserLog.showError(context, context.getString(
                            R.string.cannot_update_record_fmt, getId()));
                    return false;
                }
            }
        }
        catch (Exception e) {
            UserLog.showError(context, context.getString(R.string.cannot_save_record), e);
            return false;
        }
        finally {
            // The finally block runs on every path out of the try, including the early returns
            // after a failed insert or update and the exception path.
            TaskReceiver.updateAll(context);
        }

        if (!isTemplating() && isOnUI && getStateId() == Constraints.STATE_ACTIVE && getNotifyFlag()) {
            long delta = notifyNextMillis - currentTimeMillis;
            // Precision depends on the gap. For example, 90000 ms is more than 60000, so minutes
            // are used; 30000 ms uses seconds.
            String deltaText = Misc.distanceMillisToText(context, delta, delta > 60000L ? Misc.Period.MINUTE : Misc.Period.SECOND);
            QuickToast.show(context, String.format(context.getString(R.string.task_set_for_fmt), deltaText));
        }
        return true;
    }

    public boolean delete(Context context) {
        return deleteEx(context, false, CONTENT_URI);
    }

    public boolean deleteFromUI(Context context) {
        return deleteEx(context, true, CONTENT_URI);
    }

    private void includeChangeField(TasksTable.ColumnEnum field) {
        assert field != null;

        // Ordinal n sets bit n; for example, ordinal 3 gives mask 8.
        changeFields |= 1 << field.ordinal();
    }

    private boolean isFieldChanged(TasksTable.ColumnEnum field) {
        assert field != null;

        int mask = 1 << field.ordinal();

        return (changeFields & mask) == mask;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        includeChangeField(TasksTable.ColumnEnum.STATE_ID);

        // The change bit is set even when the new value equals the old one. The value stored is
        // the one returned by adjustStateId.
        this.stateId = TasksTable.Constraints.StateParam.adjustStateId(stateId);
    }

    public void toggleState() {
        // Any state other than done becomes done; done becomes active.
        setStateId(stateId != Constraints.STATE_DONE ? Constraints.STATE_DONE : Constraints.STATE_ACTIVE);
    }

    public boolean getLockFlag() {
        return lockFlag;
    }

    @Override
    public void setLockFlag(boolean lockFlag) {
        includeChangeField(TasksTable.ColumnEnum.LOCK_FLAG);

        this.lockFlag = lockFlag;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName(Context context) {
        // Unlike getDefaultName, this fallback has no id suffix.
        return !TextUtils.isEmpty(name) ? name : context.getString(R.string.task);
    }

    public static String getDefaultName(Context context, long id) {
        // The suffix is added only for positive ids: id 7 gives the task string plus " #7", id 0
        // gives the task string alone.
        return context.getString(R.string.task) + (id > 0 ? " #" + id : "");
    }

    @Override
    public void setName(CharSequence name) {
        includeChangeField(TasksTable.ColumnEnum.NAME);

        // The value stored is the one returned by Misc.adjustString, not the raw input.
        this.name = Misc.adjustString(name);
    }

    public boolean getNotifyFlag() {
        return notifyFlag;
    }

    public void setNotifyFlag(boolean notifyFlag) {
        includeChangeField(TasksTable.ColumnEnum.NOTIFY_FLAG);
        this.notifyFlag = notifyFlag;
    }

    public long getNotifyStartMillis() {
        return notifyStartMillis;
    }

    public void setNotifyStartMillis(long notifyStartMillis) {
        includeChangeField(TasksTable.ColumnEnum.NOTIFY_START_MILLIS);
        this.notifyStartMillis = notifyStartMillis;
    }

    public long getNotifyNextMillis() {
        return notifyNextMillis;
    }

    private void setNotifyNextMillis(long notifyNextMillis) {
        this.notifyNextMillis = notifyNextMillis;
    }

    public boolean isNotifySoundFlag() {
        return notifySoundFlag;
    }

    public void setNotifySoundFlag(boolean notifySoundFlag) {
        includeChangeField(TasksTable.ColumnEnum.NOTIFY_SOUND_FLAG);
        this.notifySoundFlag = notifySoundFlag;
    }

    public boolean isNotifyVibrateFlag() {
        return notifyVibrateFlag;
    }

    public void setNotifyVibrateFlag(boolean notifyVibrateFlag) {
        includeChangeField(TasksTable.ColumnEnum.NOTIFY_VIBRATE_FLAG);
        this.notifyVibrateFlag = notifyVibrateFlag;
    }

    public RepeatData getRepeatData() {
        return repeatData;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which calls readFromParcel.
     */
    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };
}
