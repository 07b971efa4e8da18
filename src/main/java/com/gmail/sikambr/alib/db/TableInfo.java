package com.gmail.sikambr.alib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class TableInfo {

    /**
     * Runs at the start of upgradeTable, before the existing columns are read, so columns it adds,
     * for example through addColumnBeforeUpgrade, count as existing and keep their data through
     * the copy.
     */
    public interface Corrector {
        void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableInfo info);
    }

    private String tableName;
    private ColumnInfo[] columns;
    private Corrector corrector;

    public TableInfo(String aTableName, ColumnInfo[] aColumns) {
        this(aTableName, aColumns, null);
    }

    public TableInfo(String aTableName, ColumnInfo[] aColumns, Corrector aCorrector) {
        setTableName(aTableName);
        setColumns(aColumns);
        this.corrector = aCorrector;
    }

    /**
     * Drops any existing table first, so its rows are lost. Columns ("_id","INTEGER","PRIMARY
     * KEY") and ("name","TEXT") give "CREATE TABLE t (_id INTEGER PRIMARY KEY,\nname TEXT);".
     */
    public void createTable(SQLiteDatabase db) {
        StringBuilder sbColumns = new StringBuilder();
        for (ColumnInfo info : getColumns()) {
            if (sbColumns.length() > 0)
                sbColumns.append(",\n");
            sbColumns.append(info.getColumnName());
            sbColumns.append(' ');
            sbColumns.append(info.getTypeName());
            if (!TextUtils.isEmpty(info.getColumnConstraint())) {
                sbColumns.append(' ');
                sbColumns.append(info.getColumnConstraint());
            }
        }
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        db.execSQL("CREATE TABLE " + getTableName() + " (" + sbColumns.toString() + ");");
    }

    private boolean columnExists(SQLiteDatabase db, String aColumnName) {
        if (aColumnName == null)
            return false;
        boolean result = false;
        Cursor cursor = db.rawQuery("pragma table_info("+ getTableName() + ");", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndexOrThrow("name");
                do {
                    if (aColumnName.equalsIgnoreCase(cursor.getString(idx))) {
                        result = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    public void addColumnBeforeUpgrade(SQLiteDatabase db, ColumnInfo aNewColumnInfo,
                                       String aPrevColumnName) {
        addColumnBeforeUpgrade(db, aNewColumnInfo, aPrevColumnName, null);
    }


    /**
     * Does nothing unless the previous column exists and the new one does not, so repeating it is
     * harmless. The new column gets only its type, without a constraint. Every row is then filled
     * from the previous column, or from aPrevColumnValue inserted verbatim as an SQL expression,
     * so text literals need their own quotes. With new "title TEXT" and previous "name", it runs
     * "ALTER TABLE t ADD title TEXT;" and then "UPDATE t SET title = name;".
     */
    public void addColumnBeforeUpgrade(SQLiteDatabase db, ColumnInfo aNewColumnInfo,
                                       String aPrevColumnName, String aPrevColumnValue) {

        if (aNewColumnInfo == null || aPrevColumnName == null ||
                !columnExists(db, aPrevColumnName) ||
                columnExists(db, aNewColumnInfo.getColumnName()))
            return;
        String sql;
        sql = String.format("ALTER TABLE %s ADD %s %s;", getTableName(), aNewColumnInfo.getColumnName(),
                aNewColumnInfo.getTypeName());
        db.execSQL(sql);
        sql = String.format("UPDATE %s SET %s = %s;", getTableName(), aNewColumnInfo.getColumnName(),
                (TextUtils.isEmpty(aPrevColumnValue) ? aPrevColumnName : aPrevColumnValue));
        db.execSQL(sql);
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (corrector != null)
            corrector.onBeforeUpgrade(db, oldVersion, newVersion, this);
        // read the columns of the existing table
        ArrayList<String> prevColumns = new ArrayList<String>();
        Cursor cursor = db.rawQuery("pragma table_info("+ getTableName() + ");", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndexOrThrow("name");
                do {
                    prevColumns.add(cursor.getString(idx));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (prevColumns.size() == 0) {
            createTable(db);
            return;
        }
        StringBuilder sbEqualColumns = new StringBuilder();
        for (String s : prevColumns) {
            // Keeps existing columns that are also described, compared case-insensitively and
            // spelled as in the database. Existing (a,b,c) and described (a,c,d) give "a,c".
            if (getColumnIndex(s) >= 0) {
                if (sbEqualColumns.length() > 0)
                    sbEqualColumns.append(',');
                sbEqualColumns.append(s);
            }
        }
        String equalColumnsText = sbEqualColumns.toString();
        // With no shared columns there is nothing to keep, so the table is recreated empty.
        if (TextUtils.isEmpty(equalColumnsText)) {
            createTable(db);
            return;
        }

        String tablenameBackup = getTableName() + "_delme";
        // Removes a backup left over from an earlier run, so the CREATE below does not fail.
        db.execSQL("DROP TABLE IF EXISTS " + tablenameBackup);
        String sql;
        // The backup lists column names only, without types, because it just holds the rows during
        // the copy.
        sql = String.format("CREATE TEMPORARY TABLE %s(%s);", tablenameBackup,
                equalColumnsText);
        db.execSQL(sql);
        sql = String.format("INSERT INTO %s SELECT %s FROM %s;", tablenameBackup,
                equalColumnsText, getTableName());
        db.execSQL(sql);
        sql = String.format("DROP TABLE %s;", getTableName());
        db.execSQL(sql);
        createTable(db);
        // The positional arguments reuse the column list for both the target and the SELECT, so
        // each value lands in the column of the same name.
        sql = String.format("INSERT INTO %1$s(%2$s) SELECT %2$s FROM %3$s;",
                getTableName(), equalColumnsText, tablenameBackup);
        db.execSQL(sql);
        sql = String.format("DROP TABLE %s;", tablenameBackup);
        db.execSQL(sql);
    }

    public String[] getColumnNames() {
        String[] result = new String[columns.length];
        // Names come back in the order of the columns array, the same order createTable uses.
        for (int i=0; i<columns.length; i++)
            result[i] = columns[i].getColumnName();
        return result;
    }

    public int getColumnIndex(String columnName) {
        // The first case-insensitive match wins; a null name matches nothing and gives -1.
        for(int idx=0; idx<columns.length; idx++)
            if (columns[idx].getColumnName().equalsIgnoreCase(columnName))
                return idx;
        return -1;
    }

    public int getColumnIndexOrThrow(String columnName) {
        int idx = getColumnIndex(columnName);
        if (idx < 0)
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        return idx;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String value) {
        if (value == null)
            throw new NullPointerException("TableInfo.setTableName(null)");
        tableName = value;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnInfo[] value) {
        if (value == null)
            throw new NullPointerException("TableInfo.setColumns(null)");
        // The given array itself is kept, so later changes to it alter this description.
        columns = value;
    }

}
