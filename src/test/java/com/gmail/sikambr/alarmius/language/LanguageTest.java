/*
 * Robolectric tests of the language screen that the main activity opens. They wait for the
 * background-loaded list, filter it through the search view, pick rows, and then check the stored
 * locale code, the scheduled restart and the killed process. setUp resets shared static state
 * before each test: it calls SettingsValues.invalid, clears LanguageUtils.currentLocaleCode and
 * clears the record of killed processes. The second test checks how LanguageUtils parses codes and
 * that the screen title names the code in force.
 */
package com.gmail.sikambr.alarmius.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.gmail.sikambr.alarmius.MainActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.settings.SettingsValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * The Robolectric application, fetched again for each test; it gives the default preferences
     * and the AlarmManager.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsValues.invalid();
        // storedCodeNamesTheCurrentLanguage sets this static to "en"; if it were not cleared, a
        // later test could read "English" in the title where "By default" is expected.
        LanguageUtils.currentLocaleCode = null;
        // The first test asserts that Process.myPid() was killed, so an earlier recorded kill must
        // not satisfy it.
        ShadowProcess.clearKilledProcesses();
    }

    /** The list loads and filters on background threads: let the loopers run until it has count rows. */
    private static ListAdapter waitForRows(ListView list, int count) throws InterruptedException {
        // Runs up to 2000 rounds of 10 ms, about 20 seconds, and stops as soon as the adapter
        // exists with exactly count rows; if time runs out, the assertion below fails and reports
        // the actual count.
        for (int i = 0; i < 2000 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            Thread.sleep(10);
            // The sleep gives the background threads time, and idling the main looper then runs
            // whatever they posted back to it.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
        return list.getAdapter();
    }

    @Test
    public void languagesListFilterAndStoreTheChoice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A release build hides the menu item; debug and demo builds show it and it opens the screen.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_language).isVisible());
        // Selecting the hidden item directly still starts the screen, and the next line reads that
        // start from the shadow's recorded intents.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_language));
        // Launch flags on the screen's intent do not reach the restart's PendingIntent.
        Intent intent = shadowOf(main).getNextStartedActivity().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        // With no code in force the title ends in "By default".
        assertEquals("Alarmius - By default", activity.getTitle().toString());

        // The screen's content is a LocalFragment placed in android.R.id.content.
        LanguageActivity.LocalFragment fragment = (LanguageActivity.LocalFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        // Only res/values exists, and its locale_code is "en".
        ListAdapter rows = waitForRows(list, 2);
        assertEquals("By default", rows.getItem(0).toString());
        assertEquals("English", rows.getItem(1).toString());

        // Passing false to setQuery only changes the filter text. Matching is by substring
        // regardless of case: "def" finds "By default" and "eng" finds "English".
        fragment.mSearchView.setQuery("def", false);
        assertEquals("By default", waitForRows(list, 1).getItem(0).toString());
        fragment.mSearchView.setQuery("eng", false);
        assertEquals("English", waitForRows(list, 1).getItem(0).toString());

        // The "eng" filter is still in place, so position 0 is the English row and its code "en"
        // is stored.
        list.performItemClick(null, 0, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("en", prefs.getString("locale_code", null));
        // The app restarts: the screen is scheduled again and the process ends.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(LanguageActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // Under Robolectric the kill is only recorded, so the same fragment stays usable below.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // "By default" removes the stored code.
        fragment.mSearchView.setQuery("", false);
        // Clearing the filter brings back both rows, and position 0 is "By default" again.
        waitForRows(list, 2);
        list.performItemClick(null, 0, 0);
        assertNull(prefs.getString("locale_code", null));
    }

    @Test
    public void storedCodeNamesTheCurrentLanguage() {
        // The code is trimmed and split at the underscore into language and country; a blank code
        // gives null.
        assertEquals(new Locale("zh", "CN", ""), LanguageUtils.decodeLocaleCode(" zh_CN "));
        assertNull(LanguageUtils.decodeLocaleCode("  "));
        // A release build does not read the stored code at the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locale_code", "en").commit();
        LanguageUtils.appOnCreate(app);
        // The stored "en" is not applied, so no current locale is reported.
        assertNull(LanguageUtils.getCurrentLocale());
        // A code in force shows in the language screen's title.
        LanguageUtils.currentLocaleCode = "en";
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals("Alarmius - English", activity.getTitle().toString());
    }
}
