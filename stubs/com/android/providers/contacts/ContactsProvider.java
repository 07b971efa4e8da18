/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps ContactsContract.Data rows (_id, contact_id, display_name, mimetype, data1,
 * data2) in an SQLite table, runs the callers' own selection and sort order there and takes
 * inserts as a contacts app would. It holds no contacts of its own.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        if (!DATA_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(DATA_URI, null, false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor cursor = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), DATA_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = db.insertOrThrow("data", null, values);
        notifyChange();
        return ContentUris.withAppendedId(DATA_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int count = db.update("data", values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = db.delete("data", selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return ContactsContract.Data.CONTENT_TYPE;
    }
}
