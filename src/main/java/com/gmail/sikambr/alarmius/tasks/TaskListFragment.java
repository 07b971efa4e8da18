/*
 * Shows tasks as a list page. A CursorLoader queries task rows with positive ids and
 * TaskCursorAdapter renders them. The add button, item taps and context-menu items open
 * TaskInfoActivity with an action kind. Delete and unlock first ask for confirmation through a
 * dialog whose action and id fields carry the choice to onDialogClick, while lock saves at once.
 * onNewDay restarts the loader so the list is queried again.
 */
package com.gmail.sikambr.alarmius.tasks;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.gmail.sikambr.alarmius.CustomInfo;
import com.gmail.sikambr.alarmius.PageFragment;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alarmius.tables.TasksTable;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

public class TaskListFragment
	extends ListFragment
	implements PageFragment,
			   CustomDialogFragment.OnDialogClickListener,
			   LoaderManager.LoaderCallbacks<Cursor>,
			   Tables.Tasks
{
	/**
	 * Created in onActivityCreated. It holds the loader's current cursor, or null after a reset.
	 */
	private TaskCursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.task_list, container, false);

		Button addButton = (Button) rootView.findViewById(R.id.btn_add);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ADD with VALUE_INSERT_ID lets TaskInfo.createFor build a new, unsaved task for
				// the editor.
				TaskInfoActivity.show(getActivity(),
				                      CustomInfo.ActionKind.ADD,
				                      Constraints.VALUE_INSERT_ID);
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Give some text to display if there is no data.
		Activity activity = getActivity();
		setEmptyText(activity.getText(R.string.tasks_empty));

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new TaskCursorAdapter(activity, this);
		setListAdapter(mAdapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Register for context menu.
		registerForContextMenu(getListView());

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(Setup.LOADER_TASKS, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch(item.getItemId())
		{
			// Opens the editor on the fixed template record rather than on a list row.
			case R.id.action_template:
			{
				TaskInfoActivity.show(getActivity(),
				                      CustomInfo.ActionKind.TEMPLATE,
				                      Constraints.VALUE_TEMPLATE_ID);
				consumed = true;
				break;
			}
			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
	                                View v,
	                                ContextMenu.ContextMenuInfo menuInfo)
	{
		Context context = getActivity();

		switch (v.getId())
		{
			case android.R.id.list:
			{
				AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
					(AdapterView.AdapterContextMenuInfo) menuInfo;
				// The adapter row id, which is the record's _id from the cursor.
				long recId = adapterContextMenuInfo.id;
				// The record is read again. If it is not found, no items are inflated and the menu
				// stays empty.
				TaskInfo info = TaskInfo.createById(context, recId);
				if (info != null)
				{
					menu.setHeaderTitle(info.getDisplayName(context));
					getActivity().getMenuInflater().inflate(R.menu.task_list_context, menu);
					// A locked task cannot be deleted, and exactly one of lock and unlock is
					// visible, depending on the flag.
					menu.findItem(R.id.delete).setEnabled(!info.getLockFlag());
					menu.findItem(R.id.lock).setVisible(!info.getLockFlag());
					menu.findItem(R.id.unlock).setVisible(info.getLockFlag());
				}
				break;
			}
			default:
				super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed = false;

		// Context item selections are dispatched to every fragment of the activity. Only the page
		// visible to the user handles them; others return false.
		if (this.getUserVisibleHint())
		{
			AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			long recId = info.id;
			Context context = getActivity();

			switch (item.getItemId())
			{
				case R.id.open:
				{
					TaskInfoActivity.show(context,
					                      CustomInfo.ActionKind.EDIT,
					                      recId);
					consumed = true;
					break;
				}
				case R.id.clone:
				{
					TaskInfoActivity.show(context,
					                      CustomInfo.ActionKind.CLONE,
					                      recId);
					consumed = true;
					break;
				}
				case R.id.delete:
				{
					MessageDialogFragment dialogFragment = new MessageDialogFragment();
					dialogFragment.setListener(this);
					dialogFragment.setMessage(getText(R.string.task_delete_confirm));
					dialogFragment.setTitle(TaskInfo.getNameById(context, recId));
					dialogFragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
					dialogFragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
					dialogFragment.action = R.id.delete;
					// The row id travels inside the dialog fragment, so onDialogClick knows which
					// record the answer refers to.
					dialogFragment.id = recId;
					dialogFragment.show(getFragmentManager());

					consumed = true;
					break;
				}
				case R.id.lock:
				{
					// Locking needs no confirmation and is saved immediately. A record that is not
					// found still counts as handled.
					TaskInfo taskInfo = TaskInfo.createById(getActivity(), recId);
					if (taskInfo == null)
					{
						consumed = true;
						break;
					}
					taskInfo.setLockFlag(true);
					taskInfo.save(getActivity());
					consumed = true;
					break;
				}
				case R.id.unlock:
				{
					// Unlocking, unlike locking, asks for confirmation and completes in
					// onDialogClick.
					MessageDialogFragment dialogFragment = new MessageDialogFragment();
					dialogFragment.setListener(this);
					dialogFragment.setMessage(getText(R.string.unlock_confirm));
					dialogFragment.setTitle(TaskInfo.getNameById(context, recId));
					dialogFragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
					dialogFragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
					dialogFragment.action = R.id.unlock;
					dialogFragment.id = recId;
					dialogFragment.show(getFragmentManager());

					consumed = true;
					break;
				}
				default:
					consumed = super.onContextItemSelected(item);
			}    // switch
		}    // if

		return consumed;
	}

	@Override
	public boolean onDialogClick(CustomDialogFragment fragment, int which)
	{
		Context context = getActivity();
		// Only positive answers for delete or unlock are handled, returning true. Every other
		// answer returns false.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			switch (fragment.action)
			{
				case R.id.delete:
				{
					long recId = fragment.id;
					// The record is looked up again by the stored id, and nothing happens if it is
					// no longer found.
					TaskInfo info = TaskInfo.createById(context, recId);
					if (info != null)
					{
						info.deleteFromUI(context);
					}
					return true;
				}
				case R.id.unlock:
				{
					long recId = fragment.id;
					// Clears the lock flag and saves, which re-enables editing and deletion for
					// the task.
					TaskInfo info = TaskInfo.createById(getActivity(), recId);
					if (info != null)
					{
						info.setLockFlag(false);
						info.save(getActivity());
					}
					return true;
				}
			}    // switch
		}    // if dialog

		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		TaskInfoActivity.show(getActivity(),
		                      CustomInfo.ActionKind.EDIT,
		                      id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
	                                     Bundle args)
	{
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		// Retrieves task records with positive ids.
		// Records are sorted by state, notify flag and next notification time.
		return new CursorLoader(getActivity(),
		                        TABLE_CONTENT_URI,
		                        TasksTable.Structure.COLUMN_NAMES,
		                        "_id>0",
		                        null,
		                        "state_id desc, notify_flag, notify_next_millis");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
	                           Cursor data)
	{
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);

		// The list should now be shown.
		if (isResumed())
		{
			setListShown(true);
		}
		else
		{
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onNewDay()
	{
		// Restarting discards the current load and runs the same query again with the same sort
		// order.
		getLoaderManager().restartLoader(Setup.LOADER_TASKS, null, this);
	}
}    // end class TaskListFragment
