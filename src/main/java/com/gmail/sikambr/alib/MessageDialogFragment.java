/*
 * Keeps every setting of a simple message dialog in the fragment's arguments Bundle, under keys
 * starting with "MessageDialog:", so the settings travel with the fragment when it is recreated.
 * The constructors install an empty Bundle before any setter runs, and the setters and getters
 * read and write only that Bundle. onCreateDialog reads the values back and builds an AlertDialog.
 * The chosen DialogType supplies a fallback title and icon, and each ButtonKind can carry literal
 * text or a string resource id, plus an optional Message to send on click.
 */
package com.gmail.sikambr.alib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;

public class MessageDialogFragment extends CustomDialogFragment {

    private static final String SAVED_PREFIX = "MessageDialog:";
    private static final String SAVED_TYPE = SAVED_PREFIX + "type";
    private static final String SAVED_ICON = SAVED_PREFIX + "icon";
    private static final String SAVED_TITLE = SAVED_PREFIX + "title";
    private static final String SAVED_MESSAGE = SAVED_PREFIX + "message";
    /**
     * The %s is filled with a ButtonKind name, so the positive button's text is stored under
     * "MessageDialog:POSITIVE:text".
     */
    private static final String SAVED_BUTTON_TEXT_FMT = SAVED_PREFIX + "%s:text";
    private static final String SAVED_BUTTON_TEXT_ID_FMT = SAVED_PREFIX + "%s:textid";
    private static final String SAVED_BUTTON_MESSAGE_FMT = SAVED_PREFIX + "%s:message";

    public enum ButtonKind {
        /**
         * Each constant maps to the DialogInterface button id that is passed to
         * AlertDialog.setButton.
         */
        POSITIVE(DialogInterface.BUTTON_POSITIVE),
        NEGATIVE(DialogInterface.BUTTON_NEGATIVE),
        NEUTRAL(DialogInterface.BUTTON_NEUTRAL);

        final int which;

        ButtonKind(int which) {
            this.which = which;
        }
    }

    public enum DialogType {
        /**
         * The enum constants read the static *_TITLE_ID and *_ICON_ID fields once, when DialogType
         * is initialized, so reassigning those fields after that has no effect on the types.
         */
        ATTENTION(ATTENTION_TITLE_ID, ATTENTION_ICON_ID),
        ERROR(ERROR_TITLE_ID, ERROR_ICON_ID),
        INFORMATION(INFORMATION_TITLE_ID, INFORMATION_ICON_ID),
        CONFIRMATION(CONFIRMATION_TITLE_ID, CONFIRMATION_ICON_ID);

        final int titleId;
        final int iconId;

        DialogType(int aTitleResId, int aIconResId) {
            titleId = aTitleResId;
            iconId = aIconResId;
        }
    }

    public static int ATTENTION_TITLE_ID = android.R.string.dialog_alert_title;
    /**
     * A title id of 0 means the type adds no title, so ERROR, INFORMATION and CONFIRMATION dialogs
     * show a title only if one is set explicitly.
     */
    public static int ERROR_TITLE_ID = 0;
    public static int INFORMATION_TITLE_ID = 0;
    public static int CONFIRMATION_TITLE_ID = 0;

    public static int ATTENTION_ICON_ID = android.R.drawable.ic_dialog_alert;
    public static int ERROR_ICON_ID = android.R.drawable.ic_dialog_alert;
    public static int INFORMATION_ICON_ID = android.R.drawable.ic_dialog_info;
    public static int CONFIRMATION_ICON_ID = android.R.drawable.ic_dialog_alert;

    public MessageDialogFragment() {
        super();
        // The setters write straight into getArguments(), so this Bundle must exist before
        // setMessage or setType is called.
        setArguments(new Bundle());
    }

    public MessageDialogFragment(CharSequence message) {
        this();
        setMessage(message);
    }

