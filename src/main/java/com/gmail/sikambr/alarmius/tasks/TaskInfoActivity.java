/*
 * Edits one task record as a form. onCreate fills the form either from the instance-state bundle
 * or from a TaskInfo carried in the launching intent, which is built from an action kind and id
 * when absent, then adapts the screen for templates and locked tasks. The reminder's start moment
 * lives only in notifyStartMillis and is changed through date and time picker dialogs, which call
 * viewChanged to refresh the matching labels. createInfo gathers the current widget values into a
 * new TaskInfo, and save, the preview action and the save-as-template confirmation all use it.
 * onSaveInstanceState writes the same keys that onCreate reads back, so the two must stay in step.
 */
package com.gmail.sikambr.alarmius.tasks;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.CustomPreferencesActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatController;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

import java.util.Calendar;

public class TaskInfoActivity
	extends CustomPreferencesActivity
	implements View.OnClickListener,
			   Tables.Tasks
{
	private static final int ICON_ID = R.drawable.action_task;

	/**
	 * How the screen was opened. TEMPLATE changes the icon, the name and the menu, and createInfo
	 * turns it into the templating flag.
	 */
	private CustomInfo.ActionKind actionKind;
	/**
	 * Id of the edited record. It comes from the info or the bundle's "_id" key, and feeds
	 * createInfo and the default-name hint.
	 */
	private long taskId;
	/**
	 * When true, the main layout is disabled and the menu shows only the close action instead of
	 * positive and negative.
	 */
	private boolean lockFlag;
	private EditText nameEdit;
	private MenuItem notifyPreviewMenuItem;
	private CheckBox notifyFlagCheckBox;
	private LinearLayout notifyDetailLayout;
	private LinearLayout notifyDateLayout;
	private TextView notifyDateTextView;
	private LinearLayout notifyTimeLayout;
	private TextView notifyTimeTextView;
	private CheckBox notifySoundFlagCheckBox;
	private CheckBox notifyVibrateFlagCheckBox;
	/**
	 * Epoch milliseconds holding both the date and the time of day of the reminder start. No
	 * widget holds it, so it is written to the instance-state bundle by hand.
	 */
	private long notifyStartMillis;
	private RepeatController repeatController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setAutoHideKeyboard();

		setContentView(R.layout.task_info);

		// Set here with the default icon and set again at the end of onCreate, once the action
		// kind and lock flag are known.
		displayHomeAsUp(ICON_ID);

		nameEdit = (EditText) findViewById(R.id.name_edit);

		notifyFlagCheckBox = (CheckBox) findViewById(R.id.task_notify_enabled_checkbox);
		notifyFlagCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());

		notifyDetailLayout = (LinearLayout) findViewById(R.id.task_notify_detail_layout);

		notifyDateLayout = (LinearLayout) findViewById(R.id.task_notify_date_layout);
		notifyDateLayout.setOnClickListener(this);
		notifyDateTextView = (TextView) findViewById(R.id.task_notify_date_textview);

		notifyTimeLayout = (LinearLayout) findViewById(R.id.task_notify_time_layout);
		notifyTimeLayout.setOnClickListener(this);
		notifyTimeTextView = (TextView) findViewById(R.id.task_notify_time_textview);

		notifySoundFlagCheckBox = (CheckBox) findViewById(R.id.task_notify_sound_checkbox);
		notifyVibrateFlagCheckBox = (CheckBox) findViewById(R.id.task_notify_vibrate_checkbox);

		// Created before the branch below, because its state is then filled by either
		// readFromBundle or readFromData.
		repeatController = new RepeatController(this, savedInstanceState);
		repeatController.repeatNameTextView.setVisibility(View.VISIBLE);

		// On recreation, only fields that no widget holds are read from the bundle. Name text and
		// checkbox states are not set here.
		if (savedInstanceState != null)
		{
			actionKind = CustomInfo.ActionKind.convertFrom(savedInstanceState.getSerializable("actionKind"));
			taskId = savedInstanceState.getLong("_id");
			lockFlag = savedInstanceState.getBoolean("lock_flag");

			repeatController.readFromBundle(savedInstanceState);

			notifyStartMillis = savedInstanceState.getLong("notify_start_millis");
		}
		else
		{
			// Get info and action kind from intent
			Intent intent = getIntent();
			actionKind = CustomInfo.ActionKind.convertFrom(intent.getSerializableExtra("actionKind"));

			// show() puts a ready-made info here. Without it the info is built from the "_id"
			// extra, defaulting to VALUE_INVALID_ID when that extra is missing.
			TaskInfo info = intent.getParcelableExtra("info");
			if (info == null)
			{
				info = TaskInfo.createFor(this, actionKind, intent.getLongExtra("_id", Constraints.VALUE_INVALID_ID));
			}

			// createFor may return null, as show also checks. Here that ends onCreate with an
			// exception instead of an empty form.
			if (info == null)
			{
				throw new NullPointerException("Info is null");
			}

			taskId = info.getId();
			lockFlag = info.getLockFlag();
			nameEdit.setText(info.getName());
			notifyFlagCheckBox.setChecked(info.getNotifyFlag());
			notifyStartMillis = info.getNotifyStartMillis();
			notifySoundFlagCheckBox.setChecked(info.isNotifySoundFlag());
			notifyVibrateFlagCheckBox.setChecked(info.isNotifyVibrateFlag());
			repeatController.readFromData(info.getRepeatData());
		}

		// The hint is what an empty name field displays, derived from the task id.
		nameEdit.setHint(TaskInfo.getDefaultName(this, taskId));

		int iconId = ICON_ID;

		// Templates get their own icon, a fixed name and a hidden key row. The lock check is made
		// only for non-templates.
		if (actionKind == CustomInfo.ActionKind.TEMPLATE)
		{
			iconId = R.drawable.action_template;

			// Set "Template" as name
			nameEdit.setText(getString(R.string.template));

			// Hide key
			findViewById(R.id.key_layout).setVisibility(View.GONE);
		}
		else
		if (lockFlag)
		{
			iconId = R.drawable.action_lock;
			// The whole main layout is disabled, so a locked task can be viewed but not edited.
			AppUtils.setEnabledView(findViewById(R.id.main_layout), false);
		}

		displayHomeAsUp(iconId);

		if (Setup.isDebug())
		{
			// Debug builds append the record id to the title, for example "Task #42".
			setTitle(getTitle() + " #" + taskId);
		}
	}

	/**
	 * Builds the TaskInfo before starting the activity and passes it as the "info" extra. When
	 * createFor returns null, no activity is started.
	 */
	public static void show(Context context,
	                        CustomInfo.ActionKind actionKind,
	                        long id)
	{
		TaskInfo info = TaskInfo.createFor(context, actionKind, id);
		if (info != null)
		{
			final Intent intent = new Intent(context, TaskInfoActivity.class);
			// Save info in the intent.
			intent.putExtra("info", info);
			intent.putExtra("actionKind", actionKind);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in the savedInstanceState branch of onCreate.
		outState.putSerializable("actionKind", actionKind);
		outState.putLong("_id", taskId);
		outState.putBoolean("lock_flag", lockFlag);
		repeatController.writeToBundle(outState);
		outState.putLong("notify_start_millis", notifyStartMillis);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.modal_action_bar, menu);
		// Kept so that later checkbox changes can toggle the preview item. The menu may be built
		// after viewChanged has already run, so visibility is set here as well.
		notifyPreviewMenuItem = menu.findItem(R.id.action_preview);
		updateNotifyPreviewMenu();
		menu.findItem(R.id.action_save_as_template).setVisible(actionKind != CustomInfo.ActionKind.TEMPLATE);
		menu.findItem(R.id.action_negative).setVisible(!lockFlag);
		menu.findItem(R.id.action_positive).setVisible(!lockFlag);
		menu.findItem(R.id.action_close).setVisible(lockFlag);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		switch (item.getItemId())
		{
			case R.id.action_preview:
				// Preview uses the current, unsaved UI values, with the next reminder time that
				// saving them would compute.
				TaskInfo previewInfo = createInfo();
				previewInfo.getContentValues(new ContentValues(), System.currentTimeMillis());
				TaskReceiver.example(this, previewInfo);
				break;
			case R.id.action_save_as_template:
			{
				// The action id stored on the fragment routes a positive answer to the
				// save-as-template case in onDialogClick.
				MessageDialogFragment dialogFragment =
					new MessageDialogFragment(getText(R.string.save_as_template_confirm),
					                          MessageDialogFragment.DialogType.CONFIRMATION);
				dialogFragment.setListener(this);
				dialogFragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
				dialogFragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
				dialogFragment.action = R.id.action_save_as_template;
				dialogFragment.show(getFragmentManager());
				break;
			}
			default:
				processed = super.onOptionsItemSelected(item);
		}    // switch

		return processed;
	}

	@Override
	protected void viewChanged(View view)
	{
		// A null view refreshes every part; otherwise only the part tied to the changed view is
		// refreshed. The repeat controller always gets the same view to handle its own widgets.
		if ((view == null) ||
		    (view == notifyFlagCheckBox))
		{
			notifyDetailLayout.setVisibility(notifyFlagCheckBox.isChecked() ?
			                                     View.VISIBLE : View.GONE);
			updateNotifyPreviewMenu();
		}

		if ((view == null) ||
		    (view == notifyDateLayout))
		{
			notifyDateTextView.setText(Misc.getDateText(this, notifyStartMillis));
		}

		if ((view == null) ||
		    (view == notifyTimeLayout))
		{
			notifyTimeTextView.setText(Misc.getTimeText(this, notifyStartMillis));
		}

		repeatController.viewChanged(view);
	}

	private void updateNotifyPreviewMenu()
	{
		// Null until onCreateOptionsMenu has run, so changes made earlier are picked up there
		// instead.
		if (notifyPreviewMenuItem != null)
		{
			notifyPreviewMenuItem.setVisible(notifyFlagCheckBox.isChecked());
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each row's view id is also used as the managed dialog id that onCreateDialog switches
		// on.
		int id = v.getId();

		switch(id)
		{
			case R.id.task_notify_date_layout:
				showDialog(R.id.task_notify_date_layout);
				break;

			case R.id.task_notify_time_layout:
				showDialog(R.id.task_notify_time_layout);
				break;

			default:
		} // switch
	}

	/**
	 * Managed dialogs are created once per id and then reused. The picker's starting value is taken
	 * from notifyStartMillis at first creation; each answer starts again from the current value.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case R.id.task_notify_date_layout:
			{
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(notifyStartMillis);
				dialog = new DatePickerDialog(this,
				                              new DatePickerDialog.OnDateSetListener()
				                              {
					                              @Override
					                              public void onDateSet(DatePicker view, int year,
					                                                    int monthOfYear, int dayOfMonth)
					                              {
						                              // Reloads the current value so that only year, month
						                              // and day change. For example, a start at 10:30 on
						                              // day 1 with day 5 picked becomes 10:30 on day 5.
						                              calendar.setTimeInMillis(notifyStartMillis);
						                              calendar.set(Calendar.YEAR, year);
						                              calendar.set(Calendar.MONTH, monthOfYear);
						                              calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						                              notifyStartMillis = calendar.getTimeInMillis();
						                              viewChanged(notifyDateLayout);
					                              }
				                              },
				                              calendar.get(Calendar.YEAR),
				                              calendar.get(Calendar.MONTH),
				                              calendar.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case R.id.task_notify_time_layout:
			{
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(notifyStartMillis);
				dialog = new TimePickerDialog(this,
				                              new TimePickerDialog.OnTimeSetListener()
				                              {
					                              @Override
					                              public void onTimeSet(TimePicker view, int hourOfDay,
					                                                    int minute)
					                              {
						                              // Reloads the current value so that only hour and
						                              // minute change. Seconds and milliseconds are kept,
						                              // so 22:40:30 with 07:15 picked becomes 07:15:30 on
						                              // the same day.
						                              calendar.setTimeInMillis(notifyStartMillis);
						                              calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						                              calendar.set(Calendar.MINUTE, minute);
						                              notifyStartMillis = calendar.getTimeInMillis();
						                              viewChanged(notifyTimeLayout);
					                              }
				                              },
				                              calendar.get(Calendar.HOUR_OF_DAY),
				                              calendar.get(Calendar.MINUTE),
				                              Misc.is24Hour(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		} // switch

		return dialog;
	}

	@Override
	public boolean onDialogClick(CustomDialogFragment fragment, int which)
	{
		// Only a positive answer acts. The base handler is called for every answer.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			switch (fragment.action)
			{
				case R.id.action_save_as_template:
				{
					TaskInfo info = createInfo();
					// Overrides the templating value that createInfo derived from actionKind, so
					// the current form is stored as a template.
					info.setTemplating(true);
					info.saveFromUI(this);
					break;
				}
			}    // switch
		}    // if dialog

		return super.onDialogClick(fragment, which);
	}

	/**
	 * Starts from default values and overwrites them with the form's state. The state is always
	 * set to active, the name may be empty, and the repeat settings are written into the info's
	 * own repeat data.
	 */
	private TaskInfo createInfo()
	{
		TaskInfo info = TaskInfo.createByDefault(this);
		info.setTemplating(actionKind == CustomInfo.ActionKind.TEMPLATE);
		info.setId(taskId);
		info.setStateId(Constraints.STATE_ACTIVE);
		info.setName(nameEdit.getText());
		info.setNotifyFlag(notifyFlagCheckBox.isChecked());
		info.setNotifyStartMillis(notifyStartMillis);
		info.setNotifySoundFlag(notifySoundFlagCheckBox.isChecked());
		info.setNotifyVibrateFlag(notifyVibrateFlagCheckBox.isChecked());
		repeatController.writeToData(info.getRepeatData());

		return info;
	}

	private TaskInfo createInfoForTest()
	{
		TaskInfo info = createInfo();
		info.setTesting(true);

		return info;
	}

	@Override
	protected boolean save()
	{
		TaskInfo info = createInfo();
		return info.saveFromUI(this);
	}

	/**
	 * Reacts only to the notify checkbox, sending it to viewChanged so the detail rows and the
	 * preview item follow its state.
	 */
	class CheckedChangeListener
		implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
		                             boolean isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.task_notify_enabled_checkbox:
					viewChanged(buttonView);
					break;
				default:
			}    // switch
		}    // onCheckedChanged
	}    // end class CheckedChangeListener
}    // end class TaskInfoActivity
