/*
 * Robolectric tests drive MainActivity's alarms page through its real views, menu callbacks and
 * dialogs, then check the stored AlarmInfo records, the toasts and the alert timer scheduled in
 * the shadow AlarmManager. setUp lines the shadow clock up with the host clock and runs loader
 * AsyncTasks inline, so idling the main looper is enough to deliver query results. The helpers
 * start the activity and find the page fragment, lay out the ListView so its rows exist, gather
 * visible texts, seed records, follow started activities, and fire context-menu items and dialog
 * buttons. Each test acts, idles the looper, and only then asserts, because saves, reloads and
 * dialogs finish on later looper turns.
 */
package com.gmail.sikambr.alarmius.alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.settings.SettingsValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The alarms page: list, add, open, row menu, on/off toggle and template. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    /**
     * armedAt matches scheduled alarms by this action to pick out the alert timer from any other
     * PendingIntent alarm.
     */
    static final String ALERT_ACTION = "com.gmail.sikambr.alarmius.ALARM_ALERT_ON_TIMER";

    /**
     * Set by startMain, so a test that seeds records before calling it gets them in the first
     * load, and one that seeds afterwards relies on the page reloading.
     */
    ActivityController<MainActivity> main;
    /**
     * Found through the tag format android:switcher:<pager id>:<position>, here position 0.
     */
    AlarmListFragment list;
    Context context;

    /**
     * Runs before each test. The clock step advances the shadow clock by the host time minus the
     * shadow time, so both read the same afterwards; the Today/Tomorrow and next-time assertions
     * compare app values with System.currentTimeMillis.
     */
    @Before
    public void setUp() {
        // The host's clock is the machine's, as the start class sets it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        SettingsValues.invalid();
        context = RuntimeEnvironment.getApplication();
        // The loaders' queries run at once, so idling the main looper delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- helpers ------------------------------------------------------------------------------

    static void idle() {
        // Runs every task due on the main looper. Without it, posted loader results, dialog clicks
        // and saves would not have happened yet when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startMain() {
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the first loader query reach the list before the fragment is read.
        idle();
        list = (AlarmListFragment) main.get().getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_id + ":0");
    }

    /**
     * Returns the texts in depth-first order, parents before children.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE drops its whole subtree, so hidden labels such as an
        // off alarm's date and repeat are not counted.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text are skipped, so blank placeholders do not change the counts
        // the tests assert.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Call again after each change: the ListView creates child rows only during layout, so without
     * the measure and layout here getChildCount stays 0.
     */
    ListView listView() {
        ListView lv = list.getListView();
        // The exact 1080 by 3000 size gives room for every row the tests read with getChildAt.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 3000);
        return lv;
    }

    /** The time the alert timer is armed for, or null when none is armed. */
    static Long armedAt(Context context) {
        // Walks every alarm in the shadow AlarmManager and returns the trigger time of the first
        // one whose PendingIntent carries ALERT_ACTION.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped before the saved intent is read.
            if (a.operation != null && ALERT_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a.triggerAtTime;
        }
        // Null is what the tests expect once no alarm is active.
        return null;
    }

    /** An alarm stored through the app's own record class. */
    static long seed(Context context, String name, int hour, int minute, int repeatId) {
        // Builds the record through the same ADD path the editor uses; its id is read only after
        // save.
        AlarmInfo info = AlarmInfo.createFor(context, CustomInfo.ActionKind.ADD, -1);
        info.setName(name);
        info.setTime(hour, minute);
        info.getRepeatData().setRepeatId(repeatId);
        // State 1 is on; the tests set 0 for off, which isActive then reports as false.
        info.setStateId(1);
        // Fails here if saving fails, not later on a missing row.
        assertTrue(info.save(context));
        return info.getId();
    }

    /** Builds the activity the app started last, as the system would. */
    static <T extends android.app.Activity> ActivityController<T> next(android.app.Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the started intent hands its extras to the new activity.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    boolean contextItem(int id, long recId) {
        // RoboMenuItem carries only an id, so getMenuInfo is overridden to supply
        // AdapterContextMenuInfo with no target view, position 0 and recId as the row id.
        MenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, recId);
            }
        };
        // Activity.onMenuItemSelected with FEATURE_CONTEXT_MENU goes to onContextItemSelected,
        // which the framework also offers to fragments; the result says whether anything handled
        // the item.
        boolean handled = main.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
        return handled;
    }

    static void clickDialog(android.app.Activity activity, int which) {
        // The confirmation is looked up by the fragment tag "DialogFragment"; a test fails here if
        // no such dialog is showing.
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DialogFragment");
        ((AlertDialog) f.getDialog()).getButton(which).performClick();
        idle();
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void listShowsRowsSortedByTimeOrEmptyText() {
        // The page starts with no records, so only the empty text is shown.
        startMain();
        assertTrue(texts(list.getView()).contains("No alarms"));

        long evening = seed(context, "Evening", 18, 30, RepeatData.Constraints.REPEAT_EVERYDAY);
        long morning = seed(context, "Morning", 7, 15, RepeatData.Constraints.REPEAT_OFF);
        // Morning is turned off after seeding, so the list holds one on row and one off row.
        AlarmInfo off = AlarmInfo.createById(context, morning);
        off.setStateId(0);
        off.save(context);
        // Lets the page reload after the saves that happened behind its back.
        idle();

        ListView lv = listView();
        assertEquals(2, lv.getChildCount());
        List<String> first = texts(lv.getChildAt(0)), second = texts(lv.getChildAt(1));
        // Morning comes first even though it was seeded second and is off, so rows are ordered by
        // time of day.
        assertEquals(morning, lv.getItemIdAtPosition(0));
        assertTrue(first.toString(), first.contains("7:15") && first.contains("AM") && first.contains("Morning"));
        // The three texts are time, AM and name; the date and repeat labels are hidden.
        assertEquals("an off alarm shows no date and no repeat", 3, first.size());
        // 18:30 shows as 6:30 and PM, the 12-hour format of the test locale.
        assertTrue(second.toString(), second.contains("6:30") && second.contains("PM") && second.contains("Evening") && second.contains("Every day"));
        TextView date = lv.getChildAt(1).findViewById(R.id.date_textview);
        // Today or Tomorrow depending on whether 18:30 has passed on the host clock.
        assertTrue(date.getText().toString(), date.getText().toString().matches("Today|Tomorrow"));
        // The state icon tells on from off.
        assertNotSame(((android.widget.ImageView) lv.getChildAt(0).findViewById(R.id.state_image)).getDrawable().getConstantState(),
                ((android.widget.ImageView) lv.getChildAt(1).findViewById(R.id.state_image)).getDrawable().getConstantState());
    }

    @Test
    public void addSavesArmsAndToasts_cancelSavesNothing() {
        startMain();
        list.getView().findViewById(R.id.btn_add).performClick();
        AlarmInfoActivity editor = next(main.get(), AlarmInfoActivity.class).get();
        ((TextView) editor.findViewById(R.id.alarm_name_edit)).setText("Morning");
        // The positive action saves and finishes the editor; idle then lets the toast and list
        // reload happen.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        assertTrue(editor.isFinishing());
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        ListView lv = listView();
        assertEquals(1, lv.getAdapter().getCount());
        AlarmInfo saved = AlarmInfo.createById(context, lv.getItemIdAtPosition(0));
        assertEquals("Morning", saved.getName());
        assertTrue(saved.isActive());
        assertTrue(saved.getNextMillis() > System.currentTimeMillis());
        // The timer must be armed at exactly the saved next time, boxed to compare with armedAt's
        // Long.
        assertEquals(Long.valueOf(saved.getNextMillis()), armedAt(context));

        // Cancel leaves the list as it was.
        list.getView().findViewById(R.id.btn_add).performClick();
        editor = next(main.get(), AlarmInfoActivity.class).get();
        // The negative action finishes the editor without saving.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_negative));
        assertTrue(editor.isFinishing());
        idle();
        assertEquals(1, listView().getAdapter().getCount());

        // An empty name is stored empty and shown as "Alarm" where a title is needed.
        list.getView().findViewById(R.id.btn_add).performClick();
        editor = next(main.get(), AlarmInfoActivity.class).get();
        ((TextView) editor.findViewById(R.id.alarm_name_edit)).setText("  ");
        // A name of spaces only is saved.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        idle();
        long unnamed = listView().getItemIdAtPosition(1);
        // Stored as null, not as the spaces.
        assertNull(AlarmInfo.createById(context, unnamed).getName());
        assertEquals("Alarm", AlarmInfo.getNameById(context, unnamed));
    }

    @Test
    public void openByTapEditSave_lockedOpensReadOnly() {
        // Seeded before startMain, so the first load shows it at position 0.
        long id = seed(context, "Run", 6, 0, RepeatData.Constraints.REPEAT_OFF);
        startMain();
        ListView lv = listView();
        // The row id passed here is the record id the editor opens on.
        lv.performItemClick(lv.getChildAt(0), 0, id);
        ActivityController<AlarmInfoActivity> c = next(main.get(), AlarmInfoActivity.class);
        AlarmInfoActivity editor = c.get();
        assertEquals("Run", ((TextView) editor.findViewById(R.id.alarm_name_edit)).getText().toString());
        ((android.widget.TimePicker) editor.findViewById(R.id.alarm_time_picker)).setCurrentHour(9);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        idle();
        // Seeded at 6:00 with the hour changed to 9, so the stored time is 540 minutes after
        // midnight.
        assertEquals(9 * 60, AlarmInfo.createById(context, id).getTimeMinutes());
        // Editing replaces the record, so the count stays 1.
        assertEquals(1, listView().getAdapter().getCount());

        // Lock from the row menu, then open from the row menu: read-only with Close only.
        assertTrue(contextItem(R.id.lock, id));
        assertTrue(AlarmInfo.createById(context, id).getLockFlag());
        assertTrue(contextItem(R.id.open, id));
        editor = next(main.get(), AlarmInfoActivity.class).get();
        // A locked alarm opens with its inputs disabled.
        assertFalse(editor.findViewById(R.id.alarm_name_edit).isEnabled());
        assertFalse(editor.findViewById(R.id.alarm_snooze_seekbar).isEnabled());
        // The options menu is built by hand into a RoboMenu to read which items are visible.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_close).isVisible());
        assertFalse(menu.findItem(R.id.action_positive).isVisible());
    }

    @Test
    public void rowMenuCloneDeleteLockUnlockSkip() {
        // The trailing number in "Gym #2" is what the clone name is checked against.
        long early = seed(context, "Gym #2", 5, 0, RepeatData.Constraints.REPEAT_EVERYDAY);
        long late = seed(context, "Late", 23, 0, RepeatData.Constraints.REPEAT_OFF);
        startMain();

        // Clone: the editor opens on "Gym #3", saving adds a row.
        assertTrue(contextItem(R.id.clone, early));
        AlarmInfoActivity editor = next(main.get(), AlarmInfoActivity.class).get();
        assertEquals("Gym #3", ((TextView) editor.findViewById(R.id.alarm_name_edit)).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        idle();
        assertEquals(3, listView().getAdapter().getCount());
        // The clone keeps 5:00, so it sorts between the original and the 23:00 row.
        long clone = listView().getItemIdAtPosition(1);
        assertEquals("Gym #3", AlarmInfo.createById(context, clone).getName());

        // Skip next moves the everyday alarm one day on; an off alarm cannot be skipped.
        long next = AlarmInfo.createById(context, early).getNextMillis();
        assertTrue(contextItem(R.id.skip_next, early));
        // Allows one hour either way around the next day, which covers a daylight-saving shift.
        assertEquals(next + 24 * 3600_000L, AlarmInfo.createById(context, early).getNextMillis(), 3600_000L);
        AlarmInfo lateInfo = AlarmInfo.createById(context, late);
        // Late is turned off here, so only the two 5:00 alarms stay active for the arming checks
        // below.
        lateInfo.setStateId(0);
        lateInfo.save(context);

        // Delete asks; No keeps, Yes deletes, says so and re-arms the next alarm.
        assertTrue(contextItem(R.id.delete, clone));
        clickDialog(main.get(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AlarmInfo.createById(context, clone));
        // Early was skipped to the next day, so the clone at 5:00 is now the soonest and stays
        // armed after No.
        assertEquals(Long.valueOf(AlarmInfo.createById(context, clone).getNextMillis()), armedAt(context));
        assertTrue(contextItem(R.id.delete, clone));
        clickDialog(main.get(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alarm deleted", ShadowToast.getTextOfLatestToast());
        assertNull(AlarmInfo.createById(context, clone));
        // With the clone gone, the skipped early alarm is the only active one left and is armed.
        assertEquals(Long.valueOf(AlarmInfo.createById(context, early).getNextMillis()), armedAt(context));
        assertEquals(2, listView().getAdapter().getCount());

        // Lock at once; unlock only after Yes.
        assertTrue(contextItem(R.id.lock, early));
        assertTrue(AlarmInfo.createById(context, early).getLockFlag());
        assertTrue(contextItem(R.id.unlock, early));
        // Unlock only asks at first, so the flag stays set until Yes.
        assertTrue(AlarmInfo.createById(context, early).getLockFlag());
        clickDialog(main.get(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AlarmInfo.createById(context, early).getLockFlag());

        // Deleting the last active alarm disarms the timer.
        assertTrue(contextItem(R.id.delete, early));
        clickDialog(main.get(), DialogInterface.BUTTON_POSITIVE);
        // Late is off and the clone is gone, so deleting early leaves nothing to arm.
        assertNull(armedAt(context));
    }

    @Test
    public void deleteConfirmedAfterRecreateReachesThePage() {
        long id = seed(context, "Keep?", 8, 0, RepeatData.Constraints.REPEAT_OFF);
        startMain();
        assertTrue(contextItem(R.id.delete, id));
        // Rebuilds the activity with the confirmation still showing; Yes must still reach the
        // rebuilt page and delete.
        main.recreate();
        idle();
        clickDialog(main.get(), DialogInterface.BUTTON_POSITIVE);
        assertNull(AlarmInfo.createById(context, id));
    }

    @Test
    public void rowToggleSwitchesOnOff_lockedRowShakes() {
        long id = seed(context, "Nap", 14, 0, RepeatData.Constraints.REPEAT_OFF);
        startMain();
        // The state area toggles the alarm off and disarms the timer; a second tap turns it back
        // on.
        listView().getChildAt(0).findViewById(R.id.state_layout).performClick();
        idle();
        assertFalse(AlarmInfo.createById(context, id).isActive());
        assertNull(armedAt(context));
        listView().getChildAt(0).findViewById(R.id.state_layout).performClick();
        idle();
        assertTrue(AlarmInfo.createById(context, id).isActive());
        assertNotNull(armedAt(context));

        contextItem(R.id.lock, id);
        View state = listView().getChildAt(0).findViewById(R.id.state_layout);
        state.performClick();
        // Checked before idle, while the shake animation is still set on the view.
        assertNotNull("a locked row shakes", state.getAnimation());
        idle();
        // The tap on the locked row did not change the state.
        assertTrue(AlarmInfo.createById(context, id).isActive());
    }

    @Test
    public void templateEditedFromMenu_savedFromEditor_usedByNewAlarms() {
        startMain();
        // The template is opened from the options menu of the main activity.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_template));
        AlarmInfoActivity editor = next(main.get(), AlarmInfoActivity.class).get();
        // The template editor hides the key section.
        assertEquals(View.GONE, editor.findViewById(R.id.key_layout).getVisibility());
        ((android.widget.SeekBar) editor.findViewById(R.id.alarm_snooze_seekbar)).setProgress(6); // 10 minutes
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_positive));
        idle();
        // The template is stored as record 0 and is not listed as an alarm.
        assertEquals(10, AlarmInfo.createById(context, 0).getSnoozeMinutes());
        assertEquals(0, listView().getAdapter().getCount());

        // A new alarm starts from the template; Save as template (after Yes) replaces it.
        list.getView().findViewById(R.id.btn_add).performClick();
        editor = next(main.get(), AlarmInfoActivity.class).get();
        android.widget.SeekBar snooze = editor.findViewById(R.id.alarm_snooze_seekbar);
        // A new alarm starts with the template's snooze position.
        assertEquals(6, snooze.getProgress());
        snooze.setProgress(3);
        // Save as template first asks; the dialog is on the editor, so clickDialog is given the
        // editor.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_as_template));
        idle();
        clickDialog(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, AlarmInfo.createById(context, 0).getSnoozeMinutes());
        // Saving as a template leaves the editor open and adds no row.
        assertFalse(editor.isFinishing());
        assertEquals(0, listView().getAdapter().getCount());
    }
}
