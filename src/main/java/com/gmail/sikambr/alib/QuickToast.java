/*
 * Shows short toasts and reuses the previous Toast when it is still reachable and was made for the
 * same context, so rapid calls replace its text. Weak references keep neither the toast nor the
 * context alive.
 */
package com.gmail.sikambr.alib;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class QuickToast {

    private static WeakReference<Toast> lastToastRef = null;
    private static WeakReference<Context> lastContextRef = null;

    public static synchronized void show(Context context, CharSequence text) {
        Toast toast;
        // Normalizing to the application context lets calls from different activities of one app
        // share a toast.
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (lastToastRef == null || (toast = lastToastRef.get()) == null ||
                lastContextRef == null || lastContextRef.get() == null ||
                lastContextRef.get() != context) {
            // In debug mode, "NEW: " or "OLD: " prefixes show whether the toast was created or
            // reused.
            toast = Toast.makeText(context, AppUtils.isDebugMode() ? "NEW: " + text : text, Toast.LENGTH_SHORT);
            lastToastRef = new WeakReference<Toast>(toast);
            lastContextRef = new WeakReference<Context>(context);
        } else {
            toast.setText(AppUtils.isDebugMode() ? "OLD: " + text : text);
        }
        toast.show();
    }


}
