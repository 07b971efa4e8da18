/*
 * Fills a list page from the birthdays content table with a CursorLoader and turns each row's
 * start date into text through a BirthdayBuilder. onActivityCreated creates the builder and the
 * adapter before anything else, so onNewDay does nothing until that has run. The loader starts
 * only when READ_CONTACTS is granted. onNewDay restarts it on a new day, and each finished load
 * first resets the builder's day and then swaps the new cursor into the adapter.
 */
package com.gmail.sikambr.alarmius.birthdays;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.PageFragment;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.tables.BirthdaysTable;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alib.AppUtils;

/**
 * Page listing the contacts' birthdays, the coming one first. Without permission to read the
 * contacts it shows that instead and queries nothing.
 */
public class BirthdayListFragment extends ListFragment implements PageFragment,
        LoaderManager.LoaderCallbacks<Cursor>, Tables.Birthdays {

    /**
     * The order matters: bindView reads the start date at index 1 and the display name at index 3,
     * so reordering this array shows the wrong columns.
     */
    private static final String[] PROJECTION = {BirthdaysTable.Data.Columns.ID, BirthdaysTable.Data.Columns.START_DATE,
            BirthdaysTable.Data.Columns.CONTACT_ID, BirthdaysTable.Data.Columns.DISPLAY_NAME};

    private BirthdayBuilder builder;
    private BirthdayCursorAdapter adapter;

    /**
     * Binds rows to the platform two-line layout. It is made with no cursor, which arrives later
     * through swapCursor in onLoadFinished.
     */
    class BirthdayCursorAdapter extends ResourceCursorAdapter {
        BirthdayCursorAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, null, 0);
        }

        /**
         * The second line shows the builder's text when newBirthday accepts the raw start date,
         * and the raw date string otherwise.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(3));
            ((TextView) view.findViewById(android.R.id.text2))
                    .setText(builder.newBirthday(cursor.getString(1)) ? builder.getListItemText() : cursor.getString(1));
        }
    }

    private boolean canReadContacts() {
        return AppUtils.hasSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        builder = new BirthdayBuilder(activity);
        adapter = new BirthdayCursorAdapter(activity);
        setListAdapter(adapter);
        // Without the permission no loader is created, so only the permission text shows. With it,
        // the list is hidden behind the progress indicator until the first load ends.
        if (canReadContacts()) {
            setEmptyText(activity.getText(R.string.birthdays_empty));
            setListShown(false);
            getLoaderManager().initLoader(Setup.LOADER_BIRTHDAYS, null, this);
        } else {
            setEmptyText(activity.getText(R.string.birthdays_no_permission_to_contacts));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), TABLE_CONTENT_URI, PROJECTION,
                BirthdaysTable.Data.Constraints.DEFAULT_WHERE, null, BirthdaysTable.Data.Constraints.DEFAULT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every reload counts from the current date, which a time or time-zone change may move.
        builder.onNewDay();
        adapter.swapCursor(data);
        // Only a resumed page animates the switch from progress to list. A load that finishes
        // earlier switches without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the adapter stops reading from it.
        adapter.swapCursor(null);
    }

    @Override
    public void onNewDay() {
        // builder is null until onActivityCreated has run, so an earlier day change is ignored.
        // Without the permission no loader exists, so none is restarted.
        if (builder != null && canReadContacts()) {
            getLoaderManager().restartLoader(Setup.LOADER_BIRTHDAYS, null, this);
        }
    }
}
