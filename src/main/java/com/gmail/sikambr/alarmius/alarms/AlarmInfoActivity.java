/*
 * Edits one alarm or one template through a form. On first creation it fills every widget from an
 * AlarmInfo, taken from the launch intent or built from an id. On re-creation it reads back only
 * the values that live in fields instead of widgets. createInfo does the reverse and rebuilds an
 * AlarmInfo from the widgets and those fields, for saving, for saving as a template, for a preview
 * and for the delayed test alert. Every widget change is routed into viewChanged, which refreshes
 * the labels and detail sections that depend on that view; a null view refreshes all of them.
 * Picker results come back through onDialogClick, matched by the action id stored on each dialog,
 * or through onActivityResult, matched by the request code.
 */
package com.gmail.sikambr.alarmius.alarms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.CustomPreferencesActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatController;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CalendarViewFragment;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.FolderDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;
import com.gmail.sikambr.alib.QuickToast;

public class AlarmInfoActivity extends CustomPreferencesActivity implements View.OnClickListener, Tables.Alarms {
    /**
     * Default action bar icon; onCreate replaces it for templates and for locked alarms.
     */
    private static final int ICON_ID = R.drawable.action_alarm;

    /**
     * Decides template mode (template name, hidden key layout, no save-as-template item); it is
     * saved in the bundle because no widget holds it.
     */
    private CustomInfo.ActionKind actionKind;
    /**
     * Copied into every AlarmInfo built by createInfo, so saving and testing refer to the same
     * record id; in debug builds it is also appended to the title.
     */
    private long alarmId;
    /**
     * When true, onCreate disables the whole main layout and the menu offers only close instead of
     * the negative and positive actions.
     */
    private boolean lockFlag;

    private EditText nameEdit;
    private TimePicker timePicker;
    private TextView startDateTextView;
    private LinearLayout startDateLayout;
    /**
     * Kept in UTC and converted to local time only for the date label and the calendar dialog; no
     * widget holds it, so it goes through the saved bundle.
     */
    private long startDateMillisUTC;

    private TextView snoozeTextView;
    private SeekBar snoozeSeekBar;
    private TextView autostopTextView;
    private SeekBar autostopSeekBar;

    private RepeatController repeatController;

    private CheckBox voiceFlagCheckBox;
    private LinearLayout voiceDetailLayout;
    private EditText voicePatternEdit;
    private EditText voiceResultEdit;

    private CheckBox vibrateFlagCheckBox;
    private LinearLayout vibrateDetailLayout;
    private TextView vibrateDelayTextView;
    private SeekBar vibrateDelaySeekBar;
    private EditText vibratePatternEdit;

    private CheckBox soundFlagCheckBox;
    private LinearLayout soundDetailLayout;
    private RadioButton soundSourceFileRadioButton;
    private RadioButton soundSourceFolderRadioButton;
    private LinearLayout soundFileLayout;
    private TextView soundFileText;
    private LinearLayout soundFolderLayout;
    private TextView soundFolderText;
    private TextView soundDelayTextView;
    private SeekBar soundDelaySeekBar;
    private TextView fadeInTextView;
    private SeekBar fadeInSeekBar;
    private TextView volumeTextView;
    private SeekBar volumeSeekBar;

    /**
     * A null value means the default alarm sound. setSoundFileUri keeps this string and the label
     * under it in step.
     */
    private String soundFileUriString;
    /**
     * A null value shows the default folder text; FolderDialogFragment returns the new value
     * through onDialogClick.
     */
    private String soundFolderString;


