/*
 * Represents one row of the alarms table as an in-memory object that can be loaded from a database
 * cursor, passed between components as a Parcel, and written back through the content provider.
 * Each public setter normalizes its value and sets that column's bit in the inherited changeFields
 * mask. getContentValues later copies only the flagged columns, so a save sends just what was
 * edited. Saving also computes the next firing time from the start date, the time of day and the
 * repeat settings, then asks AlarmReceiver to refresh all scheduled alarms. A shared template row
 * supplies defaults for new alarms; it is saved under a fixed id and without the per-alarm
 * columns.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.AlarmsTable.ColumnEnum;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.QuickToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides the table columns, it keeps currentMillisForNext. That value is never read from or
 * written to the database; it is only carried through a Parcel and used by saveEx as the reference
 * moment for the next-firing calculation.
 */
public class AlarmInfo extends CustomInfo implements Tables.Alarms {
    /**
     * Value is the simple class name, "AlarmInfo".
     */
    public static final String INFO_KEY = AlarmInfo.class.getSimpleName();

    // Строковый ресурс названия будильника
    private static final int STRING_ID = R.string.alarm;

    /** Универсальный указатель на таблицу и поля будильника */
    private static final Uri CONTENT_URI = DatabaseProvider.CONTENT_URI_ALARMS;

    //----------------------------------------------------------------------------------------------
    // Поля сущности
    //----------------------------------------------------------------------------------------------

    private long currentMillisForNext; // Текущее время для вычисления следующего времени срабатывания
    /**
     * Normalized by StateParam.adjustStateId in setStateId. Any value other than STATE_OFF counts
     * as active.
     */
    private int stateId; // Состояние будильника
    private boolean lockFlag; // Флаг блокировки
    private String name; // Название будильника
    private int timeMinutes; // Время срабатывания в минутах
    private long startDateMillisUTC; // Время начала действия будильника в UTC миллисекундах
    /**
     * Derived rather than edited: getContentValues recomputes it on each save of an enabled
     * non-template alarm, and saveEx reads it afterwards for the toast. A value of 0 there means
     * no further firing.
     */
    private long nextMillis; // Время ближайшего следующего срабатывания в миллисекундах
    /**
     * Written to the row only when a next firing exists, as returned by
     * Misc.offsetMillisUtcToLocal for the nextMillis moment.
     */
    private int offsetMillisUtcToLocal; // Смещение в миллисекундах от времени UTC до локального
    private int snoozeMinutes; // Время отсрочки в минутах
    private int autostopSeconds; // Время автоматического выключения будильника в секундах
    /**
     * Final and owned by this object. The same instance is filled by the cursor, the parcel and
     * the defaults rather than being replaced.
     */
    private final RepeatData repeatData = new RepeatData(); // Данные повторителя

    private boolean voiceFlag; // Флаг активизации голосового сообщения
    private String voiceText; // Текст голосового сообщения
    private boolean vibrateFlag; // Включить вибросигнал
    private int vibrateDelaySeconds; // Параметры задержки вибросигнала в секундах
    private String vibratePatternText; // Текст паттерна вибросигнала
    private boolean soundFlag; // Включить сигнал
    private int soundDelaySeconds; // Параметры задержки сигнала в секундах
    private int soundSourceId; // Источник получения фонового сигнала
    private String soundFileUriString; // Текст универсального указателя ресурса для файла Audio
    private String soundFolder; // Папка для поиска аудио файлов
    private int fadeInSeconds; // Длительность нарастания громкости в секундах
    private int volumePercent; // Уровень громкости в процентах

    //----------------------------------------------------------------------------------------------
    // Конструкторы
    //----------------------------------------------------------------------------------------------

    public AlarmInfo() {
        super();
    }

    /**
     * Reads the cursor's current row without moving the cursor, so the caller must position it
     * first.
     */
    public AlarmInfo(Cursor cursor) {
        super();
        readFromCursor(cursor);
    }

    /**
     * Used by CREATOR to rebuild an instance from a Parcel written by writeToParcel.
     */
    public AlarmInfo(Parcel source) {
        super();
        readFromParcel(source);
    }

