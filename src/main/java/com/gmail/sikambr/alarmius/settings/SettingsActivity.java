/*
 * Shows and edits the app's settings, which are stored as one row with _id 1 behind the settings
 * content URI. onCreate binds every view and fills it either from that row or, after recreation,
 * from the bundle plus Android's own view-state restore. viewChanged keeps the labels and enabled
 * sections in step with the controls. Clicks open a time picker, a folder chooser and a log-clear
 * confirmation, and onDialogClick applies their results. save checks the log settings, writes all
 * values back to the same row and broadcasts a settings-changed intent. Two values live in fields
 * rather than views: the log folder and the birthday notify time in minutes, and they are saved
 * across recreation by hand.
 */
package com.gmail.sikambr.alarmius.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gmail.sikambr.alarmius.CustomPreferencesActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.birthdays.BirthdayReceiver;
import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alarmius.tables.SettingsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.FolderDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;
import com.gmail.sikambr.alib.QuickToast;

/**
 * The activity is its own click listener, so every clickable row and button wired in onCreate ends
 * up in onClick, where it is told apart by view id. Dialog results come back through
 * onDialogClick.
 */
public class SettingsActivity extends CustomPreferencesActivity implements View.OnClickListener, Tables.Settings {

    private CheckBox themeCheckBox;
    private CheckBox showTabsMenuCheckBox;
    private CheckBox showTabsPanelCheckBox;
    private CheckBox ignoreScreenRotationCheckBox;
    private CheckBox ignoreSilentModeCheckBox;
    private CheckBox alarmIconInStatusbarCheckBox;
    private CheckBox alarmNotifyInStatusbarCheckBox;
    private CheckBox alarmShakeToStopCheckBox;
    private CheckBox alarmFlipToStopCheckBox;
    private CheckBox alarmLongClickToStopCheckBox;
    /**
     * Label above the transparency seek bar; viewChanged rewrites it with the converted percent
     * each time that seek bar changes.
     */
    private TextView widgetTranspTextView;
    /**
     * Its position is a raw progress step, not the stored percent; WIDGET_TRANSP_PARAMS converts
     * in both directions, when loading and when saving.
     */
    private SeekBar widgetTranspSeekBar;
    private EditText voiceTtsEngineEdit;

    private CheckBox birthdaysNotifyEnabledCheckBox;
    private LinearLayout birthdaysNotifyDetailLayout;
    private LinearLayout birthdaysNotifyTimeLayout;
    private TextView birthdaysNotifyTimeTextView;
    /**
     * Held in a field because no view stores it: only the time picker changes it, and save writes
     * it to the database as it is.
     */
    private int birthdaysNotifyTimeMinutes;
    private CheckBox birthdaysNotifySoundCheckBox;
    private CheckBox birthdaysNotifyVibrateCheckBox;
    private TextView birthdaysNotifyBeforeDaysTextView;
    /**
     * Raw progress here is converted by BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS into the day count
     * that is shown and stored.
     */
    private SeekBar birthdaysNotifyBeforeDaysSeekBar;
    private CheckBox birthdaysNotifyBeforeDaysEverydayCheckBox;

    private CheckBox logEnabledCheckBox;
    private LinearLayout logDetailLayout;
    private LinearLayout logFolderLayout;
    private TextView logFolderSummary;
    private EditText logFilenameEdit;
    /**
     * A null value means no folder has been chosen yet. It is only changed through setLogFolder,
     * which keeps the summary text in step.
     */
    private String logFolderString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first, and only then does this method inflate the layout and look up
        // views.
        super.onCreate(savedInstanceState);

