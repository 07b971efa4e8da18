package com.gmail.sikambr.alarmius.database;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.settings.SettingsValues;

public class DatabaseProvider extends ContentProvider {
    /**
     * Every content URI below and each matcher entry is built from this authority.
     */
    public static String AUTHORITY = "com.gmail.sikambr.alarmius.DatabaseProvider";
   private   static final String TIMEZONE_CHANGED_TABLE = "timezone_changed";
 /**
  * Only update accepts this URI, and it uses it to shift stored alarm times after a time zone
  * change. getType and the other operations reject it.
  */
 public static final Uri CONTENT_URI_TIMEZONE_CHANGED = Uri.parse("content://"+DatabaseProvider.AUTHORITY+"/"+TIMEZONE_CHANGED_TABLE);

   public   static final Uri CONTENT_URI_SETTINGS = Uri.parse("content://"+AUTHORITY+"/settings");
   public   static final Uri CONTENT_URI_ALARMS = Uri.parse("content://"+AUTHORITY+"/alarms");
   public   static final Uri CONTENT_URI_TASKS = Uri.parse("content://"+AUTHORITY+"/tasks");
    /**
     * reopenDatabase notifies these URIs so that cursors watching alarms or tasks requery against
     * the new database.
     */
    public static final Uri[] CONTENT_URI_REFRESH_AFTER_REOPEN={CONTENT_URI_ALARMS, CONTENT_URI_TASKS};

    /**
     * Codes returned by uriMatcher; an unmatched URI gives UriMatcher.NO_MATCH, which falls into
     * the default branches that throw IllegalArgumentException.
     */
    private static final int MATCH_URI_CUSTOM = 10;
    private static final int MATCH_URI_TIMEZONE_CHANGED = 15;
    private static final int MATCH_URI_SETTINGS = 20;
    private static final int MATCH_URI_ALARMS = 30;
    private static final int MATCH_URI_TASKS = 40;
     /**
      * Static fields are set up in text order and AUTHORITY is not final, so this must stay below
      * AUTHORITY or the matcher would register a null authority.
      */
     private static final UriMatcher uriMatcher = buildUriMatcher();


