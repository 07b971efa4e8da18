/*
 * Shows a CalendarView in an AlertDialog and keeps the selected date in the fragment's arguments
 * bundle under SAVED_DATE, so the date survives recreation. Callers set the date and an optional
 * today-button text before showing, and read getDateMillis once OK reaches the listener. Taps on
 * days and the today button both write the date back. On start, the calendar's ancestor views and
 * the dialog window are stretched to full screen once per instance.
 */
package com.gmail.sikambr.alib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class CalendarViewFragment extends CustomDialogFragment {
    private static final String SAVED_DATE = "calendarDialog:date";
    private CalendarView calendarView;
    private int todayTextId;
    private boolean fullScreenFlag = false; // full-screen layout not yet applied

    public CalendarViewFragment() {
        super();
        // The date getter and setter read and write this bundle, so it must exist before either is
        // used.
        setArguments(new Bundle());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        // The neutral listener is null here and is replaced when the dialog is shown, because a
        // builder listener would close the dialog.
        if (getTodayTextId() != 0) builder.setNeutralButton(getTodayTextId(), null);
        calendarView = new CalendarView(getActivity());
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        calendarView.setLayoutParams(lp);
        builder.setView(calendarView);
        // If no date was set, the bundle returns 0 and the calendar opens at the epoch.
        calendarView.setDate(getDateMillis());
        calendarView.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // The current time of day is kept; only year, month and day are replaced.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, month);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDateMillis(newDate.getTimeInMillis());
            }
        });
        final AlertDialog alertDialog = builder.create();
        // the neutral button jumps to today without closing the dialog
        if (getTodayTextId() != 0) alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            calendarView.setDate(System.currentTimeMillis(), true, true);
                            // setDate fires no OnDateChangeListener, so the date is kept here as a tap keeps it
                            setDateMillis(System.currentTimeMillis());
                        }
                    });
                }
            }
        });
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the dialog has attached the calendar, so its parent chain exists.
        setFullScreen(calendarView);
    }

    private void setFullScreen(View view) {
        if (view == null) return;
        // Guards against repeating the layout walk on later starts of the same instance.
        if (fullScreenFlag) return;
        fullScreenFlag = true;
        ViewParent parent = view.getParent();
        // Sets each ancestor's height to MATCH_PARENT until the parent is no longer a ViewGroup,
        // then sizes the window.
        while (parent instanceof ViewGroup) {
            View parentView = (View)parent;
            ViewGroup.LayoutParams lp = parentView.getLayoutParams();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parentView.setLayoutParams(lp);
            parent = parentView.getParent();
        }
        setDialogWindowFullScreen();
    }

    public long getDateMillis() {
        return getArguments().getLong(SAVED_DATE);
    }

    public void setDateMillis(long value) {
        getArguments().putLong(SAVED_DATE, value);
    }

    public int getTodayTextId() {
        return todayTextId;
    }

    /**
     * Read in onCreateDialog, so it must be set before the dialog is created; 0 means no today
     * button.
     */
    public void setTodayTextId(int value) {
        todayTextId = value;
    }

}
