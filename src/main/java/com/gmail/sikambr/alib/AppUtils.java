/*
 * Static helpers: a process-wide debug flag, SDK version checks, a runtime-permission check, a
 * version string, log-message formatting, recursive enabling of view trees and copying of
 * SharedPreferences.
 */
package com.gmail.sikambr.alib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class AppUtils {
    private static boolean debugMode = false;

    static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    public static boolean isKitKatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    public static boolean isMarshmallowOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return true;
        else return false;
    }

    /**
     * Before Marshmallow, permissions are granted at install time, so this returns true.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        if (isMarshmallowOrLater()) {
            return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        } else return true;
    }

    /**
     * Gives versionName.versionCode, e.g. "1.2" and 15 give "1.2.15", or "unknown version" if the
     * package is not found.
     */
    public static String getVersionText(Context context) {
        String result = "unknown version";
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        result = pinfo.versionName+"."+pinfo.versionCode;
        return result;
    }

    public static String formatLog(Class cls, String method) {
        return formatLog(cls, method, null);
    }

    /**
     * Adds "()" unless the method already ends with ')'; formatLog(Foo.class, "run", "x") gives
     * "Foo.run() x", while "show()" is left as is.
     */
    public static String formatLog(Class cls, String method, String text) {
        String result = cls.getSimpleName();
        if (!TextUtils.isEmpty(method))
            result += '.'+method
                    + ((method.charAt(method.length()-1) == ')') ? "" : "()")
            ;
        if (!TextUtils.isEmpty(text)) result += " "+text;
        return result;
    }

    /**
     * text is the format string for args, so any '%' inside it must be escaped.
     */
    public static String formatLog(Class cls, String method, String text, Object ... args) {
        return formatLog(cls, method, String.format(text, args));
    }

    /**
     * Recurses depth-first, so every descendant gets the same enabled state.
     */
    public static void setEnabledView(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledView(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * dst is cleared first so it ends up as a copy of src; values of any type other than the five
     * handled are dropped, and commit writes synchronously.
     */
    public static void copySharedPreferences(SharedPreferences src, SharedPreferences dst) {
        SharedPreferences.Editor dstEditor = dst.edit();
        dstEditor.clear();
        for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) dstEditor.putBoolean(key, (Boolean) value);
            else if (value instanceof Float) dstEditor.putFloat(key, (Float) value);
            else if (value instanceof Integer) dstEditor.putInt(key, (Integer) value);
            else if (value instanceof Long) dstEditor.putLong(key, (Long) value);
            else if (value instanceof String) dstEditor.putString(key, (String) value);
        }
        dstEditor.commit();
    }

}
