/*
 * Describes a table parsed by jsqlparser. toTableMetaData copies the name, alias, schema and whole
 * name from a Table object. The table, alias and schema setters strip double quotes and square
 * brackets, so [Sales] is stored as Sales. The whole name is kept exactly as given, quotes
 * included.
 */
package com.torrimex.jdbc.common;

import net.sf.jsqlparser.schema.Table;

/**
 * Meta info a propos d'une table
 *
 */
public class TableMetaData {

    String sTableName;

    String sAliasName;

    String sWholeTableName;
    private String schemaName;

    public String getTableName() {
        return sTableName;
    }

    public void setTableName(String sTableName) {
        // Quotes and brackets are removed wherever they appear, not only at the ends, so a"b is
        // stored as ab.
        this.sTableName = sTableName
        	.replace("\"", "")
        	.replace("[", "")
        	.replace("]", "")
        	;
    }

    public String getAliasName() {
        return sAliasName;
    }

    public void setAliasName(String sAliasName) {
        // A null alias leaves the field unchanged, which is null on a fresh object.
        if (sAliasName != null) {
            this.sAliasName = sAliasName
            	.replace("\"", "")
            	.replace("[", "")
            	.replace("]", "")
            	;
        }
    }

    public String getWholeTableName() {
        return sWholeTableName;
    }

    public void setWholeTableName(String sWholeTableName) {
        this.sWholeTableName = sWholeTableName;
    }

    public void setSchemaName(String schemaName) {
        // A null schema leaves the field unchanged rather than clearing it.
        if(schemaName != null) {
            this.schemaName = schemaName
            	.replace("\"", "")
            	.replace("[", "")
            	.replace("]", "")
            	;
        }
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Instanciate meta data to a table
     *
     * @param pTable jsqlparser table object
     * @return TableMetaData filled with table info according to jsqlparser
     */
    public static TableMetaData toTableMetaData(Table pTable) {
        TableMetaData meta = new TableMetaData();
        // With no alias on the parsed table, aliasName stays null.
        if (pTable.getAlias() != null) {
            meta.setAliasName(pTable.getAlias());
        }
        meta.setTableName(pTable.getName());
        meta.setSchemaName(pTable.getSchemaName());
        // The whole name is stored unstripped, so it can differ from the cleaned table and schema
        // names.
        meta.setWholeTableName(pTable.getWholeTableName());
        return meta;
    }
}
