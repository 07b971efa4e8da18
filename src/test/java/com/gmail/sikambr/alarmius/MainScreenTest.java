/*
 * Robolectric tests of the main screen: the three tabs, the options menu and its page submenu, the
 * pages' empty lists, the screens the menu opens, the about screen, and a refresh after a
 * time-zone change. start() builds every main screen from the launcher intent and idles the
 * looper, so pages and loader results are in place. optionsMenu fills a separate popup menu
 * through onCreateOptionsMenu, and later checks read that same object, so they prove that page
 * changes update its items. No contacts permission is granted, so the birthdays page shows its
 * permission text.
 */
package com.gmail.sikambr.alarmius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.alarms.AlarmInfoActivity;
import com.gmail.sikambr.alarmius.database.DatabaseActivity;
import com.gmail.sikambr.alarmius.settings.SettingsActivity;
import com.gmail.sikambr.alarmius.tasks.TaskInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Idles the main looper after setup so pager pages and their loads have finished before
        // any check.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The options menu as the window makes it: a real menu filled by onCreateOptionsMenu. */
    private static Menu optionsMenu(MainActivity activity) {
        Menu menu = new PopupMenu(activity, activity.tabsPanel).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager_id);
    }

    private static String tabText(MainActivity activity, int i) {
        return ((TextView) activity.tabsPanel.getChildAt(i)).getText().toString();
    }

    private static String emptyText(MainActivity activity, int page) {
        // Finds a page fragment by a tag made of the pager id and the page index. It returns the
        // list's empty text, or null when the list has rows.
        View pageView = activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_id + ":" + page).getView();
        ListView list = (ListView) pageView.findViewById(android.R.id.list);
        return list.getCount() == 0 ? ((TextView) list.getEmptyView()).getText().toString() : null;
    }

    @Test
    public void opensWithThreeTabsTheOptionsMenuAndEachPageList() {
        MainActivity activity = start().get();
        assertEquals(3, activity.tabsPanel.getChildCount());
        assertEquals("Alarms", tabText(activity, 0));
        assertEquals("Tasks", tabText(activity, 1));
        assertEquals("Birthdays", tabText(activity, 2));
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_test).isVisible());
        // The page submenu holds one entry per tab.
        assertEquals(3, menu.findItem(R.id.action_pager).getSubMenu().size());
        assertEquals("No alarms", emptyText(activity, 0));
        assertEquals("No tasks", emptyText(activity, 1));
        // Moving to page 2 and idling makes sure the birthdays fragment and its view exist before
        // the list is read.
        pager(activity).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // READ_CONTACTS is not granted here, so the fragment shows the permission text and starts
        // no loader.
        assertEquals("No permission to read the contacts", emptyText(activity, 2));
    }

    @Test
    public void pagesSwitchByTabSwipeAndSubmenuAndTheChoiceIsKept() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Made once; the checks below read its items after each page change, so the screen must
        // update this menu in place.
        Menu menu = optionsMenu(activity);

        activity.tabsPanel.getChildAt(1).performClick();          // tab
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Tasks", menu.findItem(R.id.action_pager).getTitle().toString());
        // The template action is enabled on the alarms and tasks pages and disabled on birthdays,
        // as the checks below show.
        assertTrue(menu.findItem(R.id.action_template).isEnabled());

        // A smooth scroll ends where a swipe would, so the tab selection and menu title must
        // follow the pager.
        pager(activity).setCurrentItem(2, true);                   // where a swipe ends
        ShadowLooper.idleMainLooper();
        assertTrue(activity.tabsPanel.getChildAt(2).isSelected());
        assertFalse(activity.tabsPanel.getChildAt(1).isSelected());
        assertEquals("Birthdays", menu.findItem(R.id.action_pager).getTitle().toString());
        assertFalse(menu.findItem(R.id.action_template).isEnabled());

        // The submenu items use the page index as their id and are found through the top menu, so
        // id 0 selects the alarms page.
        assertTrue(menu.performIdentifierAction(0, 0));            // page submenu: Alarms
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(activity.tabsPanel.getChildAt(0).isSelected());
        assertTrue(menu.findItem(R.id.action_template).isEnabled());

        // Picks the tasks page and destroys the screen. A new start must open on tasks again, so
        // the choice is stored outside the activity.
        menu.performIdentifierAction(1, 0);
        controller.pause().stop().destroy();
        MainActivity restarted = start().get();
        assertEquals(1, pager(restarted).getCurrentItem());
        assertEquals("Tasks", optionsMenu(restarted).findItem(R.id.action_pager).getTitle().toString());
    }

    private static Intent next(Application app) {
        // Takes the next recorded started intent from the application's queue, so each call uses
        // up one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void optionsOpenScreensAndTemplateGoesToTheCurrentPage() {
        MainActivity activity = start().get();
        Application app = RuntimeEnvironment.getApplication();
        // Menu clicks only record intents and launch nothing, so the screen stays on page 0 for
        // the template check below.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(app).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_database);
        assertEquals(DatabaseActivity.class.getName(), next(app).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), next(app).getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_template);
        Intent template = next(app);
        assertEquals(AlarmInfoActivity.class.getName(), template.getComponent().getClassName());
        // On page 0 the template opens the alarm editor with the TEMPLATE action kind.
        assertEquals(CustomInfo.ActionKind.TEMPLATE, template.getSerializableExtra("actionKind"));
        pager(activity).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_template);
        // After switching to page 1, the same action opens the task editor instead.
        assertEquals(TaskInfoActivity.class.getName(), next(app).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndItsRowsReact() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.1", ((TextView) about.findViewById(R.id.about_version_summary)).getText().toString());
        // The forum row stays hidden because Setup's check returns false in this environment.
        assertEquals(View.GONE, about.findViewById(R.id.about_forum_4pda_layout).getVisibility());

        about.findViewById(R.id.about_email_layout).performClick();
        assertEquals("No e-mail app is installed", ShadowToast.getTextOfLatestToast());
        // With no mail app registered the handler shows a toast and starts nothing.
        assertEquals(null, shadowOf(about).getNextStartedActivity());

        // Registers a handler for the same mailto intent the about screen builds, so its
        // resolveActivity check now finds one.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:sikambr@gmail.com"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        about.findViewById(R.id.about_email_layout).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The chooser wraps the mail intent, and its EXTRA_INTENT keeps the mailto data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mail.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        about.findViewById(R.id.about_google_play_layout).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gmail.sikambr.alarmius", store.getDataString());
    }

    @Test
    public void timeChangeRefreshesThePagesAfterTheScreenWasStopped() {
        ActivityController<MainActivity> controller = start();
        // A full stop and restart before the broadcast checks that the time-change handling still
        // works once the screen comes back.
        controller.pause().stop().restart().start().resume();
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // Clears earlier notifications so only those caused by the broadcast count.
        resolver.getNotifiedUris().clear();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        boolean birthdaysNotified = false;
        for (ShadowContentResolver.NotifiedUri notified : resolver.getNotifiedUris()) {
            // Passes only if something notified the contacts Data URI after the time-zone
            // broadcast.
            birthdaysNotified |= notified.uri.equals(ContactsContract.Data.CONTENT_URI);
        }
        assertTrue(birthdaysNotified);
    }
}
