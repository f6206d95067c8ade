package com.torrimex.jdbc.common;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Helper to handle CREATE TABLE statement
 */
public class CreateMetaData {

    /**
     * table
     */
    private TableMetaData tableMetaData;

    /**
     * columns
     */
    private List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();

    /**
     * @param st the CreateTable statement
     */
	public CreateMetaData(CreateTable st) {
        // Full name of the created table
        tableMetaData = TableMetaData.toTableMetaData(st.getTable());
        // Column definitions
        for (Object o : st.getColumnDefinitions()) {
            // jsqlparser returns an untyped list here, hence the cast.
            ColumnDefinition cd = (ColumnDefinition) o;
            // The type code stays VARCHAR with size 255; only the type name comes from the DDL.
            ColumnMetaData cmd = new ColumnMetaData(cd.getColumnName()); // only the type name is taken from the definition
            // Only the type name comes from the DDL, so getColumnType can still report VARCHAR for
            // an INTEGER column.
            cmd.typeName = cd.getColDataType().getDataType();
            columns.add(cmd);
        }
    }


    /**
     * @return the columns of the created table
     */
    public List<ColumnMetaData> getColumnsMetaData() {
        return columns;
    }


    /**
     * @return the created table
     */
    public TableMetaData getTableMetaData() {
        return tableMetaData;
    }

}
