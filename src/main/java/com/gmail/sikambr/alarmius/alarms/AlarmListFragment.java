/*
 * Shows the alarms page. A CursorLoader loads the alarm rows in the background and feeds them to
 * AlarmCursorAdapter. Taps, the Add button, the template menu item and a long-press context menu
 * are turned into alarm actions. Editing, cloning, skipping and locking act at once. Delete and
 * unlock first show a confirmation dialog that carries the action and record id, and onDialogClick
 * carries the action out only on the positive button. onNewDay restarts the loader so rows are
 * rebound against the new date.
 */
package com.gmail.sikambr.alarmius.alarms;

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
import com.gmail.sikambr.alarmius.tables.AlarmsTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.MessageDialogFragment;

public class AlarmListFragment extends ListFragment implements PageFragment, CustomDialogFragment.OnDialogClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, Tables.Alarms {

    // Members
    private AlarmCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed for layout params only; the fragment framework attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.alarm_list, container, false);

        // Set click listener to Add button
        Button button_add = (Button) rootView.findViewById(R.id.btn_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new alarm is opened with the insert placeholder id, since no record exists
                // yet.
                AlarmInfoActivity.show(AlarmListFragment.this.getActivity(), CustomInfo.ActionKind.ADD, AlarmsTable.Constraints.VALUE_INSERT_ID);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        // Set empty list text and adapter
        setEmptyText(activity.getText(R.string.alarms_empty));
        // The adapter is created before initLoader, so onLoadFinished always finds it when the
        // first cursor arrives.
        mAdapter = new AlarmCursorAdapter(activity);
        setListAdapter(mAdapter);
        // The list stays in its loading state until onLoadFinished shows it.
        setListShown(false);

        // Register context menus of ListView
        registerForContextMenu(getListView());

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(Setup.LOADER_ALARMS, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Handle item selection
            case R.id.action_template:
                // The template is edited through the same activity, addressed by its reserved
                // template id.
                AlarmInfoActivity.show(getActivity(), CustomInfo.ActionKind.TEMPLATE, AlarmsTable.Constraints.VALUE_TEMPLATE_ID);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        Context context = getActivity();

        // Only the list view gets a context menu here; any other view goes to the default
        // handling.
        switch (view.getId()){
            case android.R.id.list:
                // The menu info id is the long-pressed row's record id; if that record can no
                // longer be loaded, no menu items are inflated.
                AlarmInfo info = AlarmInfo.createById(context, ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
                if (info != null){
                    menu.setHeaderTitle(info.getDisplayName(context));
                    getActivity().getMenuInflater().inflate(R.menu.alarm_list_context, menu);
                    // Skipping makes sense only for an active alarm, a locked alarm cannot be
                    // deleted, and exactly one of lock or unlock is shown, depending on the lock
                    // flag.
                    menu.findItem(R.id.skip_next).setEnabled(info.isActive());
                    menu.findItem(R.id.delete).setEnabled(!info.getLockFlag());
                    menu.findItem(R.id.lock).setVisible(!info.getLockFlag());
                    menu.findItem(R.id.unlock).setVisible(info.getLockFlag());
                }

                break;
            default:
                super.onCreateContextMenu(menu, view, menuInfo);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        boolean result;
        if (!getUserVisibleHint()) {
            // The fragment is not active at the moment, pass over context item click
            result = false;
        }
        else {
            // Record id of the row the context menu was opened on.
            long recId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
            Context context = getActivity();

            switch (item.getItemId()){
                case R.id.skip_next:{
                    AlarmInfo info = AlarmInfo.createById(getActivity(), recId);
                    if (info != null) {
                        // Set current time to 2 minutes after the next alarm value
                        long currentMillis = System.currentTimeMillis();
                        // The shift applies only while the next alarm is still ahead; for a next
                        // alarm at 07:00, the time used for computing the next occurrence becomes
                        // 07:02 (120000 ms later).
                        if (currentMillis < info.getNextMillis()){
                            info.setCurrentMillisForNext(info.getNextMillis() + 120000L);
                        }

                        // Whatever the previous state, a skipped alarm is switched on.
                        info.setStateId(AlarmsTable.Constraints.STATE_ON);
                        info.saveFromUI(getActivity());
                    }
                }
                result = true;
                break;

                case R.id.open:
                    AlarmInfoActivity.show(context, CustomInfo.ActionKind.EDIT, recId);
                    result = true;
                    break;

                case R.id.clone:
                    AlarmInfoActivity.show(context, CustomInfo.ActionKind.CLONE, recId);
                    result = true;
                    break;

                case R.id.delete:
                    // The dialog carries the action and record id so onDialogClick can act on the
                    // right alarm after confirmation; no deletion happens here.
                    MessageDialogFragment fragment = new MessageDialogFragment();
                    fragment.setListener(this);
                    fragment.setMessage(getText(R.string.alarm_delete_confirm));
                    fragment.setTitle(AlarmInfo.getNameById(context, recId));
                    fragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
                    fragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
                    fragment.action = R.id.delete;
                    fragment.id = recId;
                    fragment.show(getFragmentManager());
                    result = true;
                    break;

                case R.id.lock:
                    // Locking needs no confirmation and is saved at once; only unlocking asks
                    // first.
                    AlarmInfo info = AlarmInfo.createById(getActivity(), recId);
                    if (info != null) {
                        info.setLockFlag(true);
                        info.save(getActivity());
                    }
                    result = true;
                    break;

                case R.id.unlock:
                    // Reuses the fragment variable declared in the delete case, which shares this
                    // switch's scope.
                    fragment = new MessageDialogFragment();
                    fragment.setListener(this);
                    fragment.setMessage(getText(R.string.unlock_confirm));
                    fragment.setTitle(AlarmInfo.getNameById(context, recId));
                    fragment.setButton(MessageDialogFragment.ButtonKind.POSITIVE, android.R.string.yes);
                    fragment.setButton(MessageDialogFragment.ButtonKind.NEGATIVE, android.R.string.no);
                    fragment.action = R.id.unlock;
                    fragment.id = recId;
                    fragment.show(getFragmentManager());
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onDialogClick(CustomDialogFragment dialog, int button) {
        boolean result;

        Context context = getActivity();

        switch (button){
            case DialogInterface.BUTTON_POSITIVE:
                // Dispatches on the action stored on the dialog when it was created.
                switch (dialog.action){
                    case R.id.delete:{
                        long recId = dialog.id;
                        // The record is reloaded by id and may have vanished while the dialog was
                        // open; then nothing is deleted.
                        AlarmInfo info = AlarmInfo.createById(context, recId);
                        if (info != null) {
                            info.deleteFromUI(context);
                        }
                        result = true;
                        break;
                    }

                    case R.id.unlock:{
                        long recId = dialog.id;
                        AlarmInfo info = AlarmInfo.createById(getActivity(), recId);
                        if (info != null) {
                            info.setLockFlag(false);
                            info.save(getActivity());
                        }
                        result = true ;
                        break;
                    }
                    default:
                        result = false;
                        break;
                }
                break;

            // Declining, neutral or any other button does nothing and reports the click as
            // unhandled.
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long itemId) {
        // The item id is the row's record id, so a plain tap opens the alarm for editing.
        AlarmInfoActivity.show(getActivity(), CustomInfo.ActionKind.EDIT, itemId);
    }

    //*********************************** Cursor Loader ****************************************

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        // Here we only have one, so we don't care about the ID.
        return new CursorLoader(getActivity(), // Parent activity context
                TABLE_CONTENT_URI,       // Table to query
                AlarmsTable.Structure.COLUMN_NAMES,     // Projection to return
                "_id>0",                 // Only records with positive ids
                null,            // No selection arguments
                "time_minutes, _id"      // Sort by time, then by id
        );
    }

    /**
     * The new cursor reaches the adapter through its swapCursor, which also refreshes the date
     * used for coloring.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in. (The framework will take care of closing the old cursor once we return.)
        mAdapter.swapCursor(data);

        // The list should now be shown.
        if (isResumed()) {
            // The list fades in only when the fragment is resumed; otherwise it is shown without
            // animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Clearing the adapter's cursor keeps it from reading a cursor that is about to be closed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onNewDay() {
        // Restarting rather than re-initializing forces a fresh query, so the adapter rebinds
        // every row against the new day.
        getLoaderManager().restartLoader(Setup.LOADER_ALARMS, null, this);
    }

}
