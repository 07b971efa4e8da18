/*
 * Base activity that applies the saved theme on creation and sets screen orientation from settings
 * on every resume. Its action-bar handler finishes the activity for close, negative and home. For
 * the positive action it clears focus and finishes only when save() returns true. Subclasses
 * override save() and onDialogClick(), which both return false by default. The static block sets
 * debug mode and the shared dialog title resource ids once when the class loads. After state
 * restore the activity reattaches itself as listener of the dialog fragment tagged
 * "DialogFragment".
 */
package com.gmail.sikambr.alarmius;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.gmail.sikambr.alarmius.alarms.AlarmAlertService;
import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

public abstract class CustomActivity extends Activity implements
		CustomDialogFragment.OnDialogClickListener {

	static {
		// Runs once when the class initializes, so dialogs shown from any subclass use these title
		// resource ids.
		AppUtils.setDebugMode(com.gmail.sikambr.alarmius.Setup.isDebug());
		MessageDialogFragment.ATTENTION_TITLE_ID = android.R.string.dialog_alert_title;
		MessageDialogFragment.ERROR_TITLE_ID = R.string.error;
		MessageDialogFragment.INFORMATION_TITLE_ID = R.string.information;
		MessageDialogFragment.CONFIRMATION_TITLE_ID = R.string.confirm;
	}

	/**
	 * Menu ids matched in onOptionsItemSelected; save-as-template and preview are not matched
	 * there and fall to the default branch.
	 */
	protected final static int ACTION_NEGATIVE = R.id.action_negative;
	protected final static int ACTION_CLOSE = R.id.action_close;
	protected final static int ACTION_POSITIVE = R.id.action_positive;
	protected final static int ACTION_SAVE_AS_TEMPLATE = R.id.action_save_as_template;
	protected final static int ACTION_PREVIEW = R.id.action_preview;

	/**
	 * Returning false means ACTION_POSITIVE never finishes unless a subclass overrides this to
	 * report a successful save.
	 */
	protected boolean save() {
		return false;
	}

	protected void displayHomeAsUp(int changeActionBarIcon) {
		ActionBar actionBar = getActionBar();
		if (actionBar == null)
			return;

		// Zero keeps the stock icon and shows the up arrow instead; any other value is used as an
		// icon resource and made a clickable home button.
		if (changeActionBarIcon == 0) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			actionBar.setIcon(changeActionBarIcon);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses call super.onCreate before setContentView, so their layouts inflate under
		// this theme.
		SettingsValues.updateTheme(this);
	}

	public void setAutoHideKeyboard() {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onResume() {
		super.onResume();

		PackageManager pm = getPackageManager();
		try {
			ActivityInfo info = pm.getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			// Orientation is forced only for activities whose manifest declares they handle
			// orientation changes; NOSENSOR when the setting says to ignore rotation, otherwise
			// the system default.
			if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0) {
				if (SettingsValues.getDirtyValues().ignoreScreenRotation)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Every subclass resume passes through here, so the alert service is asked to show its
		// alert whichever screen is in front.
		AlarmAlertService.showAlertExternal(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case ACTION_CLOSE:
		case ACTION_NEGATIVE:
		case android.R.id.home:
			finish();
			break;

		case ACTION_POSITIVE:
			// Focus is dropped before save() so a focused input control loses focus before the
			// data is read.
			View focusedControl = getCurrentFocus();
			if (focusedControl != null)
				focusedControl.clearFocus();
			if (save())
				finish();
			break;
		default:
			// Unmatched ids go to the framework, whose answer becomes the result.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Listener must be recreated manually here if a configuration
		// change has occurred while a dialog was displayed
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"DialogFragment");
		if (fragment instanceof CustomDialogFragment) {
			((CustomDialogFragment) fragment).setListener(this);
		}
	}

	// -----------------------------------------------------------------------------------------
	// -- Dialogs ----------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------

	public boolean onDialogClick(CustomDialogFragment fragment, int button) {
		// By default no dialog button is handled; subclasses override to react.
		return false;
	}

}
