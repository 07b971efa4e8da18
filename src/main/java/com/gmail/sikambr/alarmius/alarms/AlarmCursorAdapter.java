/*
 * Binds each row of the alarms cursor to a list item view, and toggles an alarm's state when the
 * row's state area is tapped. The constructor resolves the theme's primary and secondary text
 * colors once. swapCursor records today's date before handing over the new cursor, so every row
 * bound from that cursor measures its next alarm time against the same day. bindView reads the
 * row's values first and picks the date color from the state and the day distance. It then walks a
 * fixed list of view ids and fills each one. onClick reads the row position stored as the state
 * layout's tag, then loads that alarm, flips its state and saves it.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.Tables;

public class AlarmCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener, Tables.Alarms {

    // Constants
    private static final int LIST_ITEM_RESOURCE = R.layout.alarm_list_item;

    // Optimization members
    private final int textColorPrimary, textColorSecondary;

    // Members
    private long currentDateMillis;

    /**
     * Scratch buffer for the extra-info text, shared by all rows; bindView clears it before each
     * use so no text carries over from the previous row.
     */
    private final StringBuilder extraInfoBuffer = new StringBuilder();
    /**
     * Cursor column indexes of the repeat-related columns, built once and passed to
     * RepeatData.addExtraInfo for every row.
     */
    private final RepeatData.ExtraInfoColumns extraInfoRepeatColumns =
                new RepeatData.ExtraInfoColumns(AlarmsTable.ColumnEnum.REPEAT_ID.columnIndex,
                                                AlarmsTable.ColumnEnum.EVERYWEEK_EXCLUDE_MASK.columnIndex,
                                                AlarmsTable.ColumnEnum.EVERYMONTH_INCLUDE_MASK.columnIndex,
                                                AlarmsTable.ColumnEnum.SCHEDULE_WORKDAYS.columnIndex,
                                                AlarmsTable.ColumnEnum.SCHEDULE_HOLIDAYS.columnIndex);

    public AlarmCursorAdapter(Context context){
        // Starts with no cursor; rows appear only after a cursor is supplied through swapCursor.
        super(context, LIST_ITEM_RESOURCE, null, true);

        // One TypedValue is reused for both lookups, so each color is read before the next
        // resolveAttribute overwrites it; the theme attribute resolves to a resource id that
        // getColor turns into a color value.
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        textColorPrimary = context.getResources().getColor(tv.resourceId);
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        textColorSecondary = context.getResources().getColor(tv.resourceId);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor){
        // Today is captured once per cursor swap, so the date colors and friendly date texts stay
        // fixed until the next swap; the list fragment restarts its loader on a new day, and the
        // new cursor arrives here.
        currentDateMillis = Misc.currentDateMillis();
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){
        // Fields we need to know ahead of time, before binding to UI
        int stateId      = cursor.getInt(AlarmsTable.ColumnEnum.STATE_ID.columnIndex);
        // Flags are stored as integers and converted through Misc.intToBool.
        boolean lockFlag = Misc.intToBool(cursor.getInt(AlarmsTable.ColumnEnum.LOCK_FLAG.columnIndex));
        long nextMillis  = cursor.getLong(AlarmsTable.ColumnEnum.NEXT_MILLIS.columnIndex);
        boolean vibrateFlag = Misc.intToBool(cursor.getInt(AlarmsTable.ColumnEnum.VIBRATE_FLAG.columnIndex));
        boolean soundFlag = Misc.intToBool(cursor.getInt(AlarmsTable.ColumnEnum.SOUND_FLAG.columnIndex));
        int timeMinutes = cursor.getInt(AlarmsTable.ColumnEnum.TIME_MINUTES.columnIndex);
        int volumePercent = cursor.getInt(AlarmsTable.ColumnEnum.VOLUME_PERCENT.columnIndex);

        int textColorDate;
        // The state's parameters supply the active flag, tint color, icon and time text used
        // below.
        AlarmsTable.Constraints.StateParam param = AlarmsTable.Constraints.StateParam.getParam(stateId);

        // Inactive alarms always use the secondary color; an active alarm due today takes the
        // state color, one due tomorrow the primary color, and any later day keeps the secondary
        // color.
        textColorDate = textColorSecondary;
        if (param.isActive()) {
            // Color date based on what day it is: today, tomorrow or other (use default color)
            switch (Misc.getBetweenDays(currentDateMillis, nextMillis)) {
                case Misc.DAYS_TODAY: textColorDate = param.color; break;
                case Misc.DAYS_TOMORROW: textColorDate = textColorPrimary; break;
            }
        }

        // Every id is looked up with findViewById on each bind, and the switch below fills each
        // one.
        int[] LIST_ITEM_IDENTS = {R.id.id_textview, R.id.state_layout, R.id.state_image, R.id.lock_image,
                R.id.sound_off_image, R.id.vibrate_off_image, R.id.name_textview, R.id.time_textview,
                R.id.ampm_textview, R.id.date_textview, R.id.extra_textview};

        for (int ident : LIST_ITEM_IDENTS) {
            View v = view.findViewById(ident);

            switch (ident){
                case R.id.id_textview:
                    // The row id is shown, for example as "#12", only in debug builds or while the
                    // user log is enabled.
                    if (Setup.isDebug() || UserLog.isEnabled()){
                        ((TextView) v).setText("#" + cursor.getString(AlarmsTable.ColumnEnum.ID.columnIndex));
                        v.setVisibility(View.VISIBLE);
                    }
                    else{
                        v.setVisibility(View.GONE);
                    }
                break;
                case R.id.state_layout:
                    // Locked alarms get a negative position, so a click only shakes the view
                    v.setTag(lockFlag? -1 : cursor.getPosition());
                    // The tag is set again on every bind because list item views are recycled and
                    // may still carry an earlier row's position; the adapter is the listener and
                    // onClick reads this tag.
                    v.setOnClickListener(this);
                break;
                case R.id.lock_image:
                    v.setVisibility(lockFlag? View.VISIBLE : View.GONE);
                break;
                case R.id.state_image:
                    ImageView imageview = (ImageView)v;
                    imageview.setImageDrawable(context.getResources().getDrawable(param.drawableId));
                    // A color of 0 means no tint; the filter is cleared explicitly so a recycled
                    // view does not keep an earlier row's tint.
                    if (param.color == 0){
                        imageview.clearColorFilter();
                    }
                    else{
                        imageview.setColorFilter(param.color, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case R.id.name_textview:
                    String titleText = cursor.getString(AlarmsTable.ColumnEnum.NAME.columnIndex);
                    ((TextView) v).setText(titleText);
                    break;
                case R.id.time_textview:
                    TextView timeview = (TextView)v;
                    // The time and the AM/PM parts come from the same call and differ only in the
                    // mask.
                    String timeText = param.getMinutesText(context, timeMinutes, nextMillis, Misc.MINUTES_TEXT_MASK_TIME);
                    timeview.setText(timeText);
                    break;
                case R.id.ampm_textview:
                    timeview = (TextView)v;
                    String ampmText = param.getMinutesText(context, timeMinutes, nextMillis, Misc.MINUTES_TEXT_MASK_AMPM);
                    timeview.setText(ampmText);
                    break;
                case R.id.date_textview:
                    // Show date only for active states
                    TextView dateview = (TextView)v;
                    if (!param.isActive()) {
                        dateview.setVisibility(View.GONE);
                    }
                    else{
                        // The friendly text is relative to the date captured in swapCursor, not to
                        // the moment of binding.
                        dateview.setText(Misc.getFriendlyDateText(context, nextMillis, currentDateMillis));
                        dateview.setTextColor(textColorDate);
                        dateview.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.extra_textview:
                    TextView extraview = (TextView)v;
                    extraInfoBuffer.setLength(0);
                    RepeatData.addExtraInfo(context, extraInfoBuffer, cursor, extraInfoRepeatColumns);

                    // Remove trailing ', ' if exists
                    if (extraInfoBuffer.length() >= ", ".length()) {
                        // Drops the last two characters whenever there are at least two, for
                        // example "Weekdays, " (10 chars) becomes "Weekdays" (8).
                        extraInfoBuffer.setLength(extraInfoBuffer.length() - ", ".length());
                    }

                    // An empty buffer hides the view so the row shows no blank line.
                    if (extraInfoBuffer.length() > 0) {
                        extraview.setText(extraInfoBuffer.toString());
                        extraview.setVisibility(View.VISIBLE);
                    }
                    else {
                        extraview.setVisibility(View.GONE);
                    }
                    break;
                case R.id.vibrate_off_image:
                    // The vibrate-off icon appears only when vibration is disabled.
                    if (vibrateFlag) {
                        v.setVisibility(View.GONE);
                    }
                    else {
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.sound_off_image:
                    // The sound-off icon appears when sound is disabled or the volume is 0, so an
                    // alarm with sound on at 0% still shows as silent.
                    if (soundFlag && volumePercent != 0) {
                        v.setVisibility(View.GONE);
                    }
                    else {
                        v.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v){
        // The state layout is the only view this adapter registers itself on.
        switch (v.getId()){
            case R.id.state_layout:
                Context context = v.getContext();
                if (context != null) {
                    // The tag holds -1 for a locked row or the cursor position otherwise, as set
                    // in bindView.
                    int position = (Integer)v.getTag();

                    if (position < 0) {
                        Misc.shakeView(v);
                    }
                    else {
                        // getItemId maps the position to the record id in the current cursor, and
                        // the alarm is reloaded by that id; if no record is found, nothing
                        // happens, not even haptic feedback.
                        AlarmInfo info = AlarmInfo.createById(context, getItemId(position));
                        if (info != null) {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            info.toggleState();
                            info.saveFromUI(context);
                        }
                    }
                }
                break;
        }
    }

}
