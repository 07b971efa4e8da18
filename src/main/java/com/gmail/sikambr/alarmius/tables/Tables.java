/*
 * Gathers the app's table descriptions under short alias names and provides helpers that read
 * single values through the app's content provider. Each helper builds a URI from
 * DatabaseProvider.CONTENT_URI_CUSTOM plus a path, queries only the requested columns, reads the
 * first row and closes the cursor. A missing context, resolver, cursor or row leaves the caller's
 * default in place.
 */
package com.gmail.sikambr.alarmius.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gmail.sikambr.alarmius.database.DatabaseProvider;
import com.gmail.sikambr.alib.db.TableInfo;

public class Tables
{

    /**
     * Holds the alarms, tasks and settings descriptors; Birthdays has an alias below, but its
     * TableInfo is not in this array.
     */
    public static final TableInfo[] TABLE_INFO_LIST = new TableInfo[] {
        Alarms.Structure.TABLE_INFO,
        Tasks.Structure.TABLE_INFO,
        Settings.Structure.TABLE_INFO
    };

    /**
     * Empty interfaces that inherit every constant and nested type of the table interfaces, so
     * callers can write Tables.Settings.Columns.THEME_ID.
     */
    public interface Alarms extends AlarmsTable
    {}

    public interface Tasks extends TasksTable
    {}

    public interface Settings extends SettingsTable
    {}

    public interface Birthdays extends BirthdaysTable
    {}

    public static String getTableStringValue(Context context, String path, String where, String fieldName, String defResult)
    {
        String res = defResult;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CUSTOM, path);
                Cursor c = cr.query(uri, new String[]{fieldName}, where, null, null);
                if (c != null) {
                    // Only the first row is read, even when the where clause matches several rows.
                    if (c.moveToFirst()) res = c.getString(0);
                    c.close();
                }
            }
        }
        return res;
    }

    public static int getTableIntValue(Context context, String path, String where, String fieldName, int defResult)
    {
        int res = defResult;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CUSTOM, path);
                Cursor c = cr.query(uri, new String[]{fieldName}, where, null, null);
                if (c != null) {
                    if (c.moveToFirst()) res = c.getInt(0);
                    c.close();
                }
            }
        }
        return res;
    }

    /**
     * Fills fieldsValues in place, matching entry i to fieldsNames[i] by cursor column name, so
     * fieldsNames needs at least as many entries as fieldsValues. When no row matches, the array
     * keeps the values the caller put in, and these act as defaults.
     */
    public static void getTableIntValues(Context context, String path, String where, String[] fieldsNames, int[] fieldsValues)
    {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CUSTOM, path);
                Cursor c = cr.query(uri, fieldsNames, where, null, null);
                if (c != null) {
                    if (c.moveToFirst()) for (int i = 0; i < fieldsValues.length; i++)
                        fieldsValues[i] = c.getInt(c.getColumnIndexOrThrow(fieldsNames[i]));
                    c.close();
                }
            }
        }
    }

}
