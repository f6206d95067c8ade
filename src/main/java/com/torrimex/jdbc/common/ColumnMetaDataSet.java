package com.torrimex.jdbc.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ColumnMetaDataSet.java - Common column meta data for group of columns of specific implementations of ResultSet & co.
 */
public class ColumnMetaDataSet {

    /**
     * Columns.
     */
    List<ColumnMetaData> cols = new ArrayList<>();

    /**
     * Getter for the columns.
     *
     * @return
     */
    public Collection<ColumnMetaData> getColumns() {
        // Returns the live list, so changes made by the caller show up in this set.
        return cols;
    }

    /**
     * Positions.
     */
    private Map<String, Integer> positions = new HashMap<>();

    /**
     * Getter for a column.
     *
     * @param colIdx the column index in the set (1st is 0)
     */
    public ColumnMetaData getColumnMetaData(int colIdx) {
        // Zero-based, unlike JDBC's one-based column indexes.
        return cols.get(colIdx);
    }
    // ================================================
    // Overloads when the columns-data are already known
    // ================================================
    /**
     * Constructor for ColumnMetaDataSet.
     * Column positions are then overridden by the given cell indexes.
     * @param rs the JDBC ResultSet to describe
     * @param colNames the column names - retrieved from catalogue if null
     * @param aliases the column aliases - <column name, column alias>
     * @param catalogName the catalog name
     * @param tableName the table name
     * @param cellsIndex the cell index of each column name
     * @throws SQLException
     */
    public ColumnMetaDataSet(ResultSet rs,
    		Collection<String> colNames,
    		Map<String, String> aliases,
    		String catalogName,
    		String tableName,
    		HashMap<String,Integer> cellsIndex) throws SQLException {
        // Positions from the catalog are replaced only for names present in cellsIndex; the others
        // keep their catalog order.
        this(rs, colNames, aliases, catalogName, tableName);

        for(ColumnMetaData c: this.cols){
        	String columnName = c.getColumnName();
        	Integer cellIndex = cellsIndex.get(columnName);
        	if (cellIndex!=null){
        		c.setPosition(cellIndex);
        	}
        }

    }
    
    /**
     * Constructor for ColumnMetaDataSet.
     *
     * @param rs the JDBC ResultSet to describe
     * @param colNames the column names - retrieved from catalogue if null
     * @param aliases the column aliases - <column name, column alias>
     * @param catalogName the catalog name
     * @param tableName the table name
     * @param caseSensitive whether names are matched case-sensitively
     * @throws SQLException
     */
    public ColumnMetaDataSet(ResultSet rs,
                             Collection<String> colNames,
                             Map<String, String> aliases,
                             String catalogName,
                             String tableName,
                             boolean caseSensitive) throws SQLException {
        // This copy is emptied as each requested name is handled, to catch names left over.
        List<String> remaining = (colNames != null) ? new ArrayList<String>(colNames) : null;
        if(remaining != null) {
            int pos = 1;
            for(String name : remaining) {
            	// Positions are one-based in the requested order; duplicates keep the last
            	// position.
            	positions.put(name, pos++);
            }
        }
        // Build the column names and their aliases
        int pos = 1;
        List<ColumnMetaData> tmpCols = new ArrayList<ColumnMetaData>();
        Map<String, ColumnMetaData> map = new HashMap<String, ColumnMetaData>();
        // Reads catalog rows with COLUMN_NAME and DATA_TYPE, giving them positions 1, 2, 3 in row
        // order.
        while (rs.next()) {
            String name = rs.getString("COLUMN_NAME");
            int type = rs.getInt("DATA_TYPE");
            ColumnMetaData col = new ColumnMetaData(name, null, type);
            col.setTableName(tableName);
            col.setCatalogName(catalogName);
            col.setPosition(pos++);
            tmpCols.add(col);
            map.put(name, col);
        }
        if(colNames == null) {
            cols.clear();
            cols.addAll(tmpCols);
        } else {
            // With no alias map, each requested name is its own source column.
            if(aliases == null) {
                aliases = new HashMap<String, String>();
                for(String key : colNames)
                    aliases.put(key, key);
            }
            for(String alias : colNames) {
                remaining.remove(alias);
                String sourceName = null;
                // Takes the first key matching the alias, so with case-insensitive matching the
                // HashMap order decides between keys differing only in case.
                for(String key : aliases.keySet()) {
                	if (!caseSensitive && key.equalsIgnoreCase(alias)){
                		sourceName = aliases.get(key);
                		break;
                	}
                	if (key.equals(alias)){
                		sourceName = aliases.get(key);
                		break;
                		
                	}
                }
                ColumnMetaData matched = null;
                for(String key : map.keySet()) {
                	
                	// Ignoring case, "Name" matches the catalog column "NAME"; the position is
                	// still taken from the catalog.
                	if (!caseSensitive && key.equalsIgnoreCase(sourceName)){
                		matched = map.get(key);
                		break;
                	}
                    if (key.equals(sourceName)){
                    	matched =  map.get(key);
                    	break;
                    }
                }
                // An alias with no source, or a source missing from the catalog, is rejected here.
                if(matched == null)
                    throw new SQLException(Messages.getString("ColumnMetaDataSet.0") + sourceName); //$NON-NLS-1$
                // The copy carries the alias as its label but the catalog name, type, table and
                // catalog.
                ColumnMetaData col = new ColumnMetaData(matched.getColumnName(), alias, matched.getColumnType());
                col.setTableName(matched.getTableName());
                col.setCatalogName(matched.getCatalogName());
                col.setPosition(matched.getPosition());
                cols.add(col);
            }
        }
        // The names are removed as the loop runs, so this is normally empty once the loop
        // completes.
        if(remaining != null && remaining.size() > 0)
            throw new SQLException(Messages.getString("ColumnMetaDataSet.1") + this.cols);  //$NON-NLS-1$
    }

