/*
 * Appends timestamped lines to a log file whose folder, name and on/off flag come from
 * SettingsValues, and reports errors to the user. Each log overload builds a string, using
 * String.format or AppUtils.formatLog, and passes it to _log. _log is synchronized and opens the
 * file in append mode for every line. showError writes a full stack trace to Log.e and the file,
 * then shows a shorter text as a dialog or a toast. openLog and deleteLogFromUI read the
 * configured folder and filename, then start LogActivity or delete the file.
 */
package com.gmail.sikambr.alarmius;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.settings.SettingsValues;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.MessageDialogFragment;
import com.gmail.sikambr.alib.QuickToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserLog {

    /**
     * Never thrown: constructing it captures the caller's stack, which logStack then writes out as
     * a trace.
     */
    static class StackTrace extends Throwable {
    }

    public static final String CR = "\r\n";

    /**
     * Only the context-taking getValues is called here; every logging method below reads
     * getDirtyValues, which takes no context.
     */
    public static void init(Context context) {
        SettingsValues.getValues(context);
    }

    /**
     * Reports whether the log file in path can be written, creating the file if needed. A null
     * filename after adjustString falls back to "alarmius.log". The result is false when path is
     * null, the folder is missing or createNewFile throws; otherwise it is File.canWrite.
     */
    public static synchronized boolean check(String path, String filename) {
        boolean canWrite = false;
        path = Misc.adjustString(path);
        filename = Misc.adjustString(filename);
        if (filename == null) {
            filename = "alarmius.log";
        }
        if ((path != null) && new File(path).exists()) {
            File f = new File(path, filename);
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (Exception e) {
                    return canWrite;
                }
            }
            canWrite = f.canWrite();
        }
        return canWrite;
    }

    public static boolean isEnabled() {
        return SettingsValues.getDirtyValues().logEnabled;
    }

    /**
     * A value of 0 is printed as "zero time" instead of the epoch date. Z appends the numeric zone
     * offset, such as +0300.
     */
    public static String getMillisText(long millis) {
        return (millis == 0) ? "zero time" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(new Date(millis));
    }

    /**
     * Same pattern as getMillisText plus milliseconds, so log lines written within one second stay
     * ordered. A new formatter is built per call, so no instance is shared between threads.
     */
    public static String currentTimeMillisToText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis()));
    }

    public static void log(String msg) {
        _log(msg);
    }

    /**
     * Writes one line as "timestamp message" followed by CR. The file is reopened and closed in
     * finally for every call, so each line is on disk when the call returns. Any exception is
     * printed and that line is dropped; the caller never sees the failure.
     */
    public static synchronized void _log(String msg) {
        SettingsValues values = SettingsValues.getDirtyValues();
        if (values.logEnabled) {
            try {
                File f = new File(values.logFolder, values.logFilename);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileWriter writer = new FileWriter(f, true);
                try {
                    writer.append(currentTimeMillisToText() + " " + msg + CR);
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(String format, Object... args) {
        log(String.format(format, args));
    }

    public static void log(Class cls, String method) {
        log(AppUtils.formatLog(cls, method));
    }

    public static void log(Class cls, String method, String msg) {
        log(AppUtils.formatLog(cls, method, msg));
    }

    public static void log(Class cls, String method, String msgFormat, Object... args) {
        log(AppUtils.formatLog(cls, method, String.format(msgFormat, args)));
    }

    /**
     * The isEnabled check comes first, so the stack-trace string is only built when logging is on.
     */
    public static void log(Throwable tr) {
        if (isEnabled()) {
            log(android.util.Log.getStackTraceString(tr));
        }
    }

    public static void logStack() {
        log(new StackTrace());
    }

    /**
     * A non-empty text with a throwable gives the UI text plus the localized message, while the
     * log gets the text plus the full stack trace. Text alone is used as-is for both. With no text
     * and a null throwable, the method returns before logging or showing anything.
     */
    public static void showError(Context context, String text, Throwable tr) {
        String uiText, logText;
        if (!TextUtils.isEmpty(text)) {
            uiText = logText = text;
            if (tr != null) {
                uiText += "\n" + tr.getLocalizedMessage();
                logText += "\n" + android.util.Log.getStackTraceString(tr);
            }
        } else {
            if (tr != null) {
                uiText = tr.getLocalizedMessage();
                logText = android.util.Log.getStackTraceString(tr);
            } else {
                return;
            }
        }
        Log.e(logText);
        _log(logText);
        // An Activity gets a dialog through its fragment manager. Any other non-null context gets
        // a toast. A null context only logs.
        if (context instanceof Activity) {
            MessageDialogFragment msgDialog = new MessageDialogFragment();
            msgDialog.setType(MessageDialogFragment.DialogType.ERROR);
            msgDialog.setMessage(uiText);
            msgDialog.show(((Activity) context).getFragmentManager());
        } else {
            if (context != null) {
                QuickToast.show(context, uiText);
            }
        }
    }

    public static void showError(Context context, String text) {
        showError(context, text, null);
    }

    public static void showError(Context context, Throwable tr) {
        showError(context, null, tr);
    }

    public static void openLog(Context context) {
        SettingsValues values = SettingsValues.getValues(context);
        openLog(context, values.logFolder, values.logFilename);
    }

    /**
     * Passes folder and filename as the "log_folder" and "log_filename" extras of the LogActivity
     * intent.
     */
    public static void openLog(Context context, String folder, String filename) {
        Intent intent = new Intent(context, LogActivity.class);
        intent.putExtra("log_folder", folder);
        intent.putExtra("log_filename", filename);
        context.startActivity(intent);
    }

    public static void deleteLogFromUI(Context context) {
        SettingsValues values = SettingsValues.getValues(context);
        deleteLogFromUI(context, values.logFolder, values.logFilename);
    }

    /**
     * Path and filename are normalized as in check. Each outcome gets its own toast: null folder,
     * folder missing, file missing, delete failed or success.
     */
    public static void deleteLogFromUI(Context context, String path, String filename) {
        path = Misc.adjustString(path);
        filename = Misc.adjustString(filename);
        if (filename == null) {
            filename = "alarmius.log";
        }
        if (path == null) {
            QuickToast.show(context, context.getString(R.string.folder_is_null));
        } else {
            if (!new File(path).exists()) {
                QuickToast.show(context, context.getString(R.string.folder_not_found) + "\n" + path);
            } else {
                File f = new File(path, filename);
                if (!f.exists()) {
                    QuickToast.show(context, context.getString(R.string.file_not_found) + "\n" + f.getPath());
                } else if (!f.delete()) {
                    QuickToast.show(context, context.getString(R.string.cannot_delete_file) + "\n" + f.getPath());
                } else {
                    QuickToast.show(context, context.getString(R.string.log_clear_ok));
                }
            }
        }
    }
}