    public static final Parcelable.Creator<AlarmInfo> CREATOR = new Parcelable.Creator<AlarmInfo>() {

        @Override
        public AlarmInfo createFromParcel(Parcel source) {
            return new AlarmInfo(source);
        }

        @Override
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }

    };

    //----------------------------------------------------------------------------------------------
    // Методы
    //----------------------------------------------------------------------------------------------

    @Override
    public void readFromCursor(Cursor cursor) {
        String cn;
        // Only indexes 0 to count-1 are visited. For a cursor with 30 columns that is indexes 0 to
        // 28, so whatever column the query puts last is ignored.
        int count = cursor.getColumnCount() - 1; // Последний столбец не учитываем
        for (int colIx = 0; colIx < count; colIx++) {
            cn = cursor.getColumnName(colIx);
            // Dispatch goes by column name, not by position, so a query may return any subset of
            // columns in any order. Names that match no branch are skipped.
            if (cn.equals("_id")) {
                setId(cursor.getLong(colIx));
            } else if (cn.equals("state_id")) {
                setStateId(cursor.getInt(colIx));
            } else if(cn.equals("lock_flag")) {
                setLockFlag(Misc.intToBool(cursor.getInt(colIx)));
            } else if (cn.equals("name")) {
                setName(cursor.getString(colIx));
            } else if (cn.equals("time_minutes")) {
                setTimeMinutes(cursor.getInt(colIx));
            } else if (cn.equals("startdate_millis_utc")) {
                setStartDateMillisUTC(cursor.getLong(colIx));
            } else if (cn.equals("next_millis")) {
                // setNextMillis and setOffsetMillisUtcToLocal are private and set no change bit,
                // since these columns are recomputed on save.
                setNextMillis(cursor.getLong(colIx));
            } else if (cn.equals("offset_millis_utc_to_local")) {
                setOffsetMillisUtcToLocal(cursor.getInt(colIx));
            } else if (cn.equals("snooze_minutes")) {
                setSnoozeMinutes(cursor.getInt(colIx));
            } else if (cn.equals("autostop_seconds")) {
                setAutostopSeconds(cursor.getInt(colIx));
            } else if (repeatData.readFromCursor(cursor, cn, colIx)) {
                // Поле повторителя прочитано
            } else if (cn.equals("voice_flag")) {
                setVoiceFlag(Misc.intToBool(cursor.getInt(colIx)));
            } else if (cn.equals("voice_text")) {
                setVoiceText(cursor.getString(colIx));
            } else if (cn.equals("vibrate_flag")) {
                setVibrateFlag(Misc.intToBool(cursor.getInt(colIx)));
            } else if (cn.equals("vibrate_delay_seconds")) {
                setVibrateDelaySeconds(cursor.getInt(colIx));
            } else if (cn.equals("vibrate_pattern_text")) {
                setVibratePatternText(cursor.getString(colIx));
            } else if (cn.equals("sound_flag")) {
                setSoundFlag(Misc.intToBool(cursor.getInt(colIx)));
            } else if (cn.equals("sound_delay_seconds")) {
                setSoundDelaySeconds(cursor.getInt(colIx));
            } else if (cn.equals("sound_source_id")) {
                setSoundSourceId(cursor.getInt(colIx));
            } else if (cn.equals("sound_file_uri")) {
                setSoundFileUriString(cursor.getString(colIx));
            } else if (cn.equals("sound_folder")) {
                setSoundFolder(cursor.getString(colIx));
            } else if (cn.equals("fade_in_seconds")) {
                setFadeInSeconds(cursor.getInt(colIx));
            } else if (cn.equals("volume_percent")) {
                setVolumePercent(cursor.getInt(colIx));
            }
        }
        // The setters above marked every loaded column as changed. Clearing the mask makes the
        // freshly loaded object count as unmodified, so a later save sends only the fields edited
        // afterwards.
        changeFields = 0;
    }

    @Override
    public void readFromParcel(Parcel source) {
        // The read order must match writeToParcel field for field, starting with the superclass
        // data. A new field must be added at the same position in both methods.
        super.readFromParcel(source);
        // Fields are assigned directly rather than through setters, so no normalization runs and
        // no change bits are set here.
        currentMillisForNext = source.readLong();
        stateId = source.readInt();
        lockFlag = Misc.intToBool(source.readInt());
        name = source.readString();
        timeMinutes = source.readInt();
        startDateMillisUTC = source.readLong();
        nextMillis = source.readLong();
        offsetMillisUtcToLocal = source.readInt();
        snoozeMinutes = source.readInt();
        autostopSeconds = source.readInt();
        // RepeatData reads its own block from the middle of the stream, at the same point where
        // writeToParcel placed it.
        repeatData.readFromParcel(source);
        voiceFlag = Misc.intToBool(source.readInt());
        voiceText = source.readString();
        vibrateFlag = Misc.intToBool(source.readInt());
        vibrateDelaySeconds = source.readInt();
        vibratePatternText = source.readString();
        soundFlag = Misc.intToBool(source.readInt());
        soundDelaySeconds = source.readInt();
        soundSourceId = source.readInt();
        soundFileUriString = source.readString();
        soundFolder = source.readString();
        fadeInSeconds = source.readInt();
        volumePercent = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as ints via Misc.boolToInt and come back through Misc.intToBool in
        // readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeLong(currentMillisForNext);
        dest.writeInt(stateId);
        dest.writeInt(Misc.boolToInt(lockFlag));
        dest.writeString(name);
        dest.writeInt(timeMinutes);
        dest.writeLong(startDateMillisUTC);
        dest.writeLong(nextMillis);
        dest.writeInt(offsetMillisUtcToLocal);
        dest.writeInt(snoozeMinutes);
        dest.writeInt(autostopSeconds);
        repeatData.writeToParcel(dest, flags);
        dest.writeInt(Misc.boolToInt(voiceFlag));
        dest.writeString(voiceText);
        dest.writeInt(Misc.boolToInt(vibrateFlag));
        dest.writeInt(vibrateDelaySeconds);
        dest.writeString(vibratePatternText);
        dest.writeInt(Misc.boolToInt(soundFlag));
        dest.writeInt(soundDelaySeconds);
        dest.writeInt(soundSourceId);
        dest.writeString(soundFileUriString);
        dest.writeString(soundFolder);
        dest.writeInt(fadeInSeconds);
        dest.writeInt(volumePercent);
    }

    @Override
    public void setDefaultValues(Context context) {
        // Loads the template row if one exists. The result decides below whether the constraint
        // defaults are applied.
        boolean templateExists = readFromTemplate(context, CONTENT_URI);
        // State, time of day and start date come from the current moment whether or not a template
        // exists, so a new alarm never takes these from the template.
        long currentMillis = System.currentTimeMillis();

        // Состояние
        stateId = AlarmsTable.Constraints.STATE_DEFAULT;

        // Время будильника
        timeMinutes = Misc.convertMillisToMinutes(currentMillis);

        // Дата начала действия будильника
        startDateMillisUTC = Misc.currentDateMillis(Misc.TIMEZONE_UTC);

        // Если это не заготовка (шаблон), то установим параметры по умолчанию здесь
        if (!templateExists) {
            // Параметры вызываемые из UI будильника
            snoozeMinutes = AlarmsTable.Constraints.SNOOZE_DEFAULT;
            // When there is no template, constraint defaults fill in the shared settings. Name,
            // voice text, vibrate pattern, sound file and folder get no default here.
            autostopSeconds = AlarmsTable.Constraints.AUTOSTOP_DEFAULT;

            // Параметры повторителя
            repeatData.setDefaultValues();

            // Параметры сообщения
            voiceFlag = Misc.intToBool(AlarmsTable.Constraints.VOICE_FLAG_DEFAULT);
            // These assignments bypass the setters, so they set no change bits and skip the
            // adjustValue normalization.
            vibrateFlag = Misc.intToBool(AlarmsTable.Constraints.VIBRATE_FLAG_DEFAULT);
            vibrateDelaySeconds = AlarmsTable.Constraints.ALERT_DELAY_DEFAULT;
            soundFlag = Misc.intToBool(AlarmsTable.Constraints.SOUND_FLAG_DEFAULT);
            soundDelaySeconds = AlarmsTable.Constraints.ALERT_DELAY_DEFAULT;
            soundSourceId = AlarmsTable.Constraints.SOUND_SOURCE_DEFAULT;
            fadeInSeconds = AlarmsTable.Constraints.FADE_IN_DEFAULT;
            volumePercent = AlarmsTable.Constraints.VOLUME_DEFAULT;
        }
    }

    /**
     * Fills values with the changed columns and, for an enabled non-template alarm, the computed
     * next_millis. As a side effect it also updates the nextMillis field. currentMillis is the
     * moment after which the next firing is searched.
     */
    public void getContentValues(ContentValues values, long currentMillis) {
        assert values != null;

        // Поля не-шаблона

        if (!isTemplating()) {
            // Регистрируем только измененные и выбранные для вставки, обновления поля
            if (isFieldChanged(ColumnEnum.STATE_ID)) {
                // State, lock, name, time and start date belong to individual alarms and are never
                // written to the template row.
                values.put("state_id", getStateId());
            }
            if (isFieldChanged(ColumnEnum.LOCK_FLAG)) {
                values.put("lock_flag", Misc.boolToInt(getLockFlag()));
            }
            if (isFieldChanged(ColumnEnum.NAME)) {
                values.put("name", getName());
            }
            if (isFieldChanged(ColumnEnum.TIME_MINUTES)) {
                values.put("time_minutes", getTimeMinutes());
            }
            if (isFieldChanged(ColumnEnum.STARTDATE_MILLIS_UTC)) {
                values.put("startdate_millis_utc", getStartDateMillisUTC());
            }
        }

        // Поля не-шаблона и шаблона

        if (isFieldChanged(ColumnEnum.SNOOZE_MINUTES)) {
            values.put("snooze_minutes", getSnoozeMinutes());
        }
        if (isFieldChanged(ColumnEnum.AUTOSTOP_SECONDS)) {
            values.put("autostop_seconds", getAutostopSeconds());
        }
        // RepeatData decides by itself which of its columns to add, and it is called for templates
        // too.
        repeatData.putContentValues(values);

        if (isFieldChanged(ColumnEnum.VOICE_FLAG)) {
            values.put("voice_flag", Misc.boolToInt(getVoiceFlag()));
        }
        if (isFieldChanged(ColumnEnum.VOICE_TEXT)) {
            values.put("voice_text", getVoiceText());
        }
        if (isFieldChanged(ColumnEnum.VIBRATE_FLAG)) {
            values.put("vibrate_flag", Misc.boolToInt(getVibrateFlag()));
        }
        if (isFieldChanged(ColumnEnum.VIBRATE_DELAY_SECONDS)) {
            values.put("vibrate_delay_seconds", getVibrateDelaySeconds());
        }
        if (isFieldChanged(ColumnEnum.VIBRATE_PATTERN_TEXT)) {
            values.put("vibrate_pattern_text", getVibratePatternText());
        }
        if (isFieldChanged(ColumnEnum.SOUND_FLAG)) {
            values.put("sound_flag", Misc.boolToInt(getSoundFlag()));
        }
        if (isFieldChanged(ColumnEnum.SOUND_DELAY_SECONDS)) {
            values.put("sound_delay_seconds", getSoundDelaySeconds());
        }
        if (isFieldChanged(ColumnEnum.SOUND_SOURCE_ID)) {
            values.put("sound_source_id", getSoundSourceId());
        }
        if (isFieldChanged(ColumnEnum.SOUND_FILE_URI)) {
            values.put("sound_file_uri", getSoundFileUriString());
        }
        if (isFieldChanged(ColumnEnum.SOUND_FOLDER)) {
            values.put("sound_folder", getSoundFolder());
        }
        if (isFieldChanged(ColumnEnum.FADE_IN_SECONDS)) {
            values.put("fade_in_seconds", getFadeInSeconds());
        }
        if (isFieldChanged(ColumnEnum.VOLUME_PERCENT)) {
            values.put("volume_percent", getVolumePercent());
        }

        // Поля не-шаблона

        if (!isTemplating() && (getStateId() == AlarmsTable.Constraints.STATE_ON)) {
            // Рассчитываем следующее локальное время включения
            long startDateMillisLocal = Misc.convertDateMillisUtcToLocal(getStartDateMillisUTC());
            // The local start date and the time of day are combined into a first candidate moment.
            // RepeatData.calcNextMillis turns it into the next firing after currentMillis, or 0 if
            // none is left.
            long nextTimeLocal = Misc.convertMinutesToMillis(getTimeMinutes(), startDateMillisLocal);
            nextMillis = repeatData.calcNextMillis(nextTimeLocal, currentMillis);
            // next_millis is put whenever a non-template alarm is on, so for such an alarm values
            // is never empty and saveEx always writes.
            values.put("next_millis", nextMillis);
            // Putting state_id again replaces any value added above, so the row is switched off
            // even if this edit turned it on. The in-memory stateId is left unchanged.
            if (nextMillis == 0) {
                // Если не будет больше срабатывания, то состояние будильника становится неактивным
                values.put("state_id", AlarmsTable.Constraints.STATE_OFF);
            } else {
                // When there is no next firing, the offset column is not written and keeps its
                // stored value.
                values.put("offset_millis_utc_to_local",
                        Misc.offsetMillisUtcToLocal(nextMillis));
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Методы
    //----------------------------------------------------------------------------------------------

    public static AlarmInfo createByDefault(Context context) {
        // Delegates to the generic CustomInfo factory, passing this class so the helper can create
        // the instance.
        return CustomInfo.
                createByDefault(context, AlarmInfo.class);
    }

    /**
     * Loads the row with this id from the alarms URI through the generic CustomInfo helper.
     */
    public static AlarmInfo createById(Context context, long id) {
        return CustomInfo.
                createById(context, id, AlarmInfo.class, CONTENT_URI);
    }

    public static AlarmInfo createFor(Context context, ActionKind actionKind, long id) {
        return CustomInfo.
                createFor(context, actionKind, id, AlarmInfo.class, CONTENT_URI);
    }

    /** Возвращает название по номеру записи */
    public static String getNameById(Context context, long id) {
        // A null or empty stored name falls back to the generic alarm string, the same rule
        // getDisplayName applies.
        String name = getNameById(context, id, CONTENT_URI);
        if (TextUtils.isEmpty(name))
            name = context.getString(R.string.alarm);
        return name;
    }

    /**
     * save and saveFromUI differ only in whether saveEx shows the time-until-alarm toast.
     */
    public boolean save(Context context) {
        return saveEx(context, false);
    }

    public boolean saveFromUI(Context context) {
        return saveEx(context, true);
    }

    /** Сохранить новый, изменить старый будильник */
    private boolean saveEx(Context context, boolean ui) {
        assert context != null;

        ContentValues values = new ContentValues();
        // A preset currentMillisForNext lets the caller choose the reference moment for the
        // next-firing calculation. A value of 0 or less means now.
        long currentMillis = getCurrentMillisForNext();
        if (currentMillis <= 0) {
            currentMillis = System.currentTimeMillis();
        }
        getContentValues(values, currentMillis);
        // An empty values set means no flagged column and no next_millis, so nothing can be
        // written. This is reported as an error and returns false.
        if (values.size() == 0)
            UserLog.showError(context, context.getString(R.string.nothing_save));
        else {
            ContentResolver cr = context.getContentResolver();
            assert cr != null;
            Uri uri = CONTENT_URI;
            // An id below 1 means the alarm has no row yet, so it will be inserted.
            boolean inserting = (getId() < 1);
            // Проверим есть ли будильник в списке, если не найден, то будет вставлен
            if (isTemplating()) {
                // The template always lives at the fixed VALUE_TEMPLATE_ID. Whether to insert
                // therefore depends on whether that row exists, not on the current id.
                setId(AlarmsTable.Constraints.VALUE_TEMPLATE_ID);
                values.put("_id", getId());
                String where = "_id=" + getId();
                Cursor cursor = context.getContentResolver().query(uri, new String[] {"_id"}, where, null, null);
                // Stays true if the query returns null or no row.
                inserting = true;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            inserting = false; // Будильник есть, вставлять не надо, будет обновление
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // The finally block runs for every outcome, including the early returns and the caught
            // exception, so scheduled alarms are refreshed even after a failed write.
            try {
                if (inserting) {
                    // The returned URI carries the new row id. It is copied back so later saves
                    // update this row instead of inserting again.
                    uri = cr.insert(uri, values);
                    if (uri == null) {
                        UserLog.showError(context, context.getString(R.string.cannot_insert_record));
                        return false;
                    } else {
                        setId(ContentUris.parseId(uri));
                    }
                } else {
                    String where = "_id=" + getId();
                    // Zero updated rows, for instance when no row has this id, is treated as
                    // failure.
                    int rows = cr.update(uri, values, where, null);
                    if (rows == 0) {
                        String msg = context.getString(R.string.cannot_update_record_fmt,
                                getId());
                        UserLog.showError(context, msg);
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any exception from the provider is reported together with its cause and turns
                // into false.
                UserLog.showError(context, context.getString(R.string.cannot_save_record), e);
                return false;
            } finally {
                // Чтобы гарантированно заработал установленный будильник или выключился
                AlarmReceiver.updateAll(context, "AlarmInfo.saveEx()");
            }
            // Если вешаем новое оповещение, то выведем сообщение НЕ ДЛЯ ШАБЛОНОВ
            if (!isTemplating() && (getStateId() == AlarmsTable.Constraints.STATE_ON)) {
                if (ui) {
                    // Example: 90,000 ms left exceeds DateUtils.MINUTE_IN_MILLIS (60,000), so the
                    // text is built at minute precision. With 45,000 ms left it is shown in
                    // seconds.
                    long delta = nextMillis - System.currentTimeMillis();
                    Misc.Period period = (delta > DateUtils.MINUTE_IN_MILLIS) ?
                            Misc.Period.MINUTE : Misc.Period.SECOND;
                    String deltaText = Misc.distanceMillisToText(context, delta, period);
                    String msg = String.format(context.getString(R.string.alarm_set_for_fmt), deltaText);
                    QuickToast.show(context, msg);
                }
            }
            return true;
        }
        // Reached only when values was empty.
        return false;
    }

    /**
     * Delegates to CustomInfo.deleteEx with the alarms URI. Only the boolean flag differs between
     * delete and deleteFromUI.
     */
    public boolean delete(Context context) {
        return deleteEx(context, false, CONTENT_URI);
    }

    public boolean deleteFromUI(Context context) {
        return deleteEx(context, true, CONTENT_URI);
    }

    /***********************************************************************************************/

    private void includeChangeField(ColumnEnum field) {
        assert field != null;
        // Each column gets the bit at its enum ordinal, so flags for ordinals 0 to 31 fit in the
        // int mask. For example, ordinal 3 sets bit value 8.
        changeFields |= 1 << field.ordinal();
    }

    private boolean isFieldChanged(ColumnEnum field) {
        assert field != null;
        int mask = 1 << field.ordinal();
        // The mask has exactly one bit set, so comparing the result with mask is the same as
        // testing for non-zero.
        return (changeFields & mask) == mask;
    }

    /***********************************************************************************************/

    public long getCurrentMillisForNext() {
        return currentMillisForNext;
    }

    /**
     * Not flagged as changed, because this value is not a column and only steers the next-firing
     * calculation.
     */
    public void setCurrentMillisForNext(long currentMillisForNext) {
        this.currentMillisForNext = currentMillisForNext;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        // Every flagging setter marks its column before storing, even when the new value equals
        // the old one. Calling any of them therefore always puts that column into the next save.
        includeChangeField(ColumnEnum.STATE_ID);
        this.stateId = AlarmsTable.Constraints.StateParam.adjustStateId(stateId);
    }

    public boolean isActive() {
        // Any state other than STATE_OFF counts as active, not only STATE_ON. getContentValues,
        // however, computes a next firing only for STATE_ON.
        return stateId != AlarmsTable.Constraints.STATE_OFF;
    }

    public void toggleState() {
        // Any state other than off toggles to STATE_OFF, and STATE_OFF toggles to STATE_ON. It
        // goes through setStateId so the change is flagged and normalized.
        setStateId(stateId != AlarmsTable.Constraints.STATE_OFF ? AlarmsTable.Constraints.STATE_OFF : AlarmsTable.Constraints.STATE_ON);
    }

    public boolean getLockFlag() {
        return lockFlag;
    }

    @Override
    public void setLockFlag(boolean lock) {
        includeChangeField(ColumnEnum.LOCK_FLAG);
        this.lockFlag = lock;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName(Context context) {
        // Display falls back to the generic alarm string without changing the stored name.
        return !TextUtils.isEmpty(name) ? name :
                context.getString(R.string.alarm);
    }

    @Override
    public void setName(CharSequence name) {
        includeChangeField(ColumnEnum.NAME);
        // Misc.adjustString normalizes the text before it is stored. The same helper is applied to
        // every text field.
        this.name = Misc.adjustString(name);
    }

    public int getTimeMinutes() {
        return timeMinutes;
    }

    public void setTimeMinutes(int timeMinutes) {
        includeChangeField(ColumnEnum.TIME_MINUTES);
        this.timeMinutes = Misc.adjustTimeMinutes(timeMinutes);
    }

    /** Возвращает дату начала в UTC миллисекундах */
    public long getStartDateMillisUTC() {
        return startDateMillisUTC;
    }

    /** Возвращает дату начала в локальных миллисекундах */
    public long getStartDateMillisLocal() {
        // Uses the same Misc conversion that getContentValues applies when computing next_millis.
        return Misc.convertDateMillisUtcToLocal(getStartDateMillisUTC());
    }

    public void setStartDateMillisUTC(long startDateMillis) {
        includeChangeField(ColumnEnum.STARTDATE_MILLIS_UTC);
        // Misc.startDateMillis normalizes the given moment in the UTC zone before it is stored.
        this.startDateMillisUTC = Misc.startDateMillis(startDateMillis, Misc.TIMEZONE_UTC);
    }

    public long getNextMillis() {
        return nextMillis;
    }

    /**
     * Private and unflagged. Only readFromCursor calls it, because the value is recomputed on
     * save.
     */
    private void setNextMillis(long nextMillis) {
        this.nextMillis = nextMillis;
    }

    public int getOffsetMillisUtcToLocal() {
        return offsetMillisUtcToLocal;
    }

    private void setOffsetMillisUtcToLocal(int offsetMillisUtcToLocal) {
        this.offsetMillisUtcToLocal = offsetMillisUtcToLocal;
    }

    /** Установить время по часам и минутам */
    public void setTime(int timeHour, int timeMinute) {
        // Goes through setTimeMinutes, so the combined value is normalized and flagged.
        setTimeMinutes(Misc.convertTimeToMinutes(timeHour, timeMinute));
    }

    public int getHour() {
        // Hour and minute are both derived from timeMinutes, so there is no separate state to keep
        // in sync.
        return Misc.convertMinutesToHour(getTimeMinutes());
    }

    public int getMinute() {
        return Misc.convertMinutesToMinute(getTimeMinutes());
    }

    public int getSnoozeMinutes() {
        return snoozeMinutes;
    }

    public void setSnoozeMinutes(int snoozeMinutes) {
        includeChangeField(ColumnEnum.SNOOZE_MINUTES);
        // SNOOZE_PARAMS.adjustValue normalizes the input before storing. The other numeric setters
        // use their own params objects in the same way.
        this.snoozeMinutes = AlarmsTable.Constraints.SNOOZE_PARAMS.
                adjustValue(snoozeMinutes);
    }

    public int getAutostopSeconds() {
        return autostopSeconds;
    }

    public void setAutostopSeconds(int autostopSeconds) {
        includeChangeField(ColumnEnum.AUTOSTOP_SECONDS);
        this.autostopSeconds = AlarmsTable.Constraints.AUTOSTOP_PARAMS.
                adjustValue(autostopSeconds);
    }

    /**
     * Returns the owned instance itself, so changes made through it affect this alarm directly.
     */
    public RepeatData getRepeatData() {
        return repeatData;
    }

    public boolean getVoiceFlag() {
        return voiceFlag;
    }

    public void setVoiceFlag(boolean voiceFlag) {
        includeChangeField(ColumnEnum.VOICE_FLAG);
        this.voiceFlag = voiceFlag;
    }

    public String getVoiceText() {
        return voiceText;
    }

    public void setVoiceText(CharSequence voiceText) {
        includeChangeField(ColumnEnum.VOICE_TEXT);
        this.voiceText = Misc.adjustString(voiceText);
    }

    public String getVoiceText(Context context) {
        // Falls back to the default text with placeholders when no custom text is stored.
        return !TextUtils.isEmpty(voiceText) ? voiceText :
                getDefaultVoiceText(context);
    }

    public void setVoiceText(Context context, CharSequence voiceText) {
        // Если текст сообщения совпадает с текстом по умолчанию, то не запоминать его
        includeChangeField(ColumnEnum.VOICE_TEXT);
        // Storing null for the default text keeps the alarm following getDefaultVoiceText, so a
        // different localized default still applies later. The column is flagged either way.
        voiceText = getDefaultVoiceText(context).equals(voiceText) ? null : voiceText;
        this.voiceText = Misc.adjustString(voiceText);
    }

    public String getDefaultVoiceText(Context context) {
        // The localized word is followed by two placeholders that decodeVoiceText expands:
        // [time:EEEE, h:mm] as a formatted weekday and clock time, and [name] as the alarm name.
        return context.getString(R.string.today)
                + " [time:EEEE, h:mm], [name]";
    }

    public String decodeVoiceText(Context context) {
        // Passes the stored name, not getDisplayName, so an alarm without a name substitutes an
        // empty string for [name].
        return decodeVoiceText(context, getVoiceText(context), getName());
    }

    public static String decodeVoiceText(Context context, CharSequence voiceText, CharSequence name) {
        // One timestamp is taken up front, so every date and time placeholder in the text shows
        // the same moment.
        long currentMillis = System.currentTimeMillis();
        String text = Misc.adjustString(voiceText);
        if (text != null) {
            // The lazy pattern ends each match at the first closing bracket. "[a][b]" therefore
            // yields two matches, and brackets do not nest.
            Pattern p = Pattern.compile("\\[.*?\\]");
            Matcher m = p.matcher(text);
            StringBuffer sb = new StringBuffer(text.length());
            while (m.find()) {
                String sub = m.group();
                String rep;
                // [name] is matched in any letter case. A null name becomes an empty string.
                if ("[name]".equalsIgnoreCase(sub)) {
                    rep = (name != null) ? name.toString() : "";
                } else {
                    String[] headers = new String[] {"[date", "[time"};
                    // Bracketed text that matches neither [name] nor a header is copied through
                    // unchanged.
                    rep = sub;
                    for (int headerIx = 0; headerIx < headers.length; headerIx++) {
                        String header = headers[headerIx];
                        // Trace for "[Time:EEEE, h:mm]": the lower-cased text starts with "[time".
                        // Stripping that and the closing bracket leaves ":EEEE, h:mm", and the
                        // colon is dropped. The rest is used as a SimpleDateFormat pattern.
                        if (sub.toLowerCase().startsWith(header)) {
                            rep = rep.substring(header.length(), rep.length() - 1);
                            if (rep.startsWith(":")) {
                                rep = rep.substring(1);
                            }
                            // A blank format, as in "[date]" or "[time:]", falls back to Misc's
                            // default date or time text. headerIx 0 is the date header.
                            if (rep.trim().isEmpty()) {
                                if (headerIx == 0) {
                                    rep = Misc.getDateText(context, currentMillis);
                                } else {
                                    rep = Misc.getTimeText(context, currentMillis);
                                }
                            } else {
                                try {
                                    // SimpleDateFormat created this way uses the default locale
                                    // and time zone.
                                    SimpleDateFormat sdf = new SimpleDateFormat(rep);
                                    rep = sdf.format(new Date(currentMillis));
                                } catch (IllegalArgumentException e) {
                                    // An invalid pattern does not abort decoding; the exception
                                    // message is substituted into the text instead.
                                    rep = e.getLocalizedMessage();
                                }
                            }
                            // Only the first matching header is applied.
                            break;
                        }
                    }
                }
                // Подстановка буквальная: символы '$' и '\' не трактуются как ссылки на группы
                m.appendReplacement(sb, Matcher.quoteReplacement(rep != null ? rep : "null"));
            }
            // Appends the text after the last match, so text without any placeholder comes back
            // unchanged.
            m.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    public boolean getVibrateFlag() {
        return vibrateFlag;
    }

    public void setVibrateFlag(boolean vibrateFlag) {
        includeChangeField(ColumnEnum.VIBRATE_FLAG);
        this.vibrateFlag = vibrateFlag;
    }

    public int getVibrateDelaySeconds() {
        return vibrateDelaySeconds;
    }

    public void setVibrateDelaySeconds(int vibrateDelaySeconds) {
        includeChangeField(ColumnEnum.VIBRATE_DELAY_SECONDS);
        // Shares ALERT_DELAY_PARAMS with the sound delay, so both delays follow one normalization
        // rule.
        this.vibrateDelaySeconds = AlarmsTable.Constraints.ALERT_DELAY_PARAMS.
                adjustValue(vibrateDelaySeconds);
    }

    public String getVibratePatternText() {
        return vibratePatternText;
    }

    public void setVibratePatternText(CharSequence vibratePatternText) {
        includeChangeField(ColumnEnum.VIBRATE_PATTERN_TEXT);
        this.vibratePatternText = Misc.adjustString(vibratePatternText);
    }

    public boolean getSoundFlag() {
        return soundFlag;
    }

    public void setSoundFlag(boolean soundFlag) {
        includeChangeField(ColumnEnum.SOUND_FLAG);
        this.soundFlag = soundFlag;
    }

    public int getSoundDelaySeconds() {
        return soundDelaySeconds;
    }

    public void setSoundDelaySeconds(int soundDelaySeconds) {
        includeChangeField(ColumnEnum.SOUND_DELAY_SECONDS);
        this.soundDelaySeconds = AlarmsTable.Constraints.ALERT_DELAY_PARAMS.
                adjustValue(soundDelaySeconds);
    }

    public int getSoundSourceId() {
        return soundSourceId;
    }

    public void setSoundSourceId(int soundSourceId) {
        includeChangeField(ColumnEnum.SOUND_SOURCE_ID);
        // SoundSourceParam.adjustValue normalizes the source id before it is stored.
        this.soundSourceId = AlarmsTable.Constraints.SoundSourceParam.
                adjustValue(soundSourceId);
    }

    public String getSoundFileUriString() {
        return soundFileUriString;
    }

    public void setSoundFileUriString(CharSequence soundFileUriString) {
        includeChangeField(ColumnEnum.SOUND_FILE_URI);
        this.soundFileUriString = Misc.adjustString(soundFileUriString);
    }

    public String getSoundFolder() {
        return soundFolder;
    }

    public void setSoundFolder(CharSequence soundFolder) {
        includeChangeField(ColumnEnum.SOUND_FOLDER);
        this.soundFolder = Misc.adjustString(soundFolder);
    }

    public int getFadeInSeconds() {
        return fadeInSeconds;
    }

    public void setFadeInSeconds(int fadeInSeconds) {
        includeChangeField(ColumnEnum.FADE_IN_SECONDS);
        // Like the other numeric settings, the value passes through its params object before being
        // stored, and the column is flagged first.
        this.fadeInSeconds = AlarmsTable.Constraints.FADE_IN_PARAMS.
                adjustValue(fadeInSeconds);
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    public void setVolumePercent(int volumePercent) {
        includeChangeField(ColumnEnum.VOLUME_PERCENT);
        // Volume in percent is normalized by VOLUME_PARAMS.adjustValue, and the column is flagged
        // for the next save.
        this.volumePercent = AlarmsTable.Constraints.VOLUME_PARAMS.
                adjustValue(volumePercent);
    }
}