    /**
     * Constructor for ColumnMetaDataSet.
     *
     * @param rs the JDBC ResultSet to describe
     * @param colNames the column names - retrieved from catalogue if null
     * @param aliases the column aliases - <column name, column alias>
     * @param catalogName the catalog name
     * @param tableName the table name
     * @throws SQLException
     */
    public ColumnMetaDataSet(ResultSet rs,
                             Collection<String> colNames,
                             Map<String, String> aliases,
                             String catalogName,
                             String tableName) throws SQLException {
        List<String> remaining = (colNames != null) ? new ArrayList<String>(colNames) : null;
        if(remaining != null) {
            int pos = 1;
            for(String name : remaining) {
            	positions.put(name, pos++);
            }
        }
        // Build the column names and their aliases
        int pos = 1;
        List<ColumnMetaData> tmpCols = new ArrayList<ColumnMetaData>();
        Map<String, ColumnMetaData> map = new HashMap<String, ColumnMetaData>();
        while (rs.next()) {
            String name = rs.getString("COLUMN_NAME");
            int type = rs.getInt("DATA_TYPE");
            ColumnMetaData col = new ColumnMetaData(name, null, type);
            col.setTableName(tableName);
            col.setCatalogName(catalogName);
            col.setPosition(pos++);
            tmpCols.add(col);
            map.put(name, col);
        }
        if(colNames == null) {
            cols.clear();
            cols.addAll(tmpCols);
        } else {
            if(aliases == null) {
                aliases = new HashMap<String, String>();
                for(String key : colNames)
                    aliases.put(key, key);
            }
            for(String alias : colNames) {
                remaining.remove(alias);
                // Exact, case-sensitive lookup of both the alias and the source column name.
                String sourceName = aliases.get(alias);
                ColumnMetaData matched = map.get(sourceName);
                if(matched == null)
                    throw new SQLException(Messages.getString("ColumnMetaDataSet.2") + sourceName); //$NON-NLS-1$
                ColumnMetaData col = new ColumnMetaData(matched.getColumnName(), alias, matched.getColumnType());
                col.setTableName(matched.getTableName());
                col.setCatalogName(matched.getCatalogName());
                col.setPosition(matched.getPosition());
                cols.add(col);
            }
        }
        if(remaining != null && remaining.size() > 0)
            throw new SQLException(Messages.getString("ColumnMetaDataSet.3") + this.cols);  //$NON-NLS-1$
    }

	public ColumnMetaDataSet(ResultSet rs,
			List<String> colNames, 
			Map<String, String> aliases,
			String catalogName,
			String tableName, HashMap<String, Integer> cellsIndex,boolean caseSensitive) throws SQLException{
		
		this(rs, colNames, aliases, catalogName, tableName,caseSensitive);
		
		for(ColumnMetaData c: this.cols){

			// Positions are replaced only when a cell index exists for the catalog column name.
			if (cellsIndex.get(c.getColumnName())!=null){
				c.setPosition(cellsIndex.get(c.getColumnName()));
			}
		}

	}
}
