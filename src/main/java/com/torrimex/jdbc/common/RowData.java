/*
 * Holds one row's column values as strings; RowComparator reads the array directly.
 */
package com.torrimex.jdbc.common;

public class RowData{
    String[] colData;

    public RowData(String[] colData) {
        this.colData = colData;
    }

    public String[] getColData() {
        return colData;
    }

}