        setAutoHideKeyboard();

        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.settings);

        displayHomeAsUp(R.drawable.action_settings);

        ignoreSilentModeCheckBox = (CheckBox) findViewById(R.id.settings_ignore_silent_mode_checkbox);

        themeCheckBox = (CheckBox) findViewById(R.id.settings_theme_checkbox);

        showTabsMenuCheckBox = (CheckBox) findViewById(R.id.settings_show_tabs_menu_checkbox);

        showTabsPanelCheckBox = (CheckBox) findViewById(R.id.settings_show_tabs_panel_checkbox);

        ignoreScreenRotationCheckBox = (CheckBox) findViewById(R.id.settings_ignore_screen_rotation_checkbox);

        alarmIconInStatusbarCheckBox = (CheckBox) findViewById(R.id.settings_alarm_icon_in_statusbar_checkbox);

        alarmNotifyInStatusbarCheckBox = (CheckBox) findViewById(R.id.settings_alarm_notify_in_statusbar_checkbox);

        alarmShakeToStopCheckBox = (CheckBox) findViewById(R.id.settings_alarm_shake_to_stop_checkbox);

        alarmFlipToStopCheckBox = (CheckBox) findViewById(R.id.settings_alarm_flip_to_stop_checkbox);

        alarmLongClickToStopCheckBox = (CheckBox) findViewById(R.id.settings_alarm_long_click_to_stop_checkbox);

        widgetTranspTextView = (TextView) findViewById(R.id.settings_widget_transp_label);

        widgetTranspSeekBar = (SeekBar) findViewById(R.id.settings_widget_transp_seekbar);
        // The max is set before any setProgress call, because SeekBar clamps the progress to the
        // current max and would otherwise cut a loaded value at the default max.
        widgetTranspSeekBar.setMax(SettingsTable.Constraints.WIDGET_TRANSP_PARAMS.getProgressMax());
        widgetTranspSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        voiceTtsEngineEdit = (EditText) findViewById(R.id.settings_voice_tts_engine_edit);
        // While the field is empty, the by-default hint is shown instead of an engine name.
        voiceTtsEngineEdit.setHint(R.string.by_default);

        birthdaysNotifyEnabledCheckBox = (CheckBox) findViewById(R.id.settings_birthdays_notify_enabled_checkbox);
        // The listener sends changes to viewChanged, which enables or disables the birthday detail
        // section.
        birthdaysNotifyEnabledCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());

        birthdaysNotifyDetailLayout = (LinearLayout) findViewById(R.id.settings_birthdays_notify_detail_layout);

        birthdaysNotifyTimeLayout = (LinearLayout) findViewById(R.id.settings_birthdays_notify_time_layout);
        // The whole row is clickable; onClick turns a tap into showDialog with this same id, and
        // onCreateDialog builds the time picker for it.
        birthdaysNotifyTimeLayout.setOnClickListener(this);

        birthdaysNotifyTimeTextView = (TextView) findViewById(R.id.settings_birthdays_notify_time_textview);

        birthdaysNotifySoundCheckBox = (CheckBox) findViewById(R.id.settings_birthdays_notify_sound_checkbox);

        birthdaysNotifyVibrateCheckBox = (CheckBox) findViewById(R.id.settings_birthdays_notify_vibrate_checkbox);

        birthdaysNotifyBeforeDaysTextView = (TextView) findViewById(R.id.settings_birthdays_notify_before_days_label);

        birthdaysNotifyBeforeDaysSeekBar = (SeekBar) findViewById(R.id.settings_birthdays_notify_before_days_seekbar);
        // As with the transparency bar, the max is set before the progress restore further down.
        birthdaysNotifyBeforeDaysSeekBar.setMax(SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS.getProgressMax());
        birthdaysNotifyBeforeDaysSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        birthdaysNotifyBeforeDaysEverydayCheckBox = (CheckBox) findViewById(R.id.settings_birthdays_notify_before_days_everyday_checkbox);

        Button birthdaysNotifyExampleButton = (Button) findViewById(R.id.settings_birthdays_notify_example);
        // The example button has no field because only its click matters; onClick handles it by
        // id.
        birthdaysNotifyExampleButton.setOnClickListener(this);

        logEnabledCheckBox = (CheckBox) findViewById(R.id.settings_log_enabled_checkbox);
        // Routes the log switch to viewChanged, which enables or disables the log detail layout.
        logEnabledCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());

        logDetailLayout = (LinearLayout) findViewById(R.id.settings_log_detail_layout);

        logFolderLayout = (LinearLayout) findViewById(R.id.settings_log_folder_layout);
        // A tap on this row opens the folder chooser in onClick; the chosen folder comes back
        // through onDialogClick.
        logFolderLayout.setOnClickListener(this);

        logFolderSummary = (TextView) findViewById(R.id.settings_log_folder_summary);

        logFilenameEdit = (EditText) findViewById(R.id.settings_log_filename_edit);
        // Shown only while the edit is empty. getLogFilename reads the typed text, not this hint.
        logFilenameEdit.setHint("alarmius.log");

        Button openLogButton = (Button) findViewById(R.id.log_open_action);
        openLogButton.setOnClickListener(this);

        Button deleteLogButton = (Button) findViewById(R.id.log_clear_action);
        deleteLogButton.setOnClickListener(this);

        // Only the log folder and the birthdays' notify time go into the bundle, because they live
        // in fields rather than views; their texts are set again from them. The check boxes,
        // edits and seek bars come back through Android's own view-state restore, so the database
        // is read only on a fresh start.
        if (savedInstanceState != null) {
            // setLogFolder is used instead of a plain assignment so the summary text is rebuilt
            // from the restored value, including the prompt when it is null.
            setLogFolder(savedInstanceState.getString("log_folder"));
            birthdaysNotifyTimeMinutes = savedInstanceState.getInt("birthdays_notify_time_minutes");
            // The time text is not restored for this TextView, so it is rebuilt here from the
            // restored minutes.
            birthdaysNotifyTimeTextView.setText(Misc.getMinutesText(this, birthdaysNotifyTimeMinutes, Misc.MINUTES_TEXT_MASK_ALL));
        } else {
            // Each local starts at its constant default and keeps it when the cursor is null or
            // has no row. Only a found row overwrites them.
            int theme_id = SettingsTable.Constraints.THEME_ID_DEFAULT;
            int show_tabs_menu = SettingsTable.Constraints.SHOW_TABS_MENU_DEFAULT;
            int show_tabs_panel = SettingsTable.Constraints.SHOW_TABS_PANEL_DEFAULT;
            int ignore_screen_rotation = SettingsTable.Constraints.IGNORE_SCREEN_ROTATION_DEFAULT;
            int use_device_sound_profiles = SettingsTable.Constraints.USE_DEVICE_SOUND_PROFILES_DEFAULT;
            int alarm_icon_in_statusbar = SettingsTable.Constraints.ALARM_ICON_IN_STATUSBAR_DEFAULT;
            int alarm_notify_in_statusbar = SettingsTable.Constraints.ALARM_NOTIFY_IN_STATUSBAR_DEFAULT;
            int alarm_shake_to_stop = SettingsTable.Constraints.ALARM_SHAKE_TO_STOP_DEFAULT;
            int alarm_flip_to_stop = SettingsTable.Constraints.ALARM_FLIP_TO_STOP_DEFAULT;
            int alarm_long_click_to_stop = SettingsTable.Constraints.ALARM_LONG_CLICK_TO_STOP_DEFAULT;
            int widget_transp_percent = SettingsTable.Constraints.WIDGET_TRANSP_DEFAULT;
            int birthdays_notify_enabled = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_ENABLED_DEFAULT;
            // The time is kept as minutes of the day, so the default 660 means 11:00.
            birthdaysNotifyTimeMinutes = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_TIME_MINUTES_DEFAULT;
            int birthdays_notify_sound = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_SOUND_DEFAULT;
            int birthdays_notify_vibrate = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_VIBRATE_DEFAULT;
            int birthdays_notify_before_days = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_DEFAULT;
            int birthdays_notify_before_days_everyday = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_EVERYDAY_DEFAULT;
            int log_enabled = SettingsTable.Constraints.LOG_ENABLED_DEFAULT;

            ContentResolver resolver = getContentResolver();
            Uri contentUri = DatabaseProvider.CONTENT_URI_SETTINGS;
            // The same single-row selection is used by save, so loading and saving always address
            // the same record.
            String selection = "_id=1";
            // A null projection returns every column, so each name looked up below must exist in
            // the table.
            Cursor cursor = resolver.query(contentUri, null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing, so a schema without any one of these names makes onCreate fail.
                    int columnIndex = cursor.getColumnIndexOrThrow("theme_id");
                    theme_id = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("show_tabs_menu");
                    show_tabs_menu = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("show_tabs_panel");
                    show_tabs_panel = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("ignore_screen_rotation");
                    ignore_screen_rotation = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("use_device_sound_profiles");
                    use_device_sound_profiles = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("alarm_icon_in_statusbar");
                    alarm_icon_in_statusbar = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("alarm_notify_in_statusbar");
                    alarm_notify_in_statusbar = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("alarm_shake_to_stop");
                    alarm_shake_to_stop = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("alarm_flip_to_stop");
                    alarm_flip_to_stop = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("alarm_long_click_to_stop");
                    alarm_long_click_to_stop = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("widget_transp_percent");
                    widget_transp_percent = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("voice_tts_engine");
                    // The text fields are filled straight from the cursor because they have no int
                    // default to fall back on.
                    voiceTtsEngineEdit.setText(Misc.adjustString(cursor.getString(columnIndex)));
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_enabled");
                    birthdays_notify_enabled = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_time_minutes");
                    birthdaysNotifyTimeMinutes = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_sound_flag");
                    birthdays_notify_sound = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_vibrate_flag");
                    birthdays_notify_vibrate = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_before_days");
                    birthdays_notify_before_days = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("birthdays_notify_before_days_everyday");
                    birthdays_notify_before_days_everyday = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("log_enabled");
                    log_enabled = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("log_folder");
                    // When no row exists, this is never reached, so logFolderString stays null and
                    // the summary keeps whatever text the layout gave it.
                    setLogFolder(cursor.getString(columnIndex));
                    columnIndex = cursor.getColumnIndexOrThrow("log_filename");
                    logFilenameEdit.setText(Misc.adjustString(cursor.getString(columnIndex)));
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
            // The stored ints are turned into check states through Misc.intToBool. theme_id is
            // treated here as a two-state flag, not as a list index.
            themeCheckBox.setChecked(Misc.intToBool(theme_id));
            showTabsMenuCheckBox.setChecked(Misc.intToBool(show_tabs_menu));
            showTabsPanelCheckBox.setChecked(Misc.intToBool(show_tabs_panel));
            ignoreScreenRotationCheckBox.setChecked(Misc.intToBool(ignore_screen_rotation));
            // This check box is stored inverted: checked means use_device_sound_profiles is false,
            // and save applies the same inversion when writing.
            ignoreSilentModeCheckBox.setChecked(!Misc.intToBool(use_device_sound_profiles));
            alarmIconInStatusbarCheckBox.setChecked(Misc.intToBool(alarm_icon_in_statusbar));
            alarmNotifyInStatusbarCheckBox.setChecked(Misc.intToBool(alarm_notify_in_statusbar));
            alarmShakeToStopCheckBox.setChecked(Misc.intToBool(alarm_shake_to_stop));
            alarmFlipToStopCheckBox.setChecked(Misc.intToBool(alarm_flip_to_stop));
            alarmLongClickToStopCheckBox.setChecked(Misc.intToBool(alarm_long_click_to_stop));
            // CompoundButton calls its listener only when the state actually changes, so loading a
            // value that equals the layout's initial state triggers no viewChanged here.
            birthdaysNotifyEnabledCheckBox.setChecked(Misc.intToBool(birthdays_notify_enabled));
            birthdaysNotifyTimeTextView.setText(Misc.getMinutesText(this, birthdaysNotifyTimeMinutes, Misc.MINUTES_TEXT_MASK_ALL));
            birthdaysNotifySoundCheckBox.setChecked(Misc.intToBool(birthdays_notify_sound));
            birthdaysNotifyVibrateCheckBox.setChecked(Misc.intToBool(birthdays_notify_vibrate));
            // The stored day count is turned back into a seek bar position; the max set earlier
            // keeps a valid position from being clamped.
            birthdaysNotifyBeforeDaysSeekBar.setProgress(SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS.convertValueToProgress(birthdays_notify_before_days));
            birthdaysNotifyBeforeDaysEverydayCheckBox.setChecked(Misc.intToBool(birthdays_notify_before_days_everyday));
            widgetTranspSeekBar.setProgress(SettingsTable.Constraints.WIDGET_TRANSP_PARAMS.convertValueToProgress(widget_transp_percent));
            // The log switch also fires its listener only on a real change of state.
            logEnabledCheckBox.setChecked(Misc.intToBool(log_enabled));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated modal action bar menu show.
        getMenuInflater().inflate(R.menu.modal_action_bar, menu);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base call saves the view states of the check boxes, edits and seek bars; the two
        // field-held values are added after it.
        super.onSaveInstanceState(outState);
        // Keeps the selected folder and time across recreation, since they are held in fields and
        // not in views.
        outState.putString("log_folder", getLogFolder());
        outState.putInt("birthdays_notify_time_minutes", birthdaysNotifyTimeMinutes);
    }

    @Override
    protected void viewChanged(View view) {
        int beforeDays;
        int percent;
        if ((view == null) || (view == widgetTranspSeekBar)) {
            percent = SettingsTable.Constraints.WIDGET_TRANSP_PARAMS.convertProgressToValue(widgetTranspSeekBar.getProgress());
            widgetTranspTextView.setText(getText(R.string.settings_widget_transparency) + ": " + percent + "%");
        }
        if ((view == null) || (view == birthdaysNotifyEnabledCheckBox)) {
            // The detail layout follows the enable check box, so its settings can only be edited
            // while notifications are on.
            AppUtils.setEnabledView(birthdaysNotifyDetailLayout, birthdaysNotifyEnabledCheckBox.isChecked());
        }
        if ((view == null) || (view == birthdaysNotifyBeforeDaysSeekBar)) {
            // beforeDays holds the converted day count, not the raw seek bar position. A value of
            // 0 shows the "no" text, 1 uses the singular word, and anything else, e.g. 3, gives
            // "3" plus the plural word.
            beforeDays = SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS.convertProgressToValue(birthdaysNotifyBeforeDaysSeekBar.getProgress());
            // The label is built as title, colon, then either the "no" text or the count with day
            // or days.
            String daysNotifyText = getString(R.string.settings_birthdays_notify_before_days) + ": ";
            if (beforeDays == 0) {
                daysNotifyText += getString(R.string.settings_birthdays_notify_before_days_no);
            } else {
                daysNotifyText += String.valueOf(beforeDays) + " ";
                switch (beforeDays) {
                    case 1:
                        daysNotifyText += getString(R.string.day);
                        break;
                    default:
                        daysNotifyText += getString(R.string.days);
                        break;
                }
            }
            birthdaysNotifyBeforeDaysTextView.setText(daysNotifyText);
        }
        // This block follows the enabled-state block above, so any enabled change made to the
        // detail layout has already been applied when this one reads the seek bar.
        if ((view == null)
                || (view == birthdaysNotifyEnabledCheckBox)
                || (view == birthdaysNotifyBeforeDaysSeekBar)) {
            // The everyday box is usable only when the seek bar's raw position is above zero and
            // the seek bar itself is enabled. Position 0, or a disabled seek bar, leaves it
            // disabled.
            birthdaysNotifyBeforeDaysEverydayCheckBox.setEnabled(
                    (birthdaysNotifyBeforeDaysSeekBar.getProgress() > 0) && birthdaysNotifyBeforeDaysSeekBar.isEnabled()
            );
        }
        if ((view == null) || (view == logEnabledCheckBox)) {
            // The folder and file name rows follow the log switch in the same way the birthday
            // details follow theirs.
            AppUtils.setEnabledView(logDetailLayout, logEnabledCheckBox.isChecked());
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. An id not listed falls through the switch and nothing happens.
        switch (view.getId()) {
            case R.id.log_open_action:
                // Uses the folder and file name currently on screen, which may not be saved yet.
                UserLog.openLog(this, getLogFolder(), getLogFilename());
                break;
            case R.id.log_clear_action: {
                // Storing the view id in action lets onDialogClick tell this confirmation apart
                // from the folder chooser. The log is deleted only after the positive answer.
                MessageDialogFragment dialog = new MessageDialogFragment(getText(R.string.log_clear_confirm), MessageDialogFragment.DialogType.CONFIRMATION);
                dialog.setListener(this);
                dialog.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
                dialog.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
                dialog.action = view.getId();
                dialog.show(getFragmentManager());
            }
            break;
            case R.id.settings_birthdays_notify_time_layout:
                // Activity caches managed dialogs by id, so onCreateDialog runs on the first show
                // only, and later shows reuse the same time picker.
                showDialog(R.id.settings_birthdays_notify_time_layout);
                break;
            case R.id.settings_birthdays_notify_example: {
                // When notifications are off, the sample plays with both sound and vibration.
                // Otherwise it follows the two check boxes, even if they are unsaved.
                boolean enableSound = true;
                boolean enableVibrate = true;
                if (birthdaysNotifyEnabledCheckBox.isChecked()) {
                    enableSound = birthdaysNotifySoundCheckBox.isChecked();
                    enableVibrate = birthdaysNotifyVibrateCheckBox.isChecked();
                }
                BirthdayReceiver.example(this, enableSound, enableVibrate);
            }
            break;
            case R.id.settings_log_folder_layout: {
                FolderDialogFragment dialog = new FolderDialogFragment();
                dialog.setListener(this);
                // The chooser opens at the current folder, which may be null when none has been
                // picked.
                dialog.setActiveFolder(getLogFolder());
                dialog.action = view.getId();
                dialog.show(getFragmentManager());
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case R.id.settings_birthdays_notify_time_layout:
                dialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // The picked hour and minute are folded into the minutes field,
                                // and the label is rebuilt from it. Nothing is written to the
                                // database until save.
                                birthdaysNotifyTimeMinutes = Misc.convertTimeToMinutes(hour, minute);
                                birthdaysNotifyTimeTextView.setText(Misc.getMinutesText(SettingsActivity.this, birthdaysNotifyTimeMinutes, Misc.MINUTES_TEXT_MASK_ALL));
                            }
                        },
                        Misc.convertMinutesToHour(birthdaysNotifyTimeMinutes), Misc.convertMinutesToMinute(birthdaysNotifyTimeMinutes),
                        Misc.is24Hour(this)
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onDialogClick(CustomDialogFragment dialog, int resultButton) {
        boolean closeDialog = true;
        if (resultButton == Dialog.BUTTON_POSITIVE) {
            switch (dialog.action) {
                case R.id.log_clear_action:
                    // Deletes the log at the folder and file name shown on screen, not the saved
                    // ones.
                    UserLog.deleteLogFromUI(this, getLogFolder(), getLogFilename());
                    break;
                case R.id.settings_log_folder_layout:
                    // The break is inside the if, so a dialog with this action that is not a
                    // FolderDialogFragment falls through to the default branch and the base class.
                    if (dialog instanceof FolderDialogFragment) {
                        // The chosen folder goes through setLogFolder, so the field and the
                        // summary change together.
                        setLogFolder(((FolderDialogFragment) dialog).getActiveFolder());
                        break;
                    }
                default:
                    closeDialog = super.onDialogClick(dialog, resultButton);
                    break;
            }
        } else {
            closeDialog = super.onDialogClick(dialog, resultButton);
        }
        return closeDialog;
    }

    @Override
    protected boolean save() {
        boolean ok = true;
        if (logEnabledCheckBox.isChecked() && !UserLog.check(getLogFolder(), getLogFilename())) {
            ok = false;
            Misc.shakeView(logDetailLayout);
            QuickToast.show(SettingsActivity.this, getText(R.string.log_info_error));
        }
        if (ok) {
            // Each key matches a column read in onCreate, so a value saved here is found again on
            // the next load.
            ContentValues values = new ContentValues();

            values.put("theme_id", Misc.boolToInt(themeCheckBox.isChecked()));
            values.put("show_tabs_menu", Misc.boolToInt(showTabsMenuCheckBox.isChecked()));
            values.put("show_tabs_panel", Misc.boolToInt(showTabsPanelCheckBox.isChecked()));
            values.put("ignore_screen_rotation", Misc.boolToInt(ignoreScreenRotationCheckBox.isChecked()));
            // The inverse of the mapping used when loading: a checked "ignore silent mode" box
            // stores 0 for use_device_sound_profiles.
            values.put("use_device_sound_profiles", Misc.boolToInt(!ignoreSilentModeCheckBox.isChecked()));
            values.put("alarm_icon_in_statusbar", Misc.boolToInt(alarmIconInStatusbarCheckBox.isChecked()));
            values.put("alarm_notify_in_statusbar", Misc.boolToInt(alarmNotifyInStatusbarCheckBox.isChecked()));
            values.put("alarm_shake_to_stop", Misc.boolToInt(alarmShakeToStopCheckBox.isChecked()));
            values.put("alarm_flip_to_stop", Misc.boolToInt(alarmFlipToStopCheckBox.isChecked()));
            values.put("alarm_long_click_to_stop", Misc.boolToInt(alarmLongClickToStopCheckBox.isChecked()));
            // The converted percent is stored, not the raw seek bar position, matching how
            // onCreate converts it back.
            values.put("widget_transp_percent", SettingsTable.Constraints.WIDGET_TRANSP_PARAMS.convertProgressToValue(widgetTranspSeekBar.getProgress()));
            values.put("voice_tts_engine", Misc.adjustString(voiceTtsEngineEdit.getText()));
            values.put("birthdays_notify_enabled", Misc.boolToInt(birthdaysNotifyEnabledCheckBox.isChecked()));
            // Taken from the field, since the time is not held in any view.
            values.put("birthdays_notify_time_minutes", birthdaysNotifyTimeMinutes);
            values.put("birthdays_notify_sound_flag", Misc.boolToInt(birthdaysNotifySoundCheckBox.isChecked()));
            values.put("birthdays_notify_vibrate_flag", Misc.boolToInt(birthdaysNotifyVibrateCheckBox.isChecked()));
            values.put("birthdays_notify_before_days", SettingsTable.Constraints.BIRTHDAYS_NOTIFY_BEFORE_DAYS_PARAMS.convertProgressToValue(birthdaysNotifyBeforeDaysSeekBar.getProgress()));
            values.put("birthdays_notify_before_days_everyday", Misc.boolToInt(birthdaysNotifyBeforeDaysEverydayCheckBox.isChecked()));
            values.put("log_enabled", Misc.boolToInt(logEnabledCheckBox.isChecked()));
            // The folder may be null when none was chosen, and is stored as it is.
            values.put("log_folder", getLogFolder());
            values.put("log_filename", getLogFilename());

            SettingsValues.invalid();
            // An update, not an insert, so it writes only to an existing row with _id 1, the same
            // row onCreate reads.
            getContentResolver().update(DatabaseProvider.CONTENT_URI_SETTINGS, values, "_id=1", null);

            // Sent after the update, so receivers of the intent can read the new values.
            sendBroadcast(new Intent("com.gmail.sikambr.alarmius.SETTINGS_CHANGED"));
        }
        return ok;
    }

    public String getLogFolder() {
        return logFolderString;
    }

    /**
     * A null folder makes the summary show the select-folder prompt; otherwise it shows the path.
     */
    public void setLogFolder(String folder) {
        logFolderString = folder;
        if (folder == null) {
            logFolderSummary.setText(getString(R.string.select_folder));
        } else {
            logFolderSummary.setText(folder);
        }
    }

    public String getLogFilename() {
        // Reads the edit's text each time, so it always reflects what is on screen right now.
        return Misc.adjustString(logFilenameEdit.getText());
    }

    /**
     * Forwards only the birthday-notify and log switches to viewChanged; any other id is ignored.
     * As an inner class it calls the enclosing activity's viewChanged.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.settings_birthdays_notify_enabled_checkbox:
                case R.id.settings_log_enabled_checkbox:
                    viewChanged(buttonView);
                    break;
            }
        }
    }
}
