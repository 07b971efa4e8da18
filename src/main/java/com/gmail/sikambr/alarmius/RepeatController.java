/*
 * Binds the repeat section of the preferences screen to a RepeatData model. The constructor looks
 * up the spinner, the weekly and monthly toggle buttons and the two schedule seek bars, labels the
 * buttons and hooks the spinner and bars to listeners from the activity. readFromData copies the
 * model into the widgets, writeToData copies them back, and viewChanged shows the layout for the
 * chosen repeat type and refreshes the seek bar captions. Each toggle button carries its day
 * number as its tag, and both transfer methods use that tag as the model key, so the constructor
 * must run before either.
 */
package com.gmail.sikambr.alarmius;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;

public class RepeatController {
    private final CustomPreferencesActivity activity;

    public final View repeatNameCategory;
    public final View repeatNameTextView;
    private final Spinner repeatNameSpinner;

    private final LinearLayout everyweekLayout;
    private final ToggleButton[] everyweekExcludeButtons;

    private final LinearLayout everymonthLayout;
    private final ToggleButton[] everymonthIncludeButtons;

    private final LinearLayout scheduleLayout;
    private final TextView scheduleWorkdaysTextView;
    private final SeekBar scheduleWorkdaysSeekBar;
    private final TextView scheduleHolidaysTextView;
    private final SeekBar scheduleHolidaysSeekBar;

    public RepeatController(CustomPreferencesActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        // получаем ссылки на объекты
        this.repeatNameCategory = activity.findViewById(R.id.repeat_name_category);
        this.repeatNameTextView = activity.findViewById(R.id.repeat_name_textview);
        this.repeatNameSpinner = activity.findViewById(R.id.repeat_name_spinner);

        // добавляем обработчик событий для спинера и заполняем элементами
        this.repeatNameSpinner.setOnItemSelectedListener(activity.new SpinnerItemSelectedListener());
        // Spinner positions are turned into repeat ids by getIdByIndex and back by getIndexById,
        // so the order of the names given here must match the order those methods use.
        Misc.prepareSpinner(activity, repeatNameSpinner, RepeatData.Constraints.RepeatParam.getNames(activity));

        // получаем ссылку на раскладку и кнопки для еверивик
        this.everyweekLayout = activity.findViewById(R.id.repeat_everyweek_layout);
        // One button per id in EVERYWEEK_EXCLUDE_IDENTS, so the array always has seven entries.
        this.everyweekExcludeButtons = new ToggleButton[RepeatController.EVERYWEEK_EXCLUDE_IDENTS.length];
        final String[] weektags = Misc.getShortWeekdays();
        // The first day of the week comes from the default locale's calendar, so the weekday a
        // given button stands for can differ between devices.
        final int firstweek = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < RepeatController.EVERYWEEK_EXCLUDE_IDENTS.length; i++) {
            ToggleButton button = activity.findViewById(RepeatController.EVERYWEEK_EXCLUDE_IDENTS[i]);
            this.everyweekExcludeButtons[i] = button;
            // The day value depends on both the button position and the locale's first weekday. It
            // serves as an index into weektags and as the key passed to the model, so it must be a
            // valid index into that array.
            int value = Misc.adjustWeekDay(i, firstweek);
            // Storing the day in the tag lets readFromData and writeToData ignore button order and
            // the first-weekday shift.
            button.setTag(value);
            button.setTextOff(weektags[value]);
            button.setTextOn(weektags[value]);
            button.setText(weektags[value]);
        }

        // получаем ссылку на раскладку и кнопки для еверимонт
        this.everymonthLayout = activity.findViewById(R.id.repeat_everymonth_layout);
        this.everymonthIncludeButtons = new ToggleButton[RepeatController.EVERYMONTH_INCLUDE_IDENTS.length];
        for (int i = 0; i < RepeatController.EVERYMONTH_INCLUDE_IDENTS.length; i++) {
            ToggleButton button = activity.findViewById(RepeatController.EVERYMONTH_INCLUDE_IDENTS[i]);
            this.everymonthIncludeButtons[i] = button;
            // Button i stands for day i + 1, so the 28 buttons cover days 1 to 28. Button 0 shows
            // "1" and button 27 shows "28".
            int value = 1 + i;
            button.setTag(value);
            button.setTextOff(String.valueOf(value));
            button.setTextOn(String.valueOf(value));
            button.setText(String.valueOf(value));
        }

