package com.torrimex.jdbc.common;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ColumnMetaData.java - Common column meta data for specific implementations of ResultSet & co.
 */
public class ColumnMetaData implements Comparable<ColumnMetaData> {

    // column position
    int position;

    /**
     * Constructor for ColumnMetaData.
     *
     * @param name the column name (VARCHAR with length = 255)
     */
    public ColumnMetaData(String name) {
        // Delegating first sets displaySize from precision; the next two lines restate it.
        this(name, null, Types.VARCHAR, Integer.valueOf(255));
        this.displaySize = 255;
        this.className = String.class.getName();
    }

    /**
     * Constructor for ColumnMetaData.
     *
     * @param name the column name (VARCHAR with length = 255)
     * @param label the column label (= name if null)
     */
    public ColumnMetaData(String name, String label) {
        // Unlike the one-argument form, displaySize here comes only from precision, so both are
        // 255.
        this(name, label, Types.VARCHAR, Integer.valueOf(255));
    }

    /**
     * Constructor for ColumnMetaData.
     *
     * @param name the column name
     * @param label the column label (= name if null)
     * @param type the SQL data type (VARCHAR type name if not handled)
     */
    public ColumnMetaData(String name, String label, int type) {
        // A precision of -1 marks the size as unknown; getPrecision and getColumnDisplaySize then
        // return -1.
        this(name, label, type, Integer.valueOf(-1));
    }

    /**
     * Get the column position : left to right
     *
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Set the column position : left to right
     *
     * @param position position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Changes only the type code; typeName keeps the name chosen at construction.
     */
    public void setType(int type){
    	this.type = type;
    }

    /**
     * Constructor for ColumnMetaData.
     *
     * @param name the column name
     * @param label the column label (= name if null)
     * @param type the SQL data type (VARCHAR type name if not handled)
     * @param precision the column precision
     */
    public ColumnMetaData(String name, String label, int type, Integer precision) {
        // getPrecision and getColumnDisplaySize unbox these, so a null precision makes both throw.
        this.precision = precision;
        this.scale = 0;
        this.type = type;
        // What about the SQLXML type : what kind of XLS data behind?
        switch (type) {
            case Types.NUMERIC:
                typeName = "NUMERIC";
                break;
            case Types.DECIMAL:
                typeName = "DECIMAL";
                break;
            case Types.INTEGER:
                typeName = "INTEGER";
                break;
            case Types.DATE:
                typeName = "DATE";
                break;
            case Types.TIMESTAMP:
                typeName = "TIMESTAMP";
                break;
            case Types.VARCHAR:
            default:
                typeName = "VARCHAR";
                break;
        }

        this.name = name;
        // A null label falls back to the name, so the label is never null when the name is not.
        this.label = (label != null)? label : name;
        this.displaySize = precision;
        // Every column reports String as its Java class, whatever its SQL type.
        this.className = String.class.getName();
    }

    /**
     * Empty rather than null until set, so table name lookups do not return null by default.
     */
    String tableName = "";

    /**
     * Set the table name.
     *
     * @param tableName
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    Integer scale;
    Integer precision;
    String typeName;
    int type;
    String name;
    String label;
    Integer displaySize;
    String className;

    private String catalogName = "";

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getCatalogName(int)
     */
    public String getCatalogName() throws SQLException {
        return catalogName;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnClassName(int)
     */
    public String getColumnClassName() throws SQLException {
        return className;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnDisplaySize(int)
     */
    public int getColumnDisplaySize() throws SQLException {
        return displaySize;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnLabel(int)
     */
    public String getColumnLabel() throws SQLException {
        return label;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnName(int)
     */
    public String getColumnName() throws SQLException {
        return name;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnType(int)
     */
    public int getColumnType() throws SQLException {
        return type;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnTypeName(int)
     */
    public String getColumnTypeName() throws SQLException {
        return typeName;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getPrecision(int)
     */
    public int getPrecision() throws SQLException {
        return precision;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getScale(int)
     */
    public int getScale() throws SQLException {
        return scale;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getSchemaName(int)
     */
    public String getSchemaName() throws SQLException {
        // Schema is never tracked per column; always empty.
        return "";
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getTableName(int)
     */
    public String getTableName() throws SQLException {
        return tableName;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isAutoIncrement(int)
     */
    public boolean isAutoIncrement() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isCaseSensitive(int)
     */
    public boolean isCaseSensitive() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isCurrency(int)
     */
    public boolean isCurrency() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isDefinitelyWritable(int)
     */
    public boolean isDefinitelyWritable() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isNullable(int)
     */
    public int isNullable() throws SQLException {
        // Nullability is never known for these columns.
        return ResultSetMetaData.columnNullableUnknown;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isReadOnly(int)
     */
    public boolean isReadOnly() throws SQLException {
        // Columns are always read-only and never writable.
        return true;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isSearchable(int)
     */
    public boolean isSearchable() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isSigned(int)
     */
    public boolean isSigned() throws SQLException {
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isWritable(int)
     */
    public boolean isWritable() throws SQLException {
        return false;
    }

    public void setCatalogName(String catalog) {
        this.catalogName = catalog;
    }

	/**
	 * Orders by position alone; columns with equal positions compare equal.
	 */
	@Override
	public int compareTo(ColumnMetaData o) {
		return Integer.compare(this.getPosition(), o.getPosition());
	}

}
