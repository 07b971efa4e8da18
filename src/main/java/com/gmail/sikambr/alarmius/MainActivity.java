/*
 * Hosts the app's main screen: a swipeable pager with one page per PageParam entry (alarms, tasks,
 * birthdays), a tab panel, an options menu and an optional log bar. LocalViewPager fans page
 * events out to several listeners, and LocalPagerAdapter keeps the current page index in step with
 * the pager and the menu. NewDayHandler and MainActivityReceiver make page data refresh at each
 * new day and after clock or time zone changes. The current page index is saved in the instance
 * state and in the default shared preferences, and it is restored from them in that order of
 * priority.
 */
package com.gmail.sikambr.alarmius;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.android.common.view.SlidingTabLayout;
import com.gmail.sikambr.alarmius.alarms.AlarmListFragment;
import com.gmail.sikambr.alarmius.birthdays.BirthdayListFragment;
import com.gmail.sikambr.alarmius.database.DatabaseActivity;
import com.gmail.sikambr.alarmius.language.LanguageActivity;
import com.gmail.sikambr.alarmius.settings.SettingsActivity;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alarmius.tasks.TaskListFragment;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MainActivity extends CustomActivity implements View.OnClickListener {
	/**
	 * One entry per pager page; the declaration order of values() sets each page's position, its
	 * submenu item id and its submenu item order.
	 */
	public enum PageParam {
		ALARMS(R.drawable.action_alarm, R.drawable.notify_alarm, R.string.alarms, AlarmListFragment.class, AlarmListFragment.TABLE_CONTENT_URI), //
		TASKS(R.drawable.action_task, R.drawable.notify_task, R.string.tasks, TaskListFragment.class, TaskListFragment.TABLE_CONTENT_URI), //
		BIRHDAY(R.drawable.action_birthday, R.drawable.notify_birthday, R.string.birthdays, BirthdayListFragment.class, BirthdayListFragment.TABLE_CONTENT_URI);

		public final int actionIconId;
		public final int notifyIconId;
		public final int titleTextId;
		public final boolean canTemplate; // Возможность использования
		                                  // шаблонов
		public final Class<? extends Fragment> fragmentClass;
		public final Uri contentUri;

		private PageParam(int actionIconId, int notifyIconId, int titleTextId, Class<? extends Fragment> fragmentClass, Uri contentUri) {
			this.actionIconId = actionIconId;
			this.notifyIconId = notifyIconId;
			this.titleTextId = titleTextId;
			// Templates are allowed for every page except the one whose action icon is the
			// birthday icon, so only BIRHDAY gets false here.
			this.canTemplate = actionIconId != R.drawable.action_birthday;
			this.fragmentClass = fragmentClass;
			this.contentUri = contentUri;
		}

		/**
		 * Any page yields the same launcher intent for the main activity, whichever entry it is
		 * called on.
		 */
		public PendingIntent createStartActivityPendingIntent(Context context) {
			return MainActivity.createStartActivityPendingIntent(context);
		}
	}

	/**
	 * Cached once so that page positions, menu orders and array sizes all index the same fixed
	 * array.
	 */
	public static final PageParam[] PAGE_PARAMS = PageParam.values();
	/**
	 * The same key is used for the saved instance state bundle and for the default shared
	 * preferences.
	 */
	private static final String PAGE_INDEX = "tab";

	/**
	 * On a system time or time zone change, each page's content URI gets a change notification, so
	 * the observers of those URIs reload with the new clock.
	 */
	static class MainActivityReceiver extends CustomReceiver {
		@Override
		public void receive(Context context, Intent intent) {
			ContentResolver cr = context.getContentResolver();
			assert cr != null;
			for (PageParam param : PAGE_PARAMS) {
				// The false argument asks the resolver not to sync this change to the network.
				if (param.contentUri != null)
					cr.notifyChange(param.contentUri, null, false);
			}
		}

		/**
		 * Only the time-set and time-zone broadcasts are taken, with no permission and on the main
		 * thread's handler.
		 */
		void register(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			context.registerReceiver(this, filter, null, null);
		}

		void unregister(Context context) {
			context.unregisterReceiver(this);
		}
	}

	/**
	 * Holds the activity through a weak reference, so a pending delayed message does not keep a
	 * destroyed activity in memory.
	 */
	static class NewDayHandler extends Handler {
		private final WeakReference<MainActivity> wrActivity;

		NewDayHandler(MainActivity activity) {
			wrActivity = new WeakReference<>(activity);
		}

		/**
		 * Drops any earlier pending message first, so repeated starts never leave two timers
		 * running. The delay targets five seconds after Misc.nextDateMillis(). For example, if
		 * that moment is 60000 ms after now, the message fires in 65000 ms.
		 */
		private void start() {
			removeCallbacksAndMessages(null);
			long nowTime = System.currentTimeMillis();
			long newDayTime = Misc.nextDateMillis() + 5000; // Плюс 5 сек.
			long after_ms = newDayTime - nowTime;
			sendEmptyMessageDelayed(0, after_ms);
		}

		public void stop() {
			removeCallbacksAndMessages(null);
		}

		/**
		 * Clearing the reference before removing messages means a message that is already being
		 * handled finds no activity and does not reschedule.
		 */
		public void release() {
			wrActivity.clear();
			removeCallbacksAndMessages(null);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = wrActivity.get();
			if (activity != null) {
				if (activity.pagerAdapter != null) {
					activity.pagerAdapter.newDay(AppUtils.formatLog(getClass(), "handleMessage"));
				}
				start(); // Старт на следующий день
			}
		}
	}

	/**
	 * A plain ViewPager keeps one page-change listener. This subclass installs a single forwarding
	 * listener and turns each later setOnPageChangeListener call into an addition, so the adapter
	 * and any other caller all get the events.
	 */
	static class LocalViewPager extends ViewPager {
		ArrayList<OnPageChangeListener> pageChangeListeners = new ArrayList<>();

		public LocalViewPager(Context context) {
			super(context);
			// The super call is needed here, because the overridden setter below would only add
			// the forwarder to its own list.
			super.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					for (OnPageChangeListener listener : pageChangeListeners)
						listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}

				@Override
				public void onPageSelected(int position) {
					for (OnPageChangeListener listener : pageChangeListeners)
						listener.onPageSelected(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					for (OnPageChangeListener listener : pageChangeListeners)
						listener.onPageScrollStateChanged(state);
				}
			});
		}

		@Override
		public void setOnPageChangeListener(OnPageChangeListener value) {
			pageChangeListeners.add(value);
		}
	}

	/**
	 * Creates the page fragments, tracks the current page index and updates the pager menu item's
	 * icon and title and the template item's enabled state whenever the page changes.
	 */
	static class LocalPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, MenuItem.OnMenuItemClickListener {
		/**
		 * Filled in instantiateItem rather than in getItem, because the framework adapter reuses
		 * fragments already held by the fragment manager without calling getItem. An entry stays
		 * null until its page has been instantiated.
		 */
		private Fragment[] fragments = new Fragment[PAGE_PARAMS.length];
		private final ViewPager pager;
		private int currentPage = 0; // Номер текущей страницы
		private MenuItem pagerMenu; // Кнопка меню с текущей страницей
		private MenuItem templateMenu; // Кнопка меню "Шаблоны"

		public LocalPagerAdapter(Activity activity, ViewPager pager) {
			super(activity.getFragmentManager());
			this.pager = pager;
			pager.setAdapter(this);
			// Through LocalViewPager this adds the adapter as one listener among others instead of
			// replacing them.
			pager.setOnPageChangeListener(this);
		}

		/**
		 * Pages that are not yet instantiated, or that are not PageFragment instances, are
		 * skipped. The sender text is used only for the user log.
		 */
		public void newDay(String sender) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof PageFragment) {
					((PageFragment) fragment).onNewDay();
				}
			}
			if (UserLog.isEnabled()) {
				UserLog.log(getClass(), "newDay", "sender = " + sender);
			}
		}

		static public void checkPageIndex(int index) {
			if (!isValidPageIndex(index)) {
				throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + PAGE_PARAMS.length);
			}
		}

		static public boolean isValidPageIndex(int index) {
			return index >= 0 && index < PAGE_PARAMS.length;
		}

		public boolean isValidCurrentPageIndex() {
			return isValidPageIndex(currentPage);
		}

		public int getCurrentPageIndex() {
			return currentPage;
		}

		public void setCurrentPageIndex(int value) {
			newCurrentPageIndex(value, true);
		}

		// Запасает индекс страницы
		private void newCurrentPageIndex(int value, boolean updatePager) {
			// Clamps out-of-range input to the nearest page. With three pages, -5 becomes 0 and 7
			// becomes 2.
			value = value < 0 ? 0 : (value >= PAGE_PARAMS.length ? PAGE_PARAMS.length - 1 : value);
			currentPage = value;
			// Skipped when the call comes from onPageSelected, where the pager has already moved.
			if (updatePager)
				pager.setCurrentItem(value);
			// Runs after currentPage is set, because updateMenu reads it.
			updateMenu();
		}

		public Fragment getCurrentFragment() {
			// Returns null while the current page's fragment has not been instantiated yet.
			return isValidCurrentPageIndex() ? fragments[getCurrentPageIndex()] : null;
		}

		public PageParam getCurrentParam() {
			return isValidCurrentPageIndex() ? PAGE_PARAMS[getCurrentPageIndex()] : null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Has no bounds check: a position outside PAGE_PARAMS throws
			// ArrayIndexOutOfBoundsException.
			return pager.getContext().getText(PAGE_PARAMS[position].titleTextId);
		}

		private void updateMenu() {
			// Either menu item may still be null before onCreateOptionsMenu has run; each one is
			// updated only once it is known.
			if (pagerMenu != null) {
				pagerMenu.setIcon(PAGE_PARAMS[currentPage].actionIconId);
				pagerMenu.setTitle(PAGE_PARAMS[currentPage].titleTextId);
			}
			if (templateMenu != null) {
				templateMenu.setEnabled(PAGE_PARAMS[currentPage].canTemplate);
			}
		}

		// Запоминает созданные при onCreateOptionsMenu() объекты для
		// последующего обновления при смене страницы
		public void setOptionsMenu(MenuItem pagerMenu, MenuItem templateMenu) {
			this.pagerMenu = pagerMenu;
			this.templateMenu = templateMenu;
			updateMenu();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The framework call either finds an existing fragment by tag or calls getItem. The
			// result is cached in either case.
			Object o = super.instantiateItem(container, position);
			if (o instanceof Fragment) {
				fragments[position] = (Fragment) o;
			}
			return o;
		}

		@Override
		public Fragment getItem(int position) {
			checkPageIndex(position);
			Fragment fragment;
			try {
				// Reflection needs each fragment class to have an accessible no-argument
				// constructor; if creation fails, null is returned.
				fragment = PAGE_PARAMS[position].fragmentClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				fragment = null;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_PARAMS.length;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Do nothing
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing
		}

		@Override
		public void onPageSelected(int position) {
			// Passing false avoids calling setCurrentItem back on the pager that sent this event.
			newCurrentPageIndex(position, false);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The submenu items are given the page index as their order, so the order maps
			// straight to a page.
			setCurrentPageIndex(item.getOrder());
			return true;
		}
	}

	private MainActivityReceiver localReceiver;

	/**
	 * Stays 0 until the first onStart, which marks that there is no earlier date to compare.
	 */
	private long currentDateMillis; // Дата при последнем запуске в формате
	// миллисекунды от 0:00 1-го января 1970 г.
	private NewDayHandler newDayHandler;

	private AdWrapper adWrapper;
	private LocalPagerAdapter pagerAdapter;
	/**
	 * Remains -1 unless the saved instance state held a page index.
	 */
	private int restoredPageIndex = -1; // Страница из активити при повороте
										// экрана

	MenuItem tabsMenu; // Кнопка меню вызова стриниц
	SlidingTabLayout tabsPanel; // Панель вызова страниц
	private LinearLayout logLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Setup.isDebug()) {
			setTitle(getTitle() + " " + AppUtils.getVersionText(this));
		} else if (Setup.for4PDA()) {
			setTitle(getTitle() + " " + "[4pda]");
		}
		setContentView(R.layout.main);

		LinearLayout pagerLayout = (LinearLayout) findViewById(R.id.pager_layout);

		// The tab panel is added before the pager, so it sits above it in the pager layout.
		tabsPanel = new SlidingTabLayout(this);
		pagerLayout.addView(tabsPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ViewPager viewPager = new LocalViewPager(this);
		viewPager.setId(R.id.pager_id);
		// A zero weight with WRAP_CONTENT height in a vertical LinearLayout. The id lets the
		// fragment adapter build stable tags for its fragments.
		pagerLayout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

		// Built before the tab panel is linked, so the adapter's listener is registered first in
		// LocalViewPager's list.
		pagerAdapter = new LocalPagerAdapter(this, viewPager);
		tabsPanel.setViewPager(viewPager);

		// A page from the instance state (such as after a rotation) takes priority. Preferences
		// are read only when none was restored.
		if (savedInstanceState != null) {
			// Страница из активити при повороте экрана
			restoredPageIndex = savedInstanceState.getInt(PAGE_INDEX, -1);
			if (restoredPageIndex != -1) {
				pagerAdapter.setCurrentPageIndex(restoredPageIndex);
			}
		}

		if (restoredPageIndex == -1) {
			// Страница из настроек
			int pageIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt(PAGE_INDEX, -1);
			if (pageIndex != -1) {
				pagerAdapter.setCurrentPageIndex(pageIndex);
			}
		}

		logLayout = (LinearLayout) findViewById(R.id.log_layout);
		((Button) findViewById(R.id.log_open_action)).setOnClickListener(this);
		((Button) findViewById(R.id.log_clear_action)).setOnClickListener(this);

		if (adWrapper != null) {
			View view = adWrapper.getView();
			if (view != null) {
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.main_layout);
				viewGroup.addView(view, viewGroup.indexOfChild(logLayout));
			}
		}

		// Created here but started only in onStart, so no timer runs while the activity is
		// stopped.
		newDayHandler = new NewDayHandler(this);
	}

	public static PendingIntent createStartActivityPendingIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and no flags; the intent matches a normal launcher start.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter always holds a clamped index, so the value saved here is valid.
		if (pagerAdapter != null)
			outState.putInt(PAGE_INDEX, pagerAdapter.getCurrentPageIndex());
	}

	@Override
	public void onDestroy() {
		if (adWrapper != null) {
			adWrapper.destroy();
			adWrapper = null;
		}
		if (newDayHandler != null) {
			// Release rather than stop, so a pending message can no longer reach this activity.
			newDayHandler.release();
			newDayHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here, the counterpart of onStop, which unregisters it.
		localReceiver = new MainActivityReceiver();
		// A new receiver is created on each start and unregistered in onStop, so registrations
		// never pile up.
		localReceiver.register(this);

		if (newDayHandler != null)
			newDayHandler.start();

		// Compares the stored date with the current one to catch a day change that happened while
		// the activity was stopped and the timer was off.
		long lastDateMillis = currentDateMillis;
		currentDateMillis = Misc.currentDateMillis();
		if (lastDateMillis != currentDateMillis) {
			if (lastDateMillis != 0) {
				// Сутки сменились, пока активити была остановлена
				if (pagerAdapter != null)
					pagerAdapter.newDay(AppUtils.formatLog(getClass(), "onStart"));
			}
		}
	}

	@Override
	public void onPause() {
		if (adWrapper != null) {
			adWrapper.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (adWrapper != null) {
			adWrapper.resume();
		}
		super.onResume();
		// Null updates every view, so settings changed in another activity take effect on return.
		updateViewsVisibility(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (localReceiver != null) {
			localReceiver.unregister(this);
			localReceiver = null;
		}
		if (newDayHandler != null)
			newDayHandler.stop();

		// Запоминание для последующего запуска
		int pageIndex = -1;
		if (pagerAdapter != null)
			pageIndex = pagerAdapter.getCurrentPageIndex();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		if (pageIndex == -1)
			editor.remove(PAGE_INDEX);
		else
			editor.putInt(PAGE_INDEX, pageIndex);
		// commit writes synchronously, so the value is on disk before the activity may be killed.
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_options, menu);

		MenuItem testItem = menu.findItem(R.id.action_test);
		// The test item is shown only in debug builds.
		if (testItem != null)
			testItem.setVisible(Setup.isDebug());

		MenuItem langItem = menu.findItem(R.id.action_language);
		if (Setup.isChangeLanguageEnabled() && langItem != null)
			langItem.setVisible(true);

		tabsMenu = menu.findItem(R.id.action_pager);
		// Called before the adapter stores the menu items, so the pager item's show-as-action
		// flags come from the settings first.
		updateViewsVisibility(tabsMenu);
		if (pagerAdapter != null) {
			pagerAdapter.setOptionsMenu(tabsMenu, menu.findItem(R.id.action_template));
		} else {
			Log.e(AppUtils.formatLog(MainActivity.class, "onCreateOptionsMenu", "pagerAdapter=null"));
		}

		if (tabsMenu == null) {
			Log.e(AppUtils.formatLog(MainActivity.class, "onCreateOptionsMenu", "pagerItem=null"));
		} else {
			SubMenu subMenu = tabsMenu.getSubMenu();
			if (subMenu == null) {
				Log.e(AppUtils.formatLog(MainActivity.class, "onCreateOptionsMenu", "pagerItem.getSubMenu()=null"));
			} else {
				// Cleared before it is rebuilt, because this method may run again when the menu is
				// recreated.
				subMenu.clear();
				for (int i = 0; i < PAGE_PARAMS.length; i++) {
					PageParam pageParam = PAGE_PARAMS[i];
					// The id and order are both set to the page index i; onMenuItemClick relies on
					// the order.
					MenuItem item = subMenu.add(Menu.NONE, i, i, getText(pageParam.titleTextId));
					item.setIcon(pageParam.actionIconId);
					item.setOnMenuItemClickListener(pagerAdapter);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_test:
			testOdnako();
			result = true;
			break;
		case R.id.action_language:
			startActivity(new Intent(this, LanguageActivity.class));
			result = true;
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			result = true;
			break;
		case R.id.action_database:
			startActivity(new Intent(this, DatabaseActivity.class));
			result = true;
			break;
		case R.id.action_about:
			startActivity(new Intent(this, AboutActivity.class));
			result = true;
			break;
		// Items not handled here go to the current page's fragment first, then to the base class
		// if the fragment declines or is missing.
		default:
			if (pagerAdapter != null) {
				Fragment fragment = pagerAdapter.getCurrentFragment();
				if (fragment != null) {
					result = fragment.onOptionsItemSelected(item);
				}
			}
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_open_action:
			UserLog.openLog(this);
			break;
		case R.id.log_clear_action:
			// Asks for confirmation first. The clicked view's id is stored in the dialog's action
			// so onDialogClick can tell which request the answer belongs to.
			MessageDialogFragment fragment = new MessageDialogFragment(getText(R.string.log_clear_confirm), MessageDialogFragment.DialogType.CONFIRMATION);
			fragment.setListener(this);
			fragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
			fragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
			fragment.action = v.getId();
			fragment.show(getFragmentManager());
			break;
		}
	}

	@Override
	public boolean onDialogClick(CustomDialogFragment sender, int which) {
		// Only a positive answer to the log-clear request is handled here; other answers fall
		// through to the page and then to the base class.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			switch (sender.action) {
			case R.id.log_clear_action:
				UserLog.deleteLogFromUI(this);
				return true;
			}
		}
		Fragment pagerFragment;
		// Forwarding to the page fragment happens only when the current page index equals
		// restoredPageIndex. Because the current index is always clamped to 0 or more, nothing is
		// forwarded while restoredPageIndex is -1.
		if (pagerAdapter != null && pagerAdapter.getCurrentPageIndex() == restoredPageIndex) {
			pagerFragment = pagerAdapter.getCurrentFragment();
		} else {
			pagerFragment = null;
		}
		if (pagerFragment instanceof CustomDialogFragment.OnDialogClickListener) {
			if (((CustomDialogFragment.OnDialogClickListener) pagerFragment).onDialogClick(sender, which)) {
				return true;
			}
		}
		return super.onDialogClick(sender, which);
	}

	/**
	 * A null argument refreshes the tabs menu item, the tab panel and the log bar. Passing one of
	 * those objects refreshes only that one.
	 */
	void updateViewsVisibility(Object view) {
		SettingsValues settingsValues = SettingsValues.getValues(this);
		if (tabsMenu != null && (view == null || view == tabsMenu)) {
			if (settingsValues.showTabsMenu) {
				// The item always shows as an action. When the tab panel is hidden, the flag also
				// asks for its title, so the page name stays visible.
				int flag = MenuItem.SHOW_AS_ACTION_ALWAYS;
				if (!settingsValues.showTabsPanel)
					flag |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
				tabsMenu.setShowAsAction(flag);
			}
			tabsMenu.setVisible(settingsValues.showTabsMenu);
		}
		if (tabsPanel != null && (view == null || view == tabsPanel)) {
			tabsPanel.setVisibility(settingsValues.showTabsPanel ? View.VISIBLE : View.GONE);
		}
		if (logLayout != null && (view == null || view == logLayout)) {
			logLayout.setVisibility(settingsValues.logEnabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Menu action shown only in debug builds; it runs one of the logging experiments below.
	 */
	private void testOdnako() {
		testgetRelativeDateTimeString();
	}

	/**
	 * Logs the current time and one minute later in several patterns and locales, for inspecting
	 * formatter output by hand.
	 */
	void test1() {
		long nowtime = System.currentTimeMillis();
		SimpleDateFormat toLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ 1E 2EE 3EEE 4EEEE 5EEEEE 6EEEEEE 1c 2cc 3ccc 4cccc 5ccccc 6cccccc");
		toLog.setTimeZone(TimeZone.getTimeZone("UTC"));

		long millis = System.currentTimeMillis();
		Date calendar1 = new Date(millis);
		Log.d("*************  " + millis + ", " + TimeUnit.MILLISECONDS.toDays(millis));
		Log.d(toLog.format(calendar1));
		Log.d(UserLog.getMillisText(millis));

		millis = calendar1.getTime() + TimeUnit.MINUTES.toMillis(1);
		Log.d("************* " + millis + ", " + TimeUnit.MILLISECONDS.toDays(millis));
		Log.d(toLog.format(calendar1));
		Log.d(UserLog.getMillisText(millis));

		Log.d("*************");
		Log.d((String) DateUtils.getRelativeTimeSpanString(millis, nowtime, 0));
		Log.d((String) DateUtils.getRelativeTimeSpanString(nowtime, millis, 0));

		Log.d("************* Locale Default *************");
		Log.d(toLog.format(new Date(0)));
		Log.d(toLog.format(calendar1));
		Log.d("************* Locale US *************");
		SimpleDateFormat toLogUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ 1E 2EE 3EEE 4EEEE 5EEEEE 6EEEEEE 1c 2cc 3ccc 4cccc 5ccccc 6cccccc", Locale.US);
		Log.d(toLogUS.format(new Date(0)));
		Log.d(toLogUS.format(calendar1));
		Log.d("************* Locale US + UTC *************");
		SimpleDateFormat toLogUSUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ 1E 2EE 3EEE 4EEEE 5EEEEE 6EEEEEE 1c 2cc 3ccc 4cccc 5ccccc 6cccccc", Locale.US);
		toLogUSUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		Log.d(toLogUSUTC.format(new Date(0)));
		Log.d(toLogUSUTC.format(calendar1));
	}

	void testFormatDateRange() {
	}

	void testgetRelativeDateTimeString() {
		// If parsing fails, the value stays 0 and the relative-time lines below are built from
		// epoch zero.
		long dateTimeMillis = 0;
		try {
			dateTimeMillis = (new SimpleDateFormat("yyyy-MM-dd")).parse("2015-08-16").getTime();
		} catch (Exception e) {
		}

		long nowTimeMillis = System.currentTimeMillis();
		Log.d("*********************");
		Log.d("1. " + DateUtils.getRelativeDateTimeString(this, dateTimeMillis, DateUtils.MINUTE_IN_MILLIS, 7 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
		Log.d("2. " + DateUtils.getRelativeTimeSpanString(dateTimeMillis));
		Log.d("3. " + DateUtils.getRelativeTimeSpanString(dateTimeMillis, nowTimeMillis, DateUtils.YEAR_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		Log.d("4. " + DateUtils.getRelativeTimeSpanString(this, dateTimeMillis));
		Log.d("5. " + DateUtils.getRelativeTimeSpanString(this, dateTimeMillis, false));
		Log.d("6. " + DateUtils.getRelativeTimeSpanString(this, dateTimeMillis, true));
	}

}
