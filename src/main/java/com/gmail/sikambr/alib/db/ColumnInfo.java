/*
 * Holds one column's name, SQL type name and optional constraint text, which TableInfo joins into
 * CREATE TABLE and ALTER TABLE statements. The constructors go through the setters, so a null name
 * or type is rejected with NullPointerException, while the constraint may be null or empty and is
 * then omitted.
 */
package com.gmail.sikambr.alib.db;

public class ColumnInfo {

    private String columnName;
    private String typeName;
    private String columnConstraint;

    public ColumnInfo(String aColumnName, String aTypeName) {
        this(aColumnName, aTypeName, null);
    }

    public ColumnInfo(String aColumnName, String aTypeName, String aColumnConstraint) {
        setColumnName(aColumnName);
        setTypeName(aTypeName);
        setColumnConstraint(aColumnConstraint);
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String value) {
        if (value == null)
            throw new NullPointerException("ColumnInfo.setColumnName(null)");
        columnName = value;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String value) {
        if (value == null)
            throw new NullPointerException("ColumnInfo.setTypeName(null)");
        typeName = value;
    }

    public String getColumnConstraint() {
        return columnConstraint;
    }

    /**
     * Null or empty means no constraint is written after the type.
     */
    public void setColumnConstraint(String value) {
        columnConstraint = value;
    }
}
