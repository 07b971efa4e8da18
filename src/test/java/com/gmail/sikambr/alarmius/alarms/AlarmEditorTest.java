/*
 * Exercises the alarm editor under Robolectric. Each test opens AlarmInfoActivity with the intent
 * the app sends, changes the form through its views, saves with the positive menu action, and then
 * reads the record back from the provider via AlarmInfo.createById. Preview and the screen-lock
 * test are checked through the AlarmAlertService start requests they queue.
 * RepeatData.calcNextMillis and the slider step parameters are also checked directly, with fixed
 * dates. In setUp, AsyncTasks run inline and the static idle from AlarmListTest drains the main
 * looper, so loads and saves finish before assertions.
 */
package com.gmail.sikambr.alarmius.alarms;

import static com.gmail.sikambr.alarmius.alarms.AlarmListTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatController;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alarmius.tables.AlarmsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The alarm editor: repeat rules, every field saved and read back, preview and screen-lock test. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditorTest {
    /**
     * Set in setUp from Robolectric's application, before every test.
     */
    Application app;

    @Before
    public void setUp() {
        // Moves Robolectric's clock to the real time, so app code using the real clock and looper
        // delays agree.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        SettingsValues.invalid();
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so the editor's loads and saves finish within the
        // call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the editor through the full create-start-resume lifecycle; with id -1 and ADD it
     * starts a new alarm, and with EDIT it loads that record.
     */
    ActivityController<AlarmInfoActivity> open(CustomInfo.ActionKind kind, long id) {
        // What AlarmInfoActivity.show sends, with the record read by the editor itself.
        Intent intent = new Intent(app, AlarmInfoActivity.class).putExtra("actionKind", kind).putExtra("_id", id);
        ActivityController<AlarmInfoActivity> c = Robolectric.buildActivity(AlarmInfoActivity.class, intent).setup();
        idle();
        return c;
    }

    /**
     * Day buttons are found by their tag: a Calendar day constant for weekly buttons, or a day of
     * the month for monthly ones; if no button has the tag, an AssertionError is thrown.
     */
    static ToggleButton dayButton(AlarmInfoActivity a, int[] idents, int tag) {
        for (int id : idents) {
            ToggleButton b = a.findViewById(id);
            if ((int) b.getTag() == tag) return b;
        }
        throw new AssertionError("no day button " + tag);
    }

    /**
     * Calls the listener with fromUser true, the way a finger drag reports a change.
     */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * The positive action must finish the editor; idling afterwards lets the queued save work
     * complete.
     */
    static void save(AlarmInfoActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        assertTrue(a.isFinishing());
        idle();
    }

    /**
     * Ordering by _id descending makes the first row the highest id, which is the latest insert
     * when ids only grow.
     */
    static AlarmInfo lastSaved() {
        Application app = RuntimeEnvironment.getApplication();
        android.database.Cursor c = app.getContentResolver().query(com.gmail.sikambr.alarmius.database.DatabaseProvider.CONTENT_URI_ALARMS, new String[] {"_id"}, "_id>0", null, "_id desc");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return AlarmInfo.createById(app, id);
    }

    @Test
    public void repeatRulesSaveTheirNextTimeAndListText() {
        int[] kinds = {1, 2, 3, 4}; // spinner rows: every day, every week, every month, schedule
        for (int kind : kinds) {
            // A new editor each round; setting the hour to kind gives the four alarms distinct
            // times, 1:00 to 4:00.
            AlarmInfoActivity a = open(CustomInfo.ActionKind.ADD, -1).get();
            ((TimePicker) a.findViewById(R.id.alarm_time_picker)).setCurrentHour(kind);
            ((TimePicker) a.findViewById(R.id.alarm_time_picker)).setCurrentMinute(0);
            ((Spinner) a.findViewById(R.id.repeat_name_spinner)).setSelection(kind);
            idle();
            // Only the detail layout for the chosen repeat kind is shown.
            assertEquals(kind == 2 ? View.VISIBLE : View.GONE, a.findViewById(R.id.repeat_everyweek_layout).getVisibility());
            assertEquals(kind == 3 ? View.VISIBLE : View.GONE, a.findViewById(R.id.repeat_everymonth_layout).getVisibility());
            assertEquals(kind == 4 ? View.VISIBLE : View.GONE, a.findViewById(R.id.repeat_schedule_layout).getVisibility());
            if (kind == 2) {
                // Monday starts unchecked and Sunday checked; clicking Monday adds it to the
                // excluded days.
                ToggleButton monday = dayButton(a, RepeatController.EVERYWEEK_EXCLUDE_IDENTS, Calendar.MONDAY);
                assertEquals("Mon", monday.getText().toString());
                assertFalse(monday.isChecked());
                assertTrue(dayButton(a, RepeatController.EVERYWEEK_EXCLUDE_IDENTS, Calendar.SUNDAY).isChecked());
                monday.performClick();
            } else if (kind == 3) {
                // Day 15 is added to the monthly days, next to the default 1st.
                dayButton(a, RepeatController.EVERYMONTH_INCLUDE_IDENTS, 15).performClick();
            } else if (kind == 4) {
                // Schedule progress 2 shows 3 workdays and progress 0 means 1 holiday, since
                // schedule progress 0 stands for 1 day.
                drag(a.findViewById(R.id.repeat_schedule_workdays_seekbar), 2);
                drag(a.findViewById(R.id.repeat_schedule_holidays_seekbar), 0);
                assertEquals("Workdays: 3", ((TextView) a.findViewById(R.id.repeat_schedule_workdays_textview)).getText().toString());
            }
            save(a);
            AlarmInfo info = lastSaved();
            RepeatData r = info.getRepeatData();
            // Spinner rows and stored repeat ids differ, so the expected id is looked up by row
            // index.
            assertEquals(RepeatData.Constraints.RepeatParam.getIdByIndex(kind), r.getRepeatId());
            // With day d at bit 1 << (d - 1), the default excludes Sunday (1) and Saturday (64),
            // making 65, and Monday adds 2; the list later shows "Tue-Fri".
            if (kind == 2) assertEquals(65 | 2, r.getEveryweekExcludeMask());
            // Bit 0 is the default 1st, and 1 << 14 is day 15, giving "1, 15" in the list.
            if (kind == 3) assertEquals(1 | 1 << 14, r.getEverymonthIncludeMask());
            // Both counts are packed into one number, 3 * 100 + 1 = 301, so a single assertion
            // checks 3 workdays and 1 holiday.
            if (kind == 4) assertEquals(3 * 100 + 1, r.getScheduleWorkdays() * 100 + r.getScheduleHolidays());
            long start = Misc.convertMinutesToMillis(info.getTimeMinutes(), info.getStartDateMillisLocal());
            // The stored next time must equal a fresh calcNextMillis from the saved time and start
            // date.
            assertEquals(r.calcNextMillis(start, System.currentTimeMillis()), info.getNextMillis());
        }

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView lv = ((AlarmListFragment) main.get().getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_id + ":0")).getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        // Measuring and laying out the ListView makes it create its row views; before layout,
        // getChildAt returns null.
        lv.layout(0, 0, 1080, 3000);
        String[] expected = {"Every day", "Every week: Tue-Fri", "Every month: 1, 15", "Schedule: 3/1"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], ((TextView) lv.getChildAt(i).findViewById(R.id.extra_textview)).getText().toString());
        }
    }

    @Test
    public void everyFieldIsSavedAndReadBack() throws Exception {
        AlarmInfo seed = AlarmInfo.createFor(app, CustomInfo.ActionKind.ADD, -1);
        // The start date is set 10 days ahead, so pressing the calendar's Today button makes a
        // visible change.
        seed.setStartDateMillisUTC(Misc.currentDateMillis(Misc.TIMEZONE_UTC) + 10 * 86400_000L);
        seed.save(app);
        ActivityController<AlarmInfoActivity> c = open(CustomInfo.ActionKind.EDIT, seed.getId());
        AlarmInfoActivity a = c.get();

        // Start date: the calendar's Today button, then OK.
        a.findViewById(R.id.alarm_startdate_layout).performClick();
        idle();
        // The editor shows its dialogs under the tag "DialogFragment"; the calendar is the one
        // showing now.
        DialogFragment calendar = (DialogFragment) a.getFragmentManager().findFragmentByTag("DialogFragment");
        ((AlertDialog) calendar.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ((AlertDialog) calendar.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Misc.getDateText(a, Misc.currentDateMillis()),
                ((TextView) a.findViewById(R.id.alarm_startdate_textview)).getText().toString());

        // Name and voice text with its live result.
        ((TextView) a.findViewById(R.id.alarm_name_edit)).setText("Bob");
        ((CheckBox) a.findViewById(R.id.alarm_voice_flag_checkbox)).setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm_voice_detail_layout).getVisibility());
        ((TextView) a.findViewById(R.id.alarm_voice_pattern_edit)).setText("[name], get up");
        // The result field updates live, replacing [name] with the name typed just before.
        assertEquals("Bob, get up", ((TextView) a.findViewById(R.id.alarm_voice_result_edit)).getText().toString());
        ((TextView) a.findViewById(R.id.alarm_vibrate_pattern_edit)).setText("500 200 500");

        // Sound file from the ringtone picker.
        a.findViewById(R.id.alarm_sound_file_layout).performClick();
        // Tapping the file row starts the ringtone picker for a result; the picked URI is then
        // delivered as that result.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri bell = Uri.parse("file:///sdcard/bell.mp3");
        shadowOf(a).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));

        // Sound folder from the folder dialog: tap a subfolder, then OK.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs returns false when the folder already exists, so isDirectory covers a second run.
        assertTrue(music.mkdirs() || music.isDirectory());
        ((RadioButton) a.findViewById(R.id.alarm_sound_source_folder_radiobutton)).setChecked(true);
        assertFalse(((RadioButton) a.findViewById(R.id.alarm_sound_source_file_radiobutton)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm_sound_folder_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.alarm_sound_file_layout).getVisibility());
        a.findViewById(R.id.alarm_sound_folder_layout).performClick();
        idle();
        DialogFragment folders = (DialogFragment) a.getFragmentManager().findFragmentByTag("DialogFragment");
        ListView fl = ((AlertDialog) folders.getDialog()).getListView();
        int musicRow = -1;
        // Finds the "Music" row by its text; if absent, the row stays -1.
        for (int i = 0; i < fl.getAdapter().getCount(); i++) if ("Music".equals(fl.getAdapter().getItem(i))) musicRow = i;
        fl.performItemClick(null, musicRow, musicRow);
        ((AlertDialog) folders.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The folder label shows the canonical path of the chosen folder.
        assertEquals(music.getCanonicalPath(), ((TextView) a.findViewById(R.id.alarm_sound_folder)).getText().toString());

        // Sliders, with their labels.
        drag(a.findViewById(R.id.alarm_snooze_seekbar), 6);
        assertEquals("Snooze: 10 minutes", ((TextView) a.findViewById(R.id.alarm_snooze_label)).getText().toString());
        drag(a.findViewById(R.id.alarm_autostop_seekbar), 0);
        assertEquals("Stop by itself after: never", ((TextView) a.findViewById(R.id.alarm_autostop_label)).getText().toString());
        drag(a.findViewById(R.id.alarm_vibrate_delay_seekbar), 2);
        drag(a.findViewById(R.id.alarm_sound_delay_seekbar), 3);
        drag(a.findViewById(R.id.alarm_fade_seekbar), 6);
        drag(a.findViewById(R.id.alarm_volume_seekbar), 7);
        assertEquals("Volume: 70%", ((TextView) a.findViewById(R.id.alarm_volume_label)).getText().toString());
        save(a);

        AlarmInfo saved = AlarmInfo.createById(app, seed.getId());
        // Today's date is stored as its UTC-midnight millis, not the local date.
        assertEquals(Misc.currentDateMillis(Misc.TIMEZONE_UTC), saved.getStartDateMillisUTC());
        assertEquals("Bob", saved.getName());
        assertTrue(saved.getVoiceFlag());
        assertEquals("[name], get up", saved.getVoiceText());
        assertEquals("500 200 500", saved.getVibratePatternText());
        assertEquals(bell.toString(), saved.getSoundFileUriString());
        // With the folder radio button checked, the source id stored is 50; the file URI is kept
        // as well.
        assertEquals(50, saved.getSoundSourceId());
        assertEquals(music.getCanonicalPath(), saved.getSoundFolder());
        assertEquals(10, saved.getSnoozeMinutes());
        assertEquals(0, saved.getAutostopSeconds());
        assertEquals(5, saved.getVibrateDelaySeconds());
        assertEquals(10, saved.getSoundDelaySeconds());
        assertEquals(60, saved.getFadeInSeconds());
        assertEquals(70, saved.getVolumePercent());

        // Opened again, the form shows what was saved.
        a = open(CustomInfo.ActionKind.EDIT, seed.getId()).get();
        assertEquals("[name], get up", ((TextView) a.findViewById(R.id.alarm_voice_pattern_edit)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.alarm_sound_source_folder_radiobutton)).isChecked());
        assertEquals(music.getCanonicalPath(), ((TextView) a.findViewById(R.id.alarm_sound_folder)).getText().toString());
        // On reopening, stored values convert back to the same progress positions that were
        // dragged.
        assertEquals(6, ((SeekBar) a.findViewById(R.id.alarm_snooze_seekbar)).getProgress());
        assertEquals(3, ((SeekBar) a.findViewById(R.id.alarm_sound_delay_seekbar)).getProgress());
        assertEquals(6, ((SeekBar) a.findViewById(R.id.alarm_fade_seekbar)).getProgress());
        assertEquals(7, ((SeekBar) a.findViewById(R.id.alarm_volume_seekbar)).getProgress());
    }

    /**
     * Takes the next queued service start, or returns null when the queue is empty; it must be
     * AlarmAlertService, and the alarm comes from its INFO_KEY extra.
     */
    static AlarmInfo startedAlert(Application app) {
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) return null;
        assertEquals(AlarmAlertService.class.getName(), service.getComponent().getClassName());
        return service.getParcelableExtra(AlarmInfo.INFO_KEY);
    }

    @Test
    public void previewAndTestWithScreenLockStartTheFormsAlert() {
        ActivityController<AlarmInfoActivity> c = open(CustomInfo.ActionKind.ADD, -1);
        AlarmInfoActivity a = c.get();
        ((TextView) a.findViewById(R.id.alarm_name_edit)).setText("Try me");
        // Preview sends the unsaved form contents as a testing alarm.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        AlarmInfo preview = startedAlert(app);
        assertEquals("Try me", preview.getName());
        assertTrue(preview.isTesting());

        // Test with screen lock: the lock key pauses the editor, the alert comes after 20 s.
        a.findViewById(R.id.alarm_test_with_sleep_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("DialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        // Pausing the editor stands for the lock key; the countdown runs on.
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        // After 18 s nothing has started; by 21 s the 20-second countdown has fired and closed its
        // dialog.
        assertNull(startedAlert(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlarmInfo test = startedAlert(app);
        assertEquals("Try me", test.getName());
        assertTrue(test.isTesting());
        assertFalse(dialog.isShowing());
        c.resume();
        idle();

        // Cancel stops the countdown.
        a.findViewById(R.id.alarm_test_with_sleep_button).performClick();
        idle();
        dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("DialogFragment")).getDialog();
        // Negative cancels the countdown, so even 30 s later no alert is queued.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(dialog.isShowing());
        assertNull(startedAlert(app));
    }

    /**
     * Local-time millis for the given fields, with a 0-based month; clear() zeroes seconds and
     * milliseconds.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Worked dates from Monday 7 January 2030 at 7:30, with now at 10:00 that day, so today's time
     * has already passed.
     */
    @Test
    public void calcNextMillisFollowsEachRepeatKind() {
        long alarm = at(2030, Calendar.JANUARY, 7, 7, 30); // a Monday
        long now = at(2030, Calendar.JANUARY, 7, 10, 0);
        RepeatData r = new RepeatData();
        r.setDefaultValues();
        assertEquals("off: the next such time", at(2030, 0, 8, 7, 30), r.calcNextMillis(alarm, now));
        assertEquals("not yet passed today", at(2030, 0, 7, 7, 30), r.calcNextMillis(alarm, at(2030, 0, 7, 6, 0)));
        r.setRepeatId(RepeatData.Constraints.REPEAT_EVERYDAY);
        assertEquals(at(2030, 0, 8, 7, 30), r.calcNextMillis(alarm, now));
        r.setRepeatId(RepeatData.Constraints.REPEAT_EVERYWEEK);
        r.setEveryweek(Calendar.TUESDAY, true);
        r.setEveryweek(Calendar.WEDNESDAY, true);
        // Tuesday the 8th and Wednesday the 9th are excluded, so Thursday the 10th comes next.
        assertEquals("Tue and Wed excluded", at(2030, 0, 10, 7, 30), r.calcNextMillis(alarm, now));
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) r.setEveryweek(day, true);
        // Stored as 126 (at most six days off): the rule armed is the rule stored, Sunday on.
        assertEquals("every day excluded", at(2030, 0, 13, 7, 30), r.calcNextMillis(alarm, now));
        r.setRepeatId(RepeatData.Constraints.REPEAT_EVERYMONTH);
        r.setEverymonth(1, false);
        // Clearing the only monthly day leaves an empty mask, stored as the 1st; the 1st of
        // January has passed, so the 1st of February is next.
        assertEquals("no day of the month: stored as the 1st", at(2030, 1, 1, 7, 30), r.calcNextMillis(alarm, now));
        // 1 << 19 is bit 19, which is day 20, giving the 20th of this month.
        r.setEverymonthIncludeMask(1 << 19);
        assertEquals("the 20th", at(2030, 0, 20, 7, 30), r.calcNextMillis(alarm, now));
        assertEquals("an empty month mask falls back to the 1st", 1, RepeatData.adjustEverymonthIncludeMask(0));
        r.setRepeatId(RepeatData.Constraints.REPEAT_SCHEDULE);
        r.setScheduleWorkdays(2);
        r.setScheduleHolidays(2);
        // With 2 on and 2 off from the 7th, the 7th and 8th are workdays, the 9th and 10th are
        // off, and the 11th works again.
        assertEquals("day 1 of 2/2 works", at(2030, 0, 8, 7, 30), r.calcNextMillis(alarm, now));
        assertEquals("days 2, 3 are off", at(2030, 0, 11, 7, 30), r.calcNextMillis(alarm, at(2030, 0, 9, 10, 0)));
        // A start date still ahead is itself the next time.
        assertEquals("a start still ahead", at(2030, 0, 20, 7, 30), r.calcNextMillis(at(2030, 0, 20, 7, 30), now));
    }

    /**
     * Progress and value conversions for the sliders, including snapping and clamping of
     * out-of-range input.
     */
    @Test
    public void sliderParamsConvertBothWays() {
        AlarmsTable.Constraints.IntStepParams snooze = AlarmsTable.Constraints.SNOOZE_PARAMS;
        assertEquals(16, snooze.getProgressMax());
        // Pairs of value and progress: steps of one up to 5, then 10 at progress 6, and 60 at the
        // maximum progress of 16.
        int[][] snoozePairs = {{0, 0}, {3, 3}, {5, 5}, {10, 6}, {60, 16}};
        for (int[] p : snoozePairs) {
            assertEquals(p[1], snooze.convertValueToProgress(p[0]));
            assertEquals(p[0], snooze.convertProgressToValue(p[1]));
        }
        // 23 snaps to the step 20, and 99 clamps to the maximum 60.
        assertEquals(20, snooze.adjustValue(23));
        assertEquals(60, snooze.adjustValue(99));
        assertEquals(30, AlarmsTable.Constraints.AUTOSTOP_PARAMS.adjustValue(25));
        assertEquals(7, AlarmsTable.Constraints.AUTOSTOP_PARAMS.convertValueToProgress(25));
        // A progress beyond the maximum gives the largest autostop value, 3600.
        assertEquals(3600, AlarmsTable.Constraints.AUTOSTOP_PARAMS.convertProgressToValue(99));
        assertEquals(300, AlarmsTable.Constraints.ALERT_DELAY_PARAMS.convertProgressToValue(13));
        assertEquals(3, AlarmsTable.Constraints.FADE_IN_PARAMS.convertValueToProgress(35));
        assertEquals(10, AlarmsTable.Constraints.VOLUME_PARAMS.convertValueToProgress(100));
        assertEquals(0, RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertValueToProgress(1));
        assertEquals(14, RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.convertProgressToValue(13));
        // Schedule days run from 1 at progress 0 up to 14, so 20 clamps to 14.
        assertEquals(14, RepeatData.Constraints.SCHEDULE_DAYS_PARAMS.adjustValue(20));
    }
}