    public MessageDialogFragment(CharSequence message, DialogType type) {
        this(message);
        setType(type);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // With no arguments, an empty Bundle makes every lookup return null or 0, so only the
        // default OK button is shown.
        if(args == null)
            args = new Bundle();
        DialogType type = (DialogType) args.getSerializable(SAVED_TYPE);
        int icon = args.getInt(SAVED_ICON);
        CharSequence title = args.getCharSequence(SAVED_TITLE);
        CharSequence message = args.getCharSequence(SAVED_MESSAGE);
        // Set dialog message
        builder.setMessage(message);
        // Set dialog type
        if (type != null) {
            // An icon of 0 means none was set, so the type's icon is used; for example, ERROR with
            // no icon gets ERROR_ICON_ID.
            if (icon == 0)
                icon = type.iconId;
            // An explicit title always wins, and a type title id of 0 leaves the dialog without a
            // title.
            if (title == null && type.titleId != 0)
                title = getText(type.titleId);
        }
        // Set dialog title
        if (title != null)
            builder.setTitle(title);
        // Set dialog icon
        if (icon != 0)
            builder.setIcon(icon);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Add buttons
        boolean haveButtons = false;
        // Buttons are looked up in POSITIVE, NEGATIVE, NEUTRAL order, and only kinds with text are
        // added.
        for(ButtonKind bt: ButtonKind.values()) {
            CharSequence btn_text = args.getCharSequence(String.format(SAVED_BUTTON_TEXT_FMT, bt.name()));
            int btn_text_id = args.getInt(String.format(SAVED_BUTTON_TEXT_ID_FMT, bt.name()));
            // Literal text set by setButton(kind, CharSequence) takes precedence over a resource
            // id set by setButton(kind, int).
            if (btn_text == null && btn_text_id != 0)
                btn_text = getText(btn_text_id);
            if (btn_text != null) {
                haveButtons = true;
                Message btn_message = args.getParcelable(String.format(SAVED_BUTTON_MESSAGE_FMT, bt.name()));
                // A stored Message is sent when the button is clicked; otherwise the fragment
                // itself is the click listener.
                if (btn_message != null)
                    dialog.setButton(bt.which, btn_text, btn_message);
                else
                    dialog.setButton(bt.which, btn_text, this);
            }
        }
        // A dialog with no configured buttons still gets an OK positive button, so it can always
        // be dismissed.
        if (!haveButtons) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok), this);
        }
        return dialog;
    }

    public int getIcon() {
        return getArguments().getInt(SAVED_ICON);
    }

    public void setIcon(int value) {
        getArguments().putInt(SAVED_ICON, value);
    }

    public DialogType getType() {
        Serializable value = getArguments().getSerializable(SAVED_TYPE);
        // A stored value of another Serializable type yields null instead of a ClassCastException.
        if (!(value instanceof DialogType))
            value = null;
        return (DialogType) value;
    }

    public void setType(DialogType value) {
        getArguments().putSerializable(SAVED_TYPE, value);
    }

    public CharSequence getTitle() {
        return getArguments().getCharSequence(SAVED_TITLE);
    }

    public void setTitle(CharSequence value) {
        getArguments().putCharSequence(SAVED_TITLE, value);
    }

    public CharSequence getMessage() {
        return getArguments().getCharSequence(SAVED_MESSAGE);
    }

    public void setMessage(CharSequence value) {
        getArguments().putCharSequence(SAVED_MESSAGE, value);
    }

    public void setButton(ButtonKind kind, CharSequence value) {
        getArguments().putCharSequence(String.format(SAVED_BUTTON_TEXT_FMT, kind.name()), value);
    }

    /**
     * Used only when no literal text is stored for the same kind.
     */
    public void setButton(ButtonKind kind, int textId) {
        getArguments().putInt(String.format(SAVED_BUTTON_TEXT_ID_FMT, kind.name()), textId);
    }

    public void setButtonMessage(ButtonKind kind, Message msg) {
        getArguments().putParcelable(String.format(SAVED_BUTTON_MESSAGE_FMT, kind.name()), msg);
    }

}