    public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.gmail.sikambr.alarmius";
    public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.gmail.sikambr.alarmius";
    public static final Uri CONTENT_URI_CUSTOM = Uri.parse("content://" + AUTHORITY + "/custom");
    public static final Uri CONTENT_URI_CUSTOM_ALARMS = Uri.withAppendedPath(CONTENT_URI_CUSTOM, "alarms");
    public static final Uri CONTENT_URI_CUSTOM_TASKS = Uri.withAppendedPath(CONTENT_URI_CUSTOM, "tasks");
   /**
    * Replaced by reopenDatabase, and read by getCurrentDatabaseName through its helper.
    */
   DatabaseManager database;

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "custom/*", DatabaseProvider.MATCH_URI_CUSTOM);
        uriMatcher.addURI(DatabaseProvider.AUTHORITY, TIMEZONE_CHANGED_TABLE, DatabaseProvider.MATCH_URI_TIMEZONE_CHANGED);
        uriMatcher.addURI(AUTHORITY, "settings", DatabaseProvider.MATCH_URI_SETTINGS);
        uriMatcher.addURI(AUTHORITY, "alarms", DatabaseProvider.MATCH_URI_ALARMS);
        uriMatcher.addURI(AUTHORITY, "tasks", DatabaseProvider.MATCH_URI_TASKS);
        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        this.database = new DatabaseManager(getContext());
        return true;
    }

    /**
     * getLocalContentProvider yields the provider object only when it runs in the caller's
     * process, so a cast from any other process would fail. The client is released in finally even
     * when the null check throws. The returned instance stays usable afterwards because it is this
     * process's own provider.
     */
    private static DatabaseProvider getProvider(Activity activity){
        DatabaseProvider provider;
        ContentProviderClient provider_client = activity.getContentResolver().acquireContentProviderClient(AUTHORITY);
        try {
            provider = (DatabaseProvider) provider_client.getLocalContentProvider();
            if (provider == null)
                throw new NullPointerException("getLocalContentProvider() returns null");
        } finally {
            provider_client.release();
        }
        return provider;
    }

    public static String getCurrentDatabaseName(Activity activity){
        return getProvider(activity).database.helper.getDatabaseName();
    }

    /**
     * Builds the new manager before closing the old one, then swaps the field, broadcasts
     * DATABASE_REOPENED and notifies alarms and tasks so that open cursors reload from the new
     * database.
     */
    public static void reopenDatabase(Activity activity) {
        final DatabaseProvider provider = getProvider(activity);
        DatabaseManager new_database = new DatabaseManager(provider.getContext());
        if (provider.database!=null){
            provider.database.close();
        }
        provider.database = new_database;
        activity.sendBroadcast(new Intent("com.gmail.sikambr.alarmius.DATABASE_REOPENED"));
        ContentResolver resolver = provider.getContext().getContentResolver();
        for(Uri uri : CONTENT_URI_REFRESH_AFTER_REOPEN) {
            resolver.notifyChange(uri, null, false);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every accepted URI is reported as a directory type; timezone_changed falls to the
        // default branch and throws.
        final int match = uriMatcher.match(uri);
        switch(match){
            case MATCH_URI_CUSTOM:
            case MATCH_URI_SETTINGS:
            case MATCH_URI_ALARMS:
            case MATCH_URI_TASKS:
                return MIME_TYPE_DIR;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only alarms and tasks cursors get a notification URI. Cursors for settings and custom
        // tables are not refreshed by later changes.
        SQLiteDatabase db = database.getReadable();
        assert db != null;
        final int match = uriMatcher.match(uri);
        String table = null;
        Cursor cursor = null;
        switch (match) {
            case MATCH_URI_CUSTOM:
                table = uri.getLastPathSegment();
                cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MATCH_URI_SETTINGS:
                table = "settings";
                cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MATCH_URI_ALARMS:
            case MATCH_URI_TASKS:
                table = uri.getLastPathSegment();
                cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                assert this.getContext() != null;
                // The cursor watches descendants of the request URI, so a notification on
                // .../alarms/7 sent by insert also reaches a cursor opened on .../alarms.
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritable();
        assert db != null;
        // Stays the request URI unless an alarm or task row is inserted; for example, rowId 7 on
        // .../alarms gives .../alarms/7.
        Uri result=uri;
        String table = null;
        boolean notify=true;
        // setTransactionSuccessful is reached only when no exception is thrown, so a failing
        // insertOrThrow rolls back in endTransaction.
        db.beginTransaction();
        try {
            long rowId;
            final int match = uriMatcher.match(uri);
            switch (match) {
                case MATCH_URI_CUSTOM:
                    table = uri.getLastPathSegment();
                    db.insertOrThrow(table, null, values);
                    notify=false;
                    break;
                case MATCH_URI_ALARMS:
                case MATCH_URI_TASKS:
                    table=uri.getLastPathSegment();
                    // Works on a copy of the caller's values, and a null argument becomes an empty
                    // set.
                    values = values != null ? new ContentValues(values) : new ContentValues();
                    rowId = db.insertOrThrow(table, null, values);
                    result = ContentUris.withAppendedId(uri, rowId);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after endTransaction, so observers are told only after the commit; an exception
        // skips it.
        if (notify) {
            ContentResolver resolver = this.getContext().getContentResolver();
            assert resolver != null;
            resolver.notifyChange(result, null, false);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritable();
        assert db != null;
        // Fetched before the transaction because the settings and timezone branches notify from
        // inside it.
        ContentResolver resolver = this.getContext().getContentResolver();
        assert resolver!=null;
        boolean notify = true;
        String table = null;
        int result = 0;
        int match;
        db.beginTransaction();
        try {
            match = uriMatcher.match(uri);
            switch (match){
                case MATCH_URI_CUSTOM:
                    table=uri.getLastPathSegment();
                    result=db.update(table, values, selection, selectionArgs);
                    notify=false;
                    break;
                case MATCH_URI_SETTINGS:
                    table="settings";
                    // Uses the caller's selection only to see whether a settings row exists. If
                    // none does, the values are inserted as row _id 1 and the result is reported
                    // as 1.
                    Cursor cursor=db.query(table, new String[]{"_id"}, selection, selectionArgs, null, null, null);
                    // the settings row may not exist yet; insert it in that case
                    boolean ok = false;
                    if (cursor != null) {
                        ok = cursor.moveToFirst();
                        cursor.close();
                    }
                    if (!ok) {//insert
                        result = 1;
                        // This changes the ContentValues object that the caller passed in.
                        values.put("_id", Integer.valueOf(1));
                        db.insertOrThrow(table, null, values);
                    } else {//update
                        result=db.update("settings", values, selection, selectionArgs);
                    }
                    // Called inside the same transaction, after the write, so it sees the new
                    // settings.
                    SettingsValues.update(db);
                    resolver.notifyChange(DatabaseProvider.CONTENT_URI_ALARMS, null, false);
                    resolver.notifyChange(DatabaseProvider.CONTENT_URI_TASKS, null, false);
                    break;
                case MATCH_URI_ALARMS:
                case MATCH_URI_TASKS:
                    table=uri.getLastPathSegment();
                    result=db.update(table, values, selection, selectionArgs);
                    break;
                case MATCH_URI_TIMEZONE_CHANGED:
                    // The current offset is computed once and written into the SQL as a literal.
                    // Each active alarm (state_id > 0) whose stored offset differs gets
                    // next_millis += stored - current, and then stores the current offset, so
                    // next_millis + offset stays the same. Example: stored 3600000, current
                    // 7200000, so next_millis drops by 3600000.
                    int offset_millis_utc_to_local = Misc.offsetMillisUtcToLocal(System.currentTimeMillis());
                    StringBuilder sb = new StringBuilder(120);
                    sb.append("UPDATE ");
                    sb.append("alarms");
                    sb.append('\n');
                    sb.append(" SET next_millis=");
                    sb.append("next_millis");//next_millis=next_millis + ((offset_millis_utc_to_local) - (offset_millis_utc_to_local_new))
                    sb.append("+((");
                    sb.append("offset_millis_utc_to_local");
                    sb.append(")-(");
                    sb.append(offset_millis_utc_to_local);
                    sb.append(")),\n");
                    sb.append("offset_millis_utc_to_local");
                    sb.append('=');
                    sb.append(offset_millis_utc_to_local);
                    sb.append('\n');
                    sb.append("WHERE ");
                    sb.append("state_id");
                    sb.append(">0");
                    sb.append(" AND (");
                    sb.append(offset_millis_utc_to_local);
                    sb.append("<>");
                    sb.append("offset_millis_utc_to_local");
                    sb.append(")");
                    db.execSQL(sb.toString());
                    resolver.notifyChange(DatabaseProvider.CONTENT_URI_ALARMS, null, false);
                    // Always reports 0, whatever the number of rows changed. notify stays true, so
                    // observers of timezone_changed are notified as well.
                    result = 0;
                    break;
                default:throw new IllegalArgumentException("Unknown URI "+uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (notify) {
            resolver.notifyChange(uri, null, false);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritable();
        assert db != null;
        String table = null;
        boolean notify = true;
        int result = 0;
        db.beginTransaction();
        try {
            final int match = uriMatcher.match(uri);
            switch (match) {
                case MATCH_URI_CUSTOM:
                    table = uri.getLastPathSegment();
                    notify = false;
                    break;
                case MATCH_URI_ALARMS:
                case MATCH_URI_TASKS:
                    table = uri.getLastPathSegment();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            result = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (notify) {
            ContentResolver resolver = this.getContext().getContentResolver();
            assert resolver != null;
            resolver.notifyChange(uri, null, false);
        }
        return result;
    }
}