    /**
     * Builds the info up front so that nothing is started when createFor returns null. The info
     * and the kind travel as intent extras, which onCreate reads back on first creation.
     */
    public static void show(Context context, CustomInfo.ActionKind actionKind, long alarmId) {
        AlarmInfo info = AlarmInfo.createFor(context, actionKind, alarmId);
        if(info != null) {
            Intent intent = new Intent(context, AlarmInfoActivity.class);
            intent.putExtra(AlarmInfo.INFO_KEY, info);
            intent.putExtra("actionKind", actionKind);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAutoHideKeyboard();
        setContentView(R.layout.alarm_info);

        // A single instance serves all five seek bars, so its callbacks must tell them apart by
        // the view they receive.
        final SeekBarChangeListener seekbarChangeListener = new SeekBarChangeListener();
        {
            nameEdit = (EditText) findViewById(R.id.alarm_name_edit);
            timePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
            timePicker.setIs24HourView(Misc.is24Hour(this));
            startDateTextView = (TextView) findViewById(R.id.alarm_startdate_textview);
            startDateLayout = (LinearLayout) findViewById(R.id.alarm_startdate_layout);
            startDateLayout.setOnClickListener(this);
            nameEdit.addTextChangedListener(new LocalTextWatcher(nameEdit));
    
            snoozeTextView = (TextView) findViewById(R.id.alarm_snooze_label);
            snoozeSeekBar = (SeekBar) findViewById(R.id.alarm_snooze_seekbar);
            // Each seek bar's max comes from its parameter object, so a progress position is a
            // step index rather than a raw value; every read and write below goes through
            // convertProgressToValue or convertValueToProgress.
            snoozeSeekBar.setMax(AlarmsTable.Constraints.SNOOZE_PARAMS.getProgressMax());
            snoozeSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
            autostopTextView = (TextView) findViewById(R.id.alarm_autostop_label);
            autostopSeekBar = (SeekBar) findViewById(R.id.alarm_autostop_seekbar);
            autostopSeekBar.setMax(AlarmsTable.Constraints.AUTOSTOP_PARAMS.getProgressMax());
            autostopSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
    
            // The repeat widgets are owned by RepeatController, which gets the saved state and
            // later reads and writes its own part of the bundle and the data.
            repeatController = new RepeatController(this, savedInstanceState);
            repeatController.repeatNameCategory.setVisibility(View.VISIBLE);
    
            voiceFlagCheckBox = (CheckBox) findViewById(R.id.alarm_voice_flag_checkbox);
            voiceFlagCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
            voiceDetailLayout = (LinearLayout) findViewById(R.id.alarm_voice_detail_layout);
            voicePatternEdit = (EditText) findViewById(R.id.alarm_voice_pattern_edit);
            voicePatternEdit.addTextChangedListener(new LocalTextWatcher(voicePatternEdit));
            voiceResultEdit = (EditText) findViewById(R.id.alarm_voice_result_edit);
            TextView voiceTagHelp = (TextView) findViewById(R.id.alarm_voice_tag_help);
            // Without a movement method the links in the help text would not respond to taps.
            voiceTagHelp.setMovementMethod(LinkMovementMethod.getInstance());
            
            vibrateFlagCheckBox = (CheckBox) findViewById(R.id.alarm_vibrate_checkbox);
            vibrateFlagCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
            vibrateDetailLayout = (LinearLayout) findViewById(R.id.alarm_vibrate_layout);
            vibrateDelayTextView = (TextView) findViewById(R.id.alarm_vibrate_delay_label);
            vibrateDelaySeekBar = (SeekBar) findViewById(R.id.alarm_vibrate_delay_seekbar);
            vibrateDelaySeekBar.setMax(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.getProgressMax());
            vibrateDelaySeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
            vibratePatternEdit = (EditText) findViewById(R.id.alarm_vibrate_pattern_edit);
    
            soundFlagCheckBox = (CheckBox) findViewById(R.id.alarm_sound_checkbox);
            soundFlagCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
            soundDetailLayout = (LinearLayout) findViewById(R.id.alarm_sound_layout);
            // The tags hold the sound source ids: 1 = file, 50 = folder
            soundSourceFileRadioButton = (RadioButton) findViewById(R.id.alarm_sound_source_file_radiobutton);
            // viewChanged reads these tags to learn which source was just selected, so each tag
            // must match the source id its button stands for.
            soundSourceFileRadioButton.setTag(Integer.valueOf(AlarmsTable.Constraints.SOUND_SOURCE_FILE));
            soundSourceFileRadioButton.setOnCheckedChangeListener(new CheckedChangeListener());
            soundSourceFolderRadioButton = (RadioButton) findViewById(R.id.alarm_sound_source_folder_radiobutton);
            soundSourceFolderRadioButton.setTag(Integer.valueOf(AlarmsTable.Constraints.SOUND_SOURCE_FOLDER));
            soundSourceFolderRadioButton.setOnCheckedChangeListener(new CheckedChangeListener());
            soundFileLayout = (LinearLayout) findViewById(R.id.alarm_sound_file_layout);
            soundFileLayout.setOnClickListener(this);
            soundFileText = (TextView) findViewById(R.id.alarm_sound_file);
            soundFolderLayout = (LinearLayout) findViewById(R.id.alarm_sound_folder_layout);
            soundFolderLayout.setOnClickListener(this);
            soundFolderText = (TextView) findViewById(R.id.alarm_sound_folder);
            soundDelayTextView = (TextView) findViewById(R.id.alarm_sound_delay_label);
            soundDelaySeekBar = (SeekBar) findViewById(R.id.alarm_sound_delay_seekbar);
            soundDelaySeekBar.setMax(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.getProgressMax());
            soundDelaySeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
            fadeInTextView = (TextView) findViewById(R.id.alarm_fade_label);
            fadeInSeekBar = (SeekBar) findViewById(R.id.alarm_fade_seekbar);
            fadeInSeekBar.setMax(AlarmsTable.Constraints.FADE_IN_PARAMS.getProgressMax());
            fadeInSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
            volumeTextView = (TextView) findViewById(R.id.alarm_volume_label);
            volumeSeekBar = (SeekBar) findViewById(R.id.alarm_volume_seekbar);
            volumeSeekBar.setMax(AlarmsTable.Constraints.VOLUME_PARAMS.getProgressMax());
            volumeSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
    
            Button testWithSleepButton = (Button) findViewById(R.id.alarm_test_with_sleep_button);
            testWithSleepButton.setOnClickListener(this);
        }

        // On re-creation only the values kept outside widgets are read back, under the same keys
        // onSaveInstanceState writes; the widgets are not refilled here.
        if(savedInstanceState != null) {
            actionKind = CustomInfo.ActionKind.convertFrom(savedInstanceState.getSerializable("actionKind"));
            alarmId = savedInstanceState.getLong("_id");
            lockFlag = savedInstanceState.getBoolean("lock_flag");
            startDateMillisUTC = savedInstanceState.getLong("startdate_millis_utc");
            repeatController.readFromBundle(savedInstanceState);
            soundFileUriString = savedInstanceState.getString("sound_file_uri");
            soundFolderString = savedInstanceState.getString("sound_folder");
        } else {
            Intent intent = getIntent();
            // If the intent carries no info, it is built from the _id extra, which defaults to
            // VALUE_INVALID_ID when the extra is absent.
            actionKind = CustomInfo.ActionKind.convertFrom(intent.getSerializableExtra("actionKind"));
            AlarmInfo info = intent.getParcelableExtra(AlarmInfo.INFO_KEY);
            if(info == null) {
                info = AlarmInfo.createFor(this, actionKind, intent.getLongExtra("_id", AlarmsTable.Constraints.VALUE_INVALID_ID));
            }
            if(info == null) {
                // Failing here stops the activity from showing a form with no alarm behind it.
                throw new NullPointerException("Info is null");
            }
            alarmId = info.getId();
            lockFlag = info.getLockFlag();
            nameEdit.setText(info.getName());
            timePicker.setCurrentHour(info.getHour());
            timePicker.setCurrentMinute(info.getMinute());
            // Stored values become seek bar positions. For example, a snooze in minutes is mapped
            // to the step index that SNOOZE_PARAMS gives for it.
            snoozeSeekBar.setProgress(AlarmsTable.Constraints.SNOOZE_PARAMS.convertValueToProgress(info.getSnoozeMinutes()));
            autostopSeekBar.setProgress(AlarmsTable.Constraints.AUTOSTOP_PARAMS.convertValueToProgress(info.getAutostopSeconds()));
            startDateMillisUTC = info.getStartDateMillisUTC();
            repeatController.readFromData(info.getRepeatData());
            voiceFlagCheckBox.setChecked(info.getVoiceFlag());
            voicePatternEdit.setText(info.getVoiceText(this));
            vibrateFlagCheckBox.setChecked(info.getVibrateFlag());
            vibrateDelaySeekBar.setProgress(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertValueToProgress(info.getVibrateDelaySeconds()));
            vibratePatternEdit.setText(info.getVibratePatternText());
            // The hint is the example pattern shown while the field is empty; it is set only on
            // first creation.
            vibratePatternEdit.setHint("1000 1000 1000 1000 1000");
            soundFlagCheckBox.setChecked(info.getSoundFlag());
            // setSoundSourceId throws for an id that stays unknown after adjustment, and the two
            // setters below also refresh their text labels.
            setSoundSourceId(info.getSoundSourceId());
            setSoundFileUriString(info.getSoundFileUriString());
            setSoundFolderString(info.getSoundFolder());
            soundDelaySeekBar.setProgress(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertValueToProgress(info.getSoundDelaySeconds()));
            fadeInSeekBar.setProgress(AlarmsTable.Constraints.FADE_IN_PARAMS.convertValueToProgress(info.getFadeInSeconds()));
            volumeSeekBar.setProgress(AlarmsTable.Constraints.VOLUME_PARAMS.convertValueToProgress(info.getVolumePercent()));
        }

        // The template check comes first, so a template never gets the lock icon and is never
        // disabled, whatever its lock flag.
        int iconId = ICON_ID;
        if(actionKind == CustomInfo.ActionKind.TEMPLATE) {
            iconId = R.drawable.action_template;
            // In template mode the loaded name is replaced by the template string from resources.
            nameEdit.setText(getString(R.string.template));
            LinearLayout keyLayout = (LinearLayout) findViewById(R.id.key_layout);
            keyLayout.setVisibility(View.GONE);
        } else if(lockFlag) {
            iconId = R.drawable.action_lock;
            View mainLayout = findViewById(R.id.main_layout);
            // Disabling the root layout makes every field read-only, which matches the close-only
            // menu built in onCreateOptionsMenu.
            AppUtils.setEnabledView(mainLayout, false);
        }
        displayHomeAsUp(iconId);

        if(Setup.isDebug()) {
            setTitle(getTitle() + " #" + alarmId);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads when savedInstanceState is not null.
        outState.putSerializable("actionKind", actionKind);
        outState.putLong("_id", alarmId);
        outState.putBoolean("lock_flag", lockFlag);
        outState.putLong("startdate_millis_utc", startDateMillisUTC);
        repeatController.writeToBundle(outState);
        outState.putString("sound_file_uri", soundFileUriString);
        outState.putString("sound_folder", soundFolderString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modal_action_bar, menu);
        // Preview is always offered. Save-as-template is hidden in template mode, and a locked
        // alarm swaps the negative and positive actions for close.
        menu.findItem(R.id.action_preview).setVisible(true);
        menu.findItem(R.id.action_save_as_template).setVisible(actionKind != CustomInfo.ActionKind.TEMPLATE);
        menu.findItem(R.id.action_negative).setVisible(!lockFlag);
        menu.findItem(R.id.action_positive).setVisible(!lockFlag);
        menu.findItem(R.id.action_close).setVisible(lockFlag);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.action_preview:
                // Plays an alert built from the current, unsaved form, marked as a test by
                // createInfoForTest.
                AlarmAlertService.startAlertExternal(this, createInfoForTest());
                break;
            case R.id.action_save_as_template: {
                    MessageDialogFragment dialog = new MessageDialogFragment(getText(R.string.save_as_template_confirm), MessageDialogFragment.DialogType.CONFIRMATION);
                    dialog.setListener(this);
                    dialog.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
                    dialog.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
                    // The action id is how onDialogClick recognizes this confirmation when the
                    // dialog reports back to the activity.
                    dialog.action = R.id.action_save_as_template;
                    dialog.show(getFragmentManager());
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * GONE, not INVISIBLE, so a hidden section takes no space in the form.
     */
    private void updateDetailLayout(CheckBox checkBox, LinearLayout linearLayout) {
        linearLayout.setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void viewChanged(View view) {
        // Returns early while the inherited canViewChanged flag is false. Each block below runs on
        // a full refresh (view == null) or when its own view changed.
        if(!canViewChanged) return;
        if(view == null || view == startDateLayout) {
            startDateTextView.setText(Misc.getDateText(this, Misc.convertDateMillisUtcToLocal(startDateMillisUTC)));
        }
        if(view == null || view == snoozeSeekBar) {
            // A value equal to SNOOZE_OFF shows the off text. Any other value is turned into
            // milliseconds with a long factor; for example, 10 minutes becomes 600000 ms before
            // formatting.
            int minutes = AlarmsTable.Constraints.SNOOZE_PARAMS.convertProgressToValue(snoozeSeekBar.getProgress());
            String text;
            if(minutes == AlarmsTable.Constraints.SNOOZE_OFF) {
                text = getString(R.string.alarm_snooze_off, minutes);
            } else {
                text = Misc.distanceMillisToText(this, minutes * 60000L, Misc.Period.MINUTE);
            }
            snoozeTextView.setText(getText(R.string.alarm_snooze_label) + ": " + text);
        }
        if(view == null || view == autostopSeekBar) {
            // Same pattern as snooze, in seconds. For example, 30 seconds becomes 30000 ms, and
            // AUTOSTOP_OFF shows the off text instead.
            int seconds = AlarmsTable.Constraints.AUTOSTOP_PARAMS.convertProgressToValue(autostopSeekBar.getProgress());
            String text;
            if(seconds == AlarmsTable.Constraints.AUTOSTOP_OFF) {
                text = getString(R.string.alarm_autostop_off, seconds);
            } else {
                text = Misc.distanceMillisToText(this, seconds * 1000L, Misc.Period.SECOND);
            }
            autostopTextView.setText(getText(R.string.alarm_autostop_label) + ": " + text);
        }
        // The repeat section refreshes itself with the same view argument, so a null view
        // refreshes it as well.
        repeatController.viewChanged(view);

        if(view == null || view == voiceFlagCheckBox) {
            updateDetailLayout(voiceFlagCheckBox, voiceDetailLayout);
        }
        // The decoded voice text depends on both the pattern and the alarm name, so a change to
        // either field re-decodes it.
        if(view == null || view == nameEdit || view == voicePatternEdit) {
            voiceResultEdit.setText(AlarmInfo.decodeVoiceText(this, voicePatternEdit.getText(), nameEdit.getText()));
        }
        if(view == null || view == vibrateFlagCheckBox) {
            updateDetailLayout(vibrateFlagCheckBox, vibrateDetailLayout);
        }
        if(view == null || view == vibrateDelaySeekBar) {
            // Vibrate and sound delays share ALERT_DELAY_PARAMS and its off value, so both labels
            // are built the same way.
            int delay = AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertProgressToValue(vibrateDelaySeekBar.getProgress());
            String text;
            if(delay == AlarmsTable.Constraints.ALERT_DELAY_OFF) {
                text = getString(R.string.alarm_alert_delay_off, delay);
            } else {
                text = Misc.distanceMillisToText(this, delay * 1000L, Misc.Period.SECOND);
            }
            vibrateDelayTextView.setText(getText(R.string.alarm_alert_delay_label) + ": " + text);
        }

        if(view == null || view == soundFlagCheckBox) {
            updateDetailLayout(soundFlagCheckBox, soundDetailLayout);
        }
        if(view == null || view == soundSourceFileRadioButton || view == soundSourceFolderRadioButton) {
            int soundSourceId;
            // On a full refresh the source comes from the radio buttons. Otherwise the changed
            // button's tag is used, which is correct because CheckedChangeListener forwards only
            // the button that became checked.
            if(view == null) {
                soundSourceId = getSoundSourceId();
            } else {
                soundSourceId = (Integer) view.getTag();
            }
            // Only the layout for the selected source is visible. An id that is neither constant
            // would hide both.
            soundFileLayout.setVisibility(soundSourceId == AlarmsTable.Constraints.SOUND_SOURCE_FILE ? View.VISIBLE : View.GONE);
            soundFolderLayout.setVisibility(soundSourceId == AlarmsTable.Constraints.SOUND_SOURCE_FOLDER ? View.VISIBLE : View.GONE);
        }
        if(view == null || view == soundDelaySeekBar) {
            int delay = AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertProgressToValue(soundDelaySeekBar.getProgress());
            String text;
            if(delay == AlarmsTable.Constraints.ALERT_DELAY_OFF) {
                text = getString(R.string.alarm_alert_delay_off, delay);
            } else {
                text = Misc.distanceMillisToText(this, delay * 1000L, Misc.Period.SECOND);
            }
            soundDelayTextView.setText(getText(R.string.alarm_alert_delay_label) + ": " + text);
        }
        if(view == null || view == fadeInSeekBar) {
            // FADE_IN_OFF shows the no-fade text; any other value is in seconds, so 5 becomes 5000
            // ms for formatting.
            int fade = AlarmsTable.Constraints.FADE_IN_PARAMS.convertProgressToValue(fadeInSeekBar.getProgress());
            String text;
            if(fade == AlarmsTable.Constraints.FADE_IN_OFF) {
                text = getString(R.string.alarm_fade_in_no, fade);
            } else {
                text = Misc.distanceMillisToText(this, fade * 1000L, Misc.Period.SECOND);
            }
            fadeInTextView.setText(getText(R.string.alarm_fade_in_label) + ": " + text);
        }
        if(view == null || view == volumeSeekBar) {
            int volume = AlarmsTable.Constraints.VOLUME_PARAMS.convertProgressToValue(volumeSeekBar.getProgress());
            String text;
            if(volume == AlarmsTable.Constraints.VOLUME_OFF) {
                text = getString(R.string.alarm_volume_off);
            } else {
                // Any value other than VOLUME_OFF is shown as a plain percentage; for example, 75
                // becomes "75%".
                text = volume + "%";
            }
            volumeTextView.setText(getText(R.string.alarm_volume_label) + ": " + text);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.alarm_startdate_layout:{
                    CalendarViewFragment dialog = new CalendarViewFragment();
                    dialog.setListener(this);
                    dialog.setTodayTextId(R.string.today);
                    // The dialog works in local time. onDialogClick converts its result back to
                    // UTC before storing it in startDateMillisUTC.
                    dialog.setDateMillis(Misc.convertDateMillisUtcToLocal(startDateMillisUTC));
                    dialog.action = id;
                    dialog.show(getFragmentManager());
                }
                break;
            case R.id.alarm_sound_file_layout: {
                    // The picker preselects the chosen file, or the system default alarm sound
                    // when none is set, and lists only alarm sounds with no silent entry.
                    Uri existingUri = getSoundFileUri();
                    if(existingUri == null) {
                        existingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    // The layout id serves as the request code, and onActivityResult matches on
                    // it.
                    startActivityForResult(intent, R.id.alarm_sound_file_layout);
                }
                break;
            case R.id.alarm_sound_folder_layout: {
                    FolderDialogFragment dialog = new FolderDialogFragment();
                    dialog.setListener(this);
                    dialog.setActiveFolder(getSoundFolderString());
                    dialog.action = id;
                    dialog.show(getFragmentManager());
                }
                break;
            case R.id.alarm_test_with_sleep_button:
                // Starts the countdown that later plays an alert built from this form; see
                // TestProgressFragment.
                TestProgressFragment dialog = new TestProgressFragment();
                dialog.show(getFragmentManager());
                break;
        }
    }

    @Override
    public boolean onDialogClick(CustomDialogFragment dialog, int which) {
        boolean result = true;
        // Only positive answers are handled here, and every other button goes straight to
        // super.onDialogClick. The date and folder cases return at once and skip the superclass;
        // the template case, or a dialog of an unexpected type, falls through to it.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            switch(dialog.action) {
                case R.id.alarm_startdate_layout:
                    if(dialog instanceof CalendarViewFragment) {
                        // The dialog returns local midnight-based millis, which are converted so
                        // that the field stays in UTC.
                        startDateMillisUTC = Misc.convertDateMillisLocalToUtc(((CalendarViewFragment) dialog).getDateMillis());
                        viewChanged(startDateLayout);
                        return true;
                    }
                    break;
                case R.id.alarm_sound_folder_layout:
                    if(dialog instanceof FolderDialogFragment) {
                        setSoundFolderString(((FolderDialogFragment) dialog).getActiveFolder());
                        return true;
                    }
                    break;
                case R.id.action_save_as_template: {
                        // Built from the current form and always marked as a template, whatever
                        // actionKind is; the menu item is hidden in template mode anyway.
                        AlarmInfo info = createInfo();
                        info.setTemplating(true);
                        info.saveFromUI(this);
                    }
                    break;
            }
        }
        // This overwrites the initial true, so the caller gets the superclass's answer.
        result = super.onDialogClick(dialog, which);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. When data is null nothing changes; otherwise the picked URI,
        // possibly null, replaces the stored file.
        switch(requestCode) {
            case R.id.alarm_sound_file_layout:
                if(data != null) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri != null) {
                        // Picking the default alarm sound is stored as null, the same as no
                        // choice, so the label shows the default text.
                        if(uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
                            uri = null;
                        } else if(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                            // Replace a media store URI with the URI of the underlying file
                            String[] COLUMNS = {MediaStore.Audio.Media.DATA};
                            try {
                                // If the query fails, throws, or finds no row, uri keeps the
                                // picked media store value.
                                Cursor cr = getContentResolver().query(uri, COLUMNS, null, null, null);
                                if(cr != null) {
                                    try {
                                        if(cr.moveToFirst()) {
                                            // Column 0 is DATA, the only column requested above.
                                            uri = Misc.getValidFileUri(cr.getString(0));
                                        }
                                    } finally {
                                        cr.close();
                                    }
                                }
                            } catch(Exception ignored) {
    
                            }
                        }
                    } else {
                        if(Setup.isDebug()) {
                            QuickToast.show(this, "URI is null");
                        }
                    }
                    // A null URI here resets the file to the default sound.
                    setSoundFileUri(uri);
                }
                break;
        }
    }

    /**
     * Starts from the defaults and overwrites every field from the widgets and the stored fields.
     * The state is always set to STATE_ON, so saving this form turns the alarm on.
     */
    private AlarmInfo createInfo() {
        AlarmInfo info = AlarmInfo.createByDefault(this);
        info.setTemplating(actionKind == CustomInfo.ActionKind.TEMPLATE);
        info.setId(alarmId);
        info.setStateId(AlarmsTable.Constraints.STATE_ON);
        info.setName(nameEdit.getText());
        info.setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        info.setSnoozeMinutes(AlarmsTable.Constraints.SNOOZE_PARAMS.convertProgressToValue(snoozeSeekBar.getProgress()));
        info.setAutostopSeconds(AlarmsTable.Constraints.AUTOSTOP_PARAMS.convertProgressToValue(autostopSeekBar.getProgress()));
        info.setStartDateMillisUTC(startDateMillisUTC);

        // The repeat settings are written into the info's own repeat data object, not into a copy
        // that would be lost.
        repeatController.writeToData(info.getRepeatData());

        info.setVoiceFlag(voiceFlagCheckBox.isChecked());
        info.setVoiceText(this, voicePatternEdit.getText());
        info.setVibrateFlag(vibrateFlagCheckBox.isChecked());
        info.setVibrateDelaySeconds(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertProgressToValue(vibrateDelaySeekBar.getProgress()));
        info.setVibratePatternText(vibratePatternEdit.getText());
        info.setSoundFlag(soundFlagCheckBox.isChecked());
        info.setSoundSourceId(getSoundSourceId());
        info.setSoundFileUriString(getSoundFileUriString());
        info.setSoundFolder(getSoundFolderString());
        info.setSoundDelaySeconds(AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertProgressToValue(soundDelaySeekBar.getProgress()));
        info.setFadeInSeconds(AlarmsTable.Constraints.FADE_IN_PARAMS.convertProgressToValue(fadeInSeekBar.getProgress()));
        info.setVolumePercent(AlarmsTable.Constraints.VOLUME_PARAMS.convertProgressToValue(volumeSeekBar.getProgress()));
        return info;
    }

    /**
     * Same content as a save, but flagged as a test for the preview and the delayed test alert.
     */
    private AlarmInfo createInfoForTest() {
        AlarmInfo alarmInfo = createInfo();
        alarmInfo.setTesting(true);
        return alarmInfo;
    }

    @Override
    protected boolean save() {
        // Returns whatever saveFromUI reports, so a failed save can be told apart from a
        // successful one.
        return createInfo().saveFromUI(this);
    }

    /**
     * Folder only when the folder button is checked and the file button is not; any other
     * combination, including neither checked, gives the file source.
     */
    public int getSoundSourceId() {
        return !soundSourceFileRadioButton.isChecked() && soundSourceFolderRadioButton.isChecked() ?
                AlarmsTable.Constraints.SOUND_SOURCE_FOLDER :
                AlarmsTable.Constraints.SOUND_SOURCE_FILE;
    }

    public void setSoundSourceId(int value) {
        // The value is adjusted before the switch, so only an id that is still unknown after
        // adjustment reaches the exception.
        value = AlarmsTable.Constraints.SoundSourceParam.adjustValue(value);
        switch(value) {
            case AlarmsTable.Constraints.SOUND_SOURCE_FILE:
                soundSourceFileRadioButton.setChecked(true);
                break;
            case AlarmsTable.Constraints.SOUND_SOURCE_FOLDER:
                soundSourceFolderRadioButton.setChecked(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown soundSourceId: " + value);
        }
    }

    public String getSoundFileUriString() {
        return soundFileUriString;
    }

    public void setSoundFileUriString(String soundFileUriString) {
        // Null stays null, so the default-sound label appears; any other string is parsed and
        // shown through setSoundFileUri.
        setSoundFileUri(soundFileUriString == null ? null : Uri.parse(soundFileUriString));
    }

    public Uri getSoundFileUri() {
        // Both null and an empty string count as no file and give a null URI.
        return TextUtils.isEmpty(soundFileUriString) ? null : Uri.parse(soundFileUriString);
    }

    /**
     * Keeps soundFileUriString and the label consistent. A null URI shows the default text, a
     * playable URI shows the ringtone title, and a URI with no ringtone shows the not-found text
     * followed by the URI.
     */
    public void setSoundFileUri(Uri uri) {
        String name;
        if(uri == null) {
            soundFileUriString = null;
            name = getString(R.string.alarm_sound_file_default_text);
        } else {
            soundFileUriString = uri.toString();
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if(ringtone != null) {
                name = ringtone.getTitle(this);
                if(Setup.isDebug()) {
                    name += "\n" + soundFileUriString + "\n";
                }
            } else {
                name = getString(R.string.file_not_found) + "\n" + soundFileUriString;
            }
        }
        soundFileText.setText(name);
    }

    public String getSoundFolderString() {
        return soundFolderString;
    }

    public void setSoundFolderString(String soundFolderString) {
        // The field is set before the label, and null selects the default folder text.
        this.soundFolderString = soundFolderString;
        if(soundFolderString == null) {
            soundFolderText.setText(getString(R.string.alarm_sound_folder_default_text));
        } else {
            soundFolderText.setText(soundFolderString);
        }
    }

    /**
     * This is a spinner that cannot be dismissed by back or by an outside touch. Only its Cancel
     * button closes it. The message shows the seconds from ALERT_AFTER_SECONDS.
     */
    static class TestProgressFragment extends CustomDialogFragment {
        /**
         * The countdown length in seconds. With a check once every 1000 ms, the alert starts on
         * the first check at or after 20000 ms have passed.
         */
        static final int ALERT_AFTER_SECONDS = 20;
        static final int TEST_DIALOG_START = 1;
        static final int TEST_DIALOG_STOP = 2;
        static final int TEST_DIALOG_CHECK = 3;

        private long startMillis; // 0 until the countdown runs
        // START runs the countdown once, CHECK looks each second whether ALERT_AFTER_SECONDS have
        // passed and then starts the form's alert, STOP ends the countdown and closes the dialog.
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case TEST_DIALOG_START:
                        // onResume runs again when the screen is unlocked, and this guard keeps
                        // that second START from restarting the countdown.
                        if(startMillis == 0) {
                            startMillis = SystemClock.elapsedRealtime();
                            sendEmptyMessageDelayed(TEST_DIALOG_CHECK, 1000);
                        }
                        break;
                    case TEST_DIALOG_CHECK:
                        // For example, at 12000 ms elapsed another check is queued; at 20000 ms or
                        // later the alert starts and the dialog closes.
                        if(SystemClock.elapsedRealtime() - startMillis < ALERT_AFTER_SECONDS * 1000L) {
                            sendEmptyMessageDelayed(TEST_DIALOG_CHECK, 1000);
                        } else {
                            // The cast requires that this fragment is shown only by
                            // AlarmInfoActivity. The alert is built from the form as it is at that
                            // moment.
                            AlarmAlertService.startAlertExternal(getActivity(), ((AlarmInfoActivity) getActivity()).createInfoForTest());
                            sendEmptyMessage(TEST_DIALOG_STOP);
                        }
                        break;
                    case TEST_DIALOG_STOP:
                        // Drops any check still queued, so no second alert can start after
                        // stopping.
                        removeMessages(TEST_DIALOG_CHECK);
                        // The state-loss variant avoids the exception a plain dismiss would raise
                        // when the activity has already saved its state, as it can while the
                        // screen is locked.
                        dismissAllowingStateLoss();
                        break;
                }
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.alarm_press_lock_key_after_fmt, ALERT_AFTER_SECONDS));
            dialog.setIndeterminate(true);
            // Both flags are cleared, so the dialog cannot be closed by back or by a touch outside
            // it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel goes through the same STOP message as a finished countdown, so both paths
                // share one clean-up.
                handler.sendEmptyMessage(TEST_DIALOG_STOP);
              }
            });
            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Sends START on every resume; the startMillis guard in the handler turns repeated
            // starts into no-ops.
            handler.sendEmptyMessage(TEST_DIALOG_START);
        }

        @Override
        public void onPause() {
            super.onPause();
            // The lock key pauses the activity: the countdown goes on.
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clears every queued message, so no CHECK can start an alert after the fragment is
            // gone.
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Checkboxes are forwarded on both checking and unchecking, because their sections must also
     * hide. Radio buttons are forwarded only when checked, since the button being unchecked fires
     * too and its tag would name the wrong source.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch(buttonView.getId()) {
                case R.id.alarm_voice_flag_checkbox:
                case R.id.alarm_vibrate_checkbox:
                case R.id.alarm_sound_checkbox:
                    viewChanged(buttonView);
                    break;
                case R.id.alarm_sound_source_file_radiobutton:
                case R.id.alarm_sound_source_folder_radiobutton:
                    if(isChecked) {
                        viewChanged(buttonView);
                    }
                    break;
            }
        }
    }

    /**
     * Binds a watcher to one EditText, so viewChanged learns which field changed and updates only
     * what depends on it.
     */
    class LocalTextWatcher implements TextWatcher {
        private final EditText editText;
        
        LocalTextWatcher(EditText editText) {
            this.editText = editText;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so the decoded voice text follows each keystroke in the name
            // and pattern fields.
            viewChanged(editText);
        }
    }
}