        // получаем ссылку на раскладку и кнопки для графика
        this.scheduleLayout = activity.findViewById(R.id.repeat_schedule_layout);
        this.scheduleWorkdaysTextView = activity.findViewById(R.id.repeat_schedule_workdays_textview);
        this.scheduleWorkdaysSeekBar = activity.findViewById(R.id.repeat_schedule_workdays_seekbar);

        // Both seek bars share SCHEDULE_DAYS_PARAMS, so their range and their progress-to-day
        // conversion are identical.
        this.scheduleWorkdaysSeekBar.setMax(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.getProgressMax());
        this.scheduleWorkdaysSeekBar.setOnSeekBarChangeListener(activity.new SeekBarChangeListener());

        this.scheduleHolidaysTextView = activity.findViewById(R.id.repeat_schedule_holidays_textview);
        this.scheduleHolidaysSeekBar = activity.findViewById(R.id.repeat_schedule_holidays_seekbar);

        this.scheduleHolidaysSeekBar.setMax(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.getProgressMax());
        this.scheduleHolidaysSeekBar.setOnSeekBarChangeListener(activity.new SeekBarChangeListener());
    }

    public void readFromBundle(Bundle savedInstanceState) {
    }

    public void writeToBundle(Bundle outState) {
    }

    /**
     * Sets only the widget states. Layout visibility and the seek bar captions are updated only by
     * viewChanged, for example viewChanged(null).
     */
    public void readFromData(RepeatData repeatData) {
        // читаем настройки из переданного объекта, показываем их пользователю
        this.repeatNameSpinner.setSelection(RepeatData.Constraints.RepeatParam.getIndexById(repeatData.getRepeatId()));
        for (ToggleButton button : this.everyweekExcludeButtons) {
            // The cast unboxes the Integer tag set in the constructor.
            int value = (int) button.getTag();
            button.setChecked(repeatData.isEveryweekExclude(value));
        }
        for (ToggleButton button : this.everymonthIncludeButtons) {
            int value = (int) button.getTag();
            button.setChecked(repeatData.isEverymonthInclude(value));
        }
        // The stored day count is converted to a progress position because the bar's range starts
        // at zero and ends at getProgressMax. writeToData applies the reverse conversion.
        this.scheduleWorkdaysSeekBar.setProgress(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertValueToProgress(repeatData.getScheduleWorkdays()));
        this.scheduleHolidaysSeekBar.setProgress(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertValueToProgress(repeatData.getScheduleHolidays()));
    }

    /**
     * A null view refreshes all three parts. Otherwise only the part belonging to the changed
     * widget is updated.
     */
    public void viewChanged(View v) {
        if (v == null || v == this.repeatNameSpinner) {
            // The spinner's current position decides the layout. Each layout is shown only when
            // the id equals its constant, and any other id hides all three.
            int repeatId = RepeatData.Constraints.RepeatParam.getIdByIndex(this.repeatNameSpinner.getSelectedItemPosition());
            // если repeatId равно 100 (повторять каждую неделю)
            this.everyweekLayout.setVisibility(repeatId == RepeatData.Constraints.REPEAT_EVERYWEEK ? View.VISIBLE : View.GONE);
            // если repeatId равно 150 (повторять каждый месяц)
            this.everymonthLayout.setVisibility(repeatId == RepeatData.Constraints.REPEAT_EVERYMONTH ? View.VISIBLE : View.GONE);
            // если repeatId равно 200 (повторять по графику)
            this.scheduleLayout.setVisibility(repeatId == RepeatData.Constraints.REPEAT_SCHEDULE ? View.VISIBLE : View.GONE);
        }
        if (v == null || v == this.scheduleWorkdaysSeekBar) {
            int value = RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertProgressToValue(this.scheduleWorkdaysSeekBar.getProgress());
            // The caption is the localized label plus the converted value. If
            // convertProgressToValue returns 5, the text reads "<schedule_workdays>: 5".
            this.scheduleWorkdaysTextView.setText(activity.getString(R.string.schedule_workdays) + ": " + value);
        }
        if (v == null || v == this.scheduleHolidaysSeekBar) {
            int value = RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertProgressToValue(this.scheduleHolidaysSeekBar.getProgress());
            this.scheduleHolidaysTextView.setText(activity.getString(R.string.schedule_holidays) + ": " + value);
        }
    }

    /**
     * Every field is written whichever repeat type is selected, so hidden weekly, monthly and
     * schedule settings are saved as they stand in the widgets.
     */
    public void writeToData(RepeatData repeatData) {
        repeatData.setRepeatId(RepeatData.Constraints.RepeatParam.getIdByIndex(this.repeatNameSpinner.getSelectedItemPosition()));
        for (ToggleButton button : this.everyweekExcludeButtons) {
            int value = (int) button.getTag();
            // Unchecked buttons are written as well, so days cleared in the UI are cleared in the
            // model rather than left from an earlier state.
            repeatData.setEveryweek(value, button.isChecked());
        }
        for (ToggleButton button : this.everymonthIncludeButtons) {
            int value = (int) button.getTag();
            repeatData.setEverymonth(value, button.isChecked());
        }
        // The model receives the converted day count, not the raw progress position, which keeps
        // it in the same units readFromData reads from.
        repeatData.setScheduleWorkdays(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertProgressToValue(this.scheduleWorkdaysSeekBar.getProgress()));
        repeatData.setScheduleHolidays(RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertProgressToValue(this.scheduleHolidaysSeekBar.getProgress()));
    }

    /**
     * Position i here is relative to the locale's first weekday, not a fixed weekday. The day
     * actually stored is computed in the constructor.
     */
    public static final int[] EVERYWEEK_EXCLUDE_IDENTS = {
            R.id.repeat_everyweek_exclude_0,
            R.id.repeat_everyweek_exclude_1,
            R.id.repeat_everyweek_exclude_2,
            R.id.repeat_everyweek_exclude_3,
            R.id.repeat_everyweek_exclude_4,
            R.id.repeat_everyweek_exclude_5,
            R.id.repeat_everyweek_exclude_6
    };

    /**
     * Position i maps to day i + 1. With 28 entries, days 29 to 31 have no button.
     */
    public static final int[] EVERYMONTH_INCLUDE_IDENTS = {
            R.id.repeat_everymonth_include_0,
            R.id.repeat_everymonth_include_1,
            R.id.repeat_everymonth_include_2,
            R.id.repeat_everymonth_include_3,
            R.id.repeat_everymonth_include_4,
            R.id.repeat_everymonth_include_5,
            R.id.repeat_everymonth_include_6,
            R.id.repeat_everymonth_include_7,
            R.id.repeat_everymonth_include_8,
            R.id.repeat_everymonth_include_9,
            R.id.repeat_everymonth_include_10,
            R.id.repeat_everymonth_include_11,
            R.id.repeat_everymonth_include_12,
            R.id.repeat_everymonth_include_13,
            R.id.repeat_everymonth_include_14,
            R.id.repeat_everymonth_include_15,
            R.id.repeat_everymonth_include_16,
            R.id.repeat_everymonth_include_17,
            R.id.repeat_everymonth_include_18,
            R.id.repeat_everymonth_include_19,
            R.id.repeat_everymonth_include_20,
            R.id.repeat_everymonth_include_21,
            R.id.repeat_everymonth_include_22,
            R.id.repeat_everymonth_include_23,
            R.id.repeat_everymonth_include_24,
            R.id.repeat_everymonth_include_25,
            R.id.repeat_everymonth_include_26,
            R.id.repeat_everymonth_include_27
    };
}
