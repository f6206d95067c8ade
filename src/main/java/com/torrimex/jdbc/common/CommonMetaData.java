package com.torrimex.jdbc.common;

import java.sql.SQLException;

/**
 * CommonMetaData.java
 * Common meta-data to manage PreparedStatements.
 */
public class CommonMetaData {

    ColumnMetaData[] cols;

    /**
     * Instanciate Col from parser
     *
     * @param cols
     */
    public CommonMetaData(ColumnMetaData[] cols) {
        this.cols = cols;
    }

    /**
     * Takes a one-based JDBC index; 0 or anything beyond the array length throws SQLException.
     */
    ColumnMetaData getCol(int column) throws SQLException {
        // java indexes from 0
        column--;
        if (cols.length <= column || column < 0)
            throw new SQLException(Messages.getString("CommonMetaData.0") + (column + 1));  //$NON-NLS-1$
        return cols[column];
    }

}
