/*
 * Binds task rows from a cursor into list-item views and lets the user toggle a task between done
 * and active by tapping its state area. swapCursor resets the date reference and empties a
 * per-task cache. bindView takes state, lock and notification values either from the cursor or
 * from that cache, then fills each child view. onClick finds the tapped row through the position
 * tag that bindView stored, saves the toggled task, and records its new values in the cache so the
 * rebound row shows them. The fragment is held weakly; when it is gone, the save falls back to the
 * UI save path.
 */
package com.gmail.sikambr.alarmius.tasks;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.RepeatData;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alarmius.UserLog;
import com.gmail.sikambr.alarmius.tables.Tables;
import com.gmail.sikambr.alarmius.tables.TasksTable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TaskCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener, Tables.Tasks {
    private final static int LIST_ITEM_RESOURCE = R.layout.task_list_item;

    /**
     * Child view ids that bindView visits one by one; each id has its own case in the switch, so
     * an id added here does nothing until a matching case is written.
     */
    private static final int[] LIST_ITEM_IDENTS = new int[]{
            R.id.id_textview, R.id.state_layout, R.id.state_image, R.id.lock_image, R.id.name_textview,
            R.id.start_millis_textview, R.id.extra_textview};
    /**
     * Taken from Misc.currentDateMillis() on each swapCursor, so every row of one cursor is
     * formatted against the same reference value.
     */
    private long currentDateMillis;
    /**
     * Held weakly so the adapter does not keep the fragment alive; onClick checks it and uses the
     * fallback save when it has been cleared.
     */
    WeakReference<ListFragment> fragmentRef;
    /**
     * One builder reused for every row; it is emptied with setLength(0) before each fill.
     */
    private final StringBuilder extraInfoBuffer = new StringBuilder();
    /**
     * Column positions in the tasks cursor, passed to RepeatData.addExtraInfo so it can read the
     * repeat settings of the row being bound.
     */
    private final RepeatData.ExtraInfoColumns extraInfoRepeatColumns = new RepeatData.ExtraInfoColumns(
            TasksTable.ColumnEnum.REPEAT_ID.columnIndex,
            TasksTable.ColumnEnum.EVERYWEEK_EXCLUDE_MASK.columnIndex,
            TasksTable.ColumnEnum.EVERYMONTH_INCLUDE_MASK.columnIndex,
            TasksTable.ColumnEnum.SCHEDULE_WORKDAYS.columnIndex,
            TasksTable.ColumnEnum.SCHEDULE_HOLIDAYS.columnIndex);
    /**
     * Task id to the values written by onClick after a save; these win over the cursor in bindView
     * until the next swapCursor clears the map.
     */
    private final HashMap<Long, CacheInfo> cacheList = new HashMap<Long, CacheInfo>();

    public TaskCursorAdapter(Context context, ListFragment fragment) {
        // Starts with no cursor; the last argument turns on auto-requery.
        super(context, R.layout.task_list_item, null, true);

        this.fragmentRef = new WeakReference<ListFragment>(fragment);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The incoming cursor already holds saved values, so cache entries from the old cursor are
        // dropped before it is installed.
        currentDateMillis = Misc.currentDateMillis();
        cacheList.clear();

        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CacheInfo cacheInfo;
        int stateId;
        boolean lockFlag;
        boolean notifyFlag;
        long notifyNextMillis;
        View childView;

        long taskId = cursor.getLong(TasksTable.ColumnEnum.ID.columnIndex);
        // Lookup is by task id, not list position, so a cached entry stays with its task even if
        // the rows are reordered.
        cacheInfo = cacheList.get(taskId);
        if (cacheInfo == null) {
            stateId = cursor.getInt(TasksTable.ColumnEnum.STATE_ID.columnIndex);
            lockFlag = Misc.intToBool(cursor.getInt(TasksTable.ColumnEnum.LOCK_FLAG.columnIndex));
            notifyFlag = cursor.getInt(TasksTable.ColumnEnum.NOTIFY_FLAG.columnIndex) == Constraints.VALUE_BOOLEAN_TRUE;
            notifyNextMillis = cursor.getLong(TasksTable.ColumnEnum.NOTIFY_NEXT_MILLIS.columnIndex);
        }
        else {
            stateId = cacheInfo.stateId;
            lockFlag = cacheInfo.lockFlag;
            notifyFlag = cacheInfo.notifyFlag;
            notifyNextMillis = cacheInfo.notifyNextMillis;
        }
        final TasksTable.Constraints.StateParam stateParam = TasksTable.Constraints.StateParam.getParam(stateId);
        // A color of 0 means no tint; this is checked in the state_image case.
        int color = stateParam.getColor(notifyFlag);

        for (int res : LIST_ITEM_IDENTS) {
            childView = view.findViewById(res);
            switch (res) {
                case R.id.id_textview:
                    // The numeric id is shown only in debug builds or when the user log is
                    // enabled.
                    if (Setup.isDebug() || UserLog.isEnabled()) {
                        ((TextView)childView).setText("#" + taskId);
                        childView.setVisibility(View.VISIBLE);
                    }
                    else {
                        childView.setVisibility(View.GONE);
                    }
                    break;
                case R.id.state_layout:
                    // The cursor position is stored here and read back in onClick, where getItemId
                    // turns it into the record id.
                    childView.setTag(Integer.valueOf(cursor.getPosition()));
                    childView.setOnClickListener(this);
                    break;
                case R.id.state_image:
                    ImageView stateImageView = (ImageView)childView;
                    stateImageView.setImageDrawable(context.getResources().getDrawable(stateParam.drawableId));
                    // Clearing the filter matters because recycled views may still carry the tint
                    // of the row they showed before.
                    if (color == 0) {
                        stateImageView.clearColorFilter();
                    }
                    else {
                        stateImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case R.id.lock_image:
                    childView.setVisibility(lockFlag ? View.VISIBLE : View.GONE);
                    break;
                case R.id.name_textview:
                    String name = cursor.getString(TasksTable.ColumnEnum.NAME.columnIndex);
                    if (TextUtils.isEmpty(name)) {
                        // An empty name is replaced by the default name, for example the task
                        // string plus " #12" for id 12.
                        name = TaskInfo.getDefaultName(context, taskId);
                    }
                    ((TextView)childView).setText(name);
                    childView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
                    break;
                case R.id.start_millis_textview:
                    TextView dateTimeTextView = (TextView)childView;
                    // The next notification time is shown only for active states that have
                    // notification switched on.
                    if (stateParam.isActive() && notifyFlag) {
                        dateTimeTextView.setText(Misc.getFriendlyDateAtTimeText(
                                context, notifyNextMillis, currentDateMillis));
                        dateTimeTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        dateTimeTextView.setVisibility(View.GONE);
                    }
                    break;
                case R.id.extra_textview:
                    TextView extraTextView = (TextView)childView;
                    if (!notifyFlag) {
                        extraTextView.setVisibility(View.GONE);
                    }
                    else {
                        extraInfoBuffer.setLength(0);
                        RepeatData.addExtraInfo(context, extraInfoBuffer, cursor, extraInfoRepeatColumns);
                        // drop the trailing separator
                        if (extraInfoBuffer.length() >= ", ".length())
                            extraInfoBuffer.setLength(extraInfoBuffer.length() - ", ".length());

                        // When the repeat settings produced no text, the view is hidden instead of
                        // showing an empty line.
                        if (extraInfoBuffer.length() == 0) {
                            extraTextView.setVisibility(View.GONE);
                        }
                        else {
                            extraTextView.setText(extraInfoBuffer.toString());
                            extraTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the state area is handled; clicks on any other view do nothing.
        switch (viewId) {
            case R.id.state_layout:
                Context context = view.getContext();
                if (context == null)
                    return;

                // The tag is the cursor position set in bindView.
                int position = (Integer) view.getTag();
                long recordId = getItemId(position);
                final TaskInfo taskInfo = TaskInfo.createById(context, recordId);
                // If no record is found for the id, nothing happens.
                if (taskInfo == null)
                    break;

                // A locked task is not changed; the view shakes instead.
                if (taskInfo.getLockFlag())
                    Misc.shakeView(view);
                else {
                    // Flips between done and active and marks the state field as changed, so the
                    // save writes it.
                    taskInfo.toggleState();
                    boolean succeeded = false;

                    if (fragmentRef != null) {
                        ListFragment fragment;
                        ListView listView;
                        // The quiet save runs only while both the fragment and its list view still
                        // exist. invalidateViews rebinds the visible rows, and bindView takes this
                        // task's values from the cache entry put just before.
                        if ((fragment = fragmentRef.get()) != null && (listView = fragment.getListView()) != null) {
                            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            taskInfo.saveEx(context, true, true);

                            cacheList.put(recordId, new CacheInfo(taskInfo));
                            listView.invalidateViews();
                            succeeded = true;
                        }
                    }

                    // Fallback when the list is gone: a normal, non-quiet save from the UI, with
                    // no cache entry and no haptic feedback.
                    if (!succeeded)
                        taskInfo.saveFromUI(context);
                }
        }
    }

    /**
     * Snapshot of the four values bindView needs. It is built after saveEx, so notifyNextMillis
     * already holds the time recomputed during the save.
     */
    static class CacheInfo {
        CacheInfo(TaskInfo taskInfo) {
            this.stateId = taskInfo.getStateId();
            this.lockFlag = taskInfo.getLockFlag();
            this.notifyFlag = taskInfo.getNotifyFlag();
            this.notifyNextMillis = taskInfo.getNotifyNextMillis();
        }

        final int stateId;
        final boolean lockFlag;
        final boolean notifyFlag;
        final long notifyNextMillis;
    }
}
