/*
 * Answers JDBC ResultSetMetaData queries from an array of ColumnMetaData, one element per result
 * column, in array order. Each method that takes a column index hands it to the inherited getCol.
 * getCol turns the 1-based JDBC index into an array slot and throws SQLException for an index
 * below 1 or above the array length. The answer then comes from that ColumnMetaData. The column
 * count is the array length, and the wrapper methods claim no wrapped object.
 */
package com.torrimex.jdbc.common;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * CommonResultSetMetaData.java
 * Common meta-data to describe result sets.
 */
public class
    CommonResultSetMetaData
    extends CommonMetaData
    implements ResultSetMetaData {

    /**
     * Constructor for CommonResultSetMetaData.
     *
     * @param cols
     */
    public CommonResultSetMetaData(ColumnMetaData[] cols) {
        // Column order in the array is the order callers see: element 0 answers column 1, element
        // 2 answers column 3.
        super(cols);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getCatalogName(int)
     */
    public String getCatalogName(int column) throws SQLException {
        return getCol(column).getCatalogName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnClassName(int)
     */
    public String getColumnClassName(int column) throws SQLException {
        return getCol(column).getColumnClassName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnCount()
     */
    public int getColumnCount() throws SQLException {
        // No index check applies here, and an empty array gives a count of zero.
        return cols.length;
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnDisplaySize(int)
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        // Display size equals the precision the ColumnMetaData was built with. A column built from
        // a name alone reports 255, while one built with a name, label and type reports -1.
        return getCol(column).getColumnDisplaySize();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnLabel(int)
     */
    public String getColumnLabel(int column) throws SQLException {
        // The label equals the column name when the column was built with a null label.
        return getCol(column).getColumnLabel();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnName(int)
     */
    public String getColumnName(int column) throws SQLException {
        return getCol(column).getColumnName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnType(int)
     */
    public int getColumnType(int column) throws SQLException {
        return getCol(column).getColumnType();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getColumnTypeName(int)
     */
    public String getColumnTypeName(int column) throws SQLException {
        // When set by the ColumnMetaData constructor, the type name follows the type code.
        // NUMERIC, DECIMAL, INTEGER, DATE and TIMESTAMP keep their own names, and any other code
        // gives VARCHAR. For example, Types.BOOLEAN yields VARCHAR here while getColumnType still
        // returns the BOOLEAN code.
        return getCol(column).getColumnTypeName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getPrecision(int)
     */
    public int getPrecision(int column) throws SQLException {
        return getCol(column).getPrecision();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getScale(int)
     */
    public int getScale(int column) throws SQLException {
        // Scale is 0 because every shown ColumnMetaData constructor passes through the one that
        // sets scale to 0.
        return getCol(column).getScale();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getSchemaName(int)
     */
    public String getSchemaName(int column) throws SQLException {
        // The schema name is the empty string for every column, but an index out of range still
        // throws first.
        return getCol(column).getSchemaName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#getTableName(int)
     */
    public String getTableName(int column) throws SQLException {
        // The table name is the empty string until setTableName is called on the column.
        return getCol(column).getTableName();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isAutoIncrement(int)
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        return getCol(column).isAutoIncrement();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isCaseSensitive(int)
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        return getCol(column).isCaseSensitive();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isCurrency(int)
     */
    public boolean isCurrency(int column) throws SQLException {
        return getCol(column).isCurrency();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isDefinitelyWritable(int)
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return getCol(column).isDefinitelyWritable();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isNullable(int)
     */
    public int isNullable(int column) throws SQLException {
        // Always columnNullableUnknown, taken from ColumnMetaData.
        return getCol(column).isNullable();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isReadOnly(int)
     */
    public boolean isReadOnly(int column) throws SQLException {
        // True for every column, matching isWritable and isDefinitelyWritable, which both return
        // false.
        return getCol(column).isReadOnly();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isSearchable(int)
     */
    public boolean isSearchable(int column) throws SQLException {
        return getCol(column).isSearchable();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isSigned(int)
     */
    public boolean isSigned(int column) throws SQLException {
        return getCol(column).isSigned();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSetMetaData#isWritable(int)
     */
    public boolean isWritable(int column) throws SQLException {
        return getCol(column).isWritable();
    }

    /**
     * No wrapped object is reported, and unwrap below returns null instead of throwing.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        
        return null;
    }

}
