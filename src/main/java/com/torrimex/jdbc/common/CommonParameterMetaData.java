/*
 * Answers JDBC ParameterMetaData queries from an array of ColumnMetaData, one element per
 * statement parameter. Each per-parameter method passes its 1-based index to the inherited getCol.
 * getCol shifts the index to a 0-based array slot and throws SQLException when the index falls
 * outside the array, then the method reads the matching column field. The parameter count is the
 * array length, so the array given to the constructor fixes both the count and the order of
 * parameters.
 */
package com.torrimex.jdbc.common;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * CommonParameterMetaData.java
 * Common meta-data to manage PreparedStatements.
 */
public class CommonParameterMetaData
    extends CommonMetaData
    implements ParameterMetaData {

    /**
     * Constructor for CommonParameterMetaData.
     *
     * @param cols
     */
    public CommonParameterMetaData(ColumnMetaData[] cols) {
        // The array is kept as passed, so element 0 answers parameter 1.
        super(cols);
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getParameterClassName(int)
     */
    public String getParameterClassName(int param) throws SQLException {
        return getCol(param).getColumnClassName();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getParameterCount()
     */
    public int getParameterCount() throws SQLException {
        // Counts every array slot, so an empty array reports zero parameters.
        return cols.length;
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getParameterMode(int)
     */
    public int getParameterMode(int param) throws SQLException {
        // Mode is unknown for every parameter, and no index check is made, so an out-of-range
        // index does not throw here.
        return parameterModeUnknown;
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getParameterType(int)
     */
    public int getParameterType(int param) throws SQLException {
        // Returns the java.sql.Types code the ColumnMetaData was built with, e.g. Types.INTEGER.
        return getCol(param).getColumnType();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getParameterTypeName(int)
     */
    public String getParameterTypeName(int param) throws SQLException {
        return getCol(param).getColumnTypeName();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getPrecision(int)
     */
    public int getPrecision(int param) throws SQLException {
        return getCol(param).getPrecision();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#getScale(int)
     */
    public int getScale(int param) throws SQLException {
        return getCol(param).getScale();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#isNullable(int)
     */
    public int isNullable(int param) throws SQLException {
        // Always columnNullableUnknown, because ColumnMetaData reports that for every column; only
        // the index check can fail.
        return getCol(param).isNullable();
    }

    /* (non-Javadoc)
     * @see java.sql.ParameterMetaData#isSigned(int)
     */
    public boolean isSigned(int param) throws SQLException {
        // Always false through ColumnMetaData, once the index check passes.
        return getCol(param).isSigned();
    }

    /**
     * Reports no wrapped object, and unwrap below returns null rather than throwing.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        
        return null;
    }

}
