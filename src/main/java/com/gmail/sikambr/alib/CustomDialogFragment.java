/*
 * Base dialog fragment that keeps a caller-assigned action code and id through saved state,
 * forwards button clicks to an optional listener, and offers a helper that sizes the dialog window
 * to full screen. Subclasses register themselves as the button listener, so clicks arrive in
 * onClick and go on to OnDialogClickListener.
 */
package com.gmail.sikambr.alib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

public class CustomDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String DIALOG_FRAGMENT_TAG = "DialogFragment";
    private static final String SAVED_ACTION = "dialog:action";
    private static final String SAVED_ID = "dialog:id";
    /**
     * Caller-defined tags that let a shared listener tell dialogs apart; they are restored in
     * onCreate.
     */
    public int action;
    public long id;
    private OnDialogClickListener listener;

    public CustomDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            action = savedInstanceState.getInt(SAVED_ACTION);
            id = savedInstanceState.getLong(SAVED_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_ACTION, action);
        outState.putLong(SAVED_ID, id);
    }

    public OnDialogClickListener getListener() {
        return listener;
    }

    public void setListener(OnDialogClickListener value) {
        listener = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The boolean returned by the listener is ignored here.
        if (listener != null) listener.onDialogClick(this, which);
    }

    public void show(FragmentManager fragmentManager) {
        // Every dialog uses the same fragment tag.
        show(fragmentManager, DIALOG_FRAGMENT_TAG);
    }

    /**
     * Does nothing until the dialog and its window exist, so subclasses call it from onStart.
     */
    protected void setDialogWindowFullScreen() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
    }

    public interface OnDialogClickListener {
        boolean onDialogClick(CustomDialogFragment dialog, int which);
    }


}
