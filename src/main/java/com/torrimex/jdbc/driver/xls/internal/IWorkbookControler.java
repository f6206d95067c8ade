/*
 * Declares what the connection and metadata classes ask of workbooks: choosing and listing
 * catalogs, listing sheets, defined names and defined tables with their column names, reading cell
 * values, and writing rows, sheets and tables. XlsConnection builds one XLSXControler per
 * connection, moves it between catalogs with changeCatalog and calls dispose when it closes.
 * XlsDatabaseMetaData reads the catalogs, the table names, column names and types, and the column
 * size.
 */
package com.torrimex.jdbc.driver.xls.internal;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil.Style;
import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.part.CustomDefinedName;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * What the JDBC layer asks of a workbook: its catalogs, tables and columns, the values of its
 * cells, and the rows it inserts or deletes.
 */
public interface IWorkbookControler {

    /**
     * How the URL path is read: one workbook, a folder of workbooks, or either as its extension
     * tells.
     */
    enum PATH_TYPE {
        /**
         * XlsConnection passes the value it is given straight to the controller it builds.
         */
        FILE, FOLDER, LEGACY
    }

    /**
     * The type a column is given in the metadata; DEFAULT is VARCHAR.
     */
    enum ColumnType {
        /**
         * DEFAULT is the only constant, so the metadata's switch over it reports every column as
         * VARCHAR.
         */
        DEFAULT
    }

    PATH_TYPE getPathType();

    /**
     * May be null when a folder was opened and no catalog was chosen; XlsConnection strips a
     * trailing .xlsx from it.
     */
    String getCatalog();

    void setCatalog(String catalog) throws XlsException;

    /**
     * The metadata matches these names against a requested catalog ignoring case, and sorts a copy
     * for getCatalogs.
     */
    List<String> getCatalogs();

    void lock();

    void unLock();

    /**
     * XlsConnection calls this only when the new name differs from the current one, ignoring case.
     */
    void changeCatalog(String newCatalog) throws XlsException;

    void releaseConnectionIfNeeded();

    void truncateSheet(String catalog, String tableName) throws XlsException;

    /**
     * The metadata appends $ to each of these names to form its table names.
     */
    List<String> getSheetNames() throws XlsException;

    Set<String> getDefinedNames() throws XlsException;

    /**
     * A defined name found in this set is listed by the metadata as a custom defined name rather
     * than a plain one.
     */
    Set<String> getCustomDefinedNames() throws XlsException;

    Set<String> getDefinedTableNames() throws XlsException;

    /**
     * The metadata passes the range text after a sheet table's name as the delimiter, or null for
     * the whole sheet.
     */
    List<String> getColumnNamesFromSheet(String sheetName, String delimiter) throws XlsException;

    List<String> getColumnNamesFromDefinedTable(String tableName) throws SQLException;

    List<String> getColumnNamesFromDelimiter(String sheetName, Integer rowStart, Integer columnStart, Integer columnEnd) throws XlsException;

    List<String> getColumnNamesFromCustomDefinedName(String customDefinedName, String delimiter) throws XlsException;

    List<String> getColumnNamesFromDefinedName(String definedName, String delimiter) throws XlsException;

    int insertRow(XMLInputFactory inFactory, XMLOutputFactory outFactory, String tableName, HashMap<Integer, Object> values, HashMap<Integer, Integer> sqlTypes) throws XlsException;

    void insertRows(XMLInputFactory inFactory, XMLOutputFactory outFactory, String catalog, String tableName, LinkedList<HashMap<Integer, Object>> rowsValues, LinkedList<HashMap<Integer, Integer>> rowsDataTypes) throws XlsException;

    String evaluateCellValue(String sheetNameOrDefinedName, int rowNumber, int colNumber) throws XlsException;

    Map<Integer, String> evaluatePropertyFieldsValues(String sheetNameOrDefinedName, Set<Integer> propertyPositions, int rowNumber) throws XlsException;

    HashMap<String, Integer> getColumnsPosition(String sheetNameOrDefinedName) throws XlsException;

    void saveWorkbook() throws XlsException;

    CustomDefinedName getCustomDefinedName(String definedName) throws XlsException;

    String getCatalogsFolderAbsolutePath();

    boolean supportSaveMoreThanOnce() throws XlsException;

    /**
     * XlsConnection.close calls this only while its closed flag is still false.
     */
    void dispose();

    boolean createSheet(String unformatTableName, String[] columnNames) throws XlsException;

    Style getColumnNamingStyle();

    boolean is1904DateSystem() throws XlsException;

    /**
     * A null return would make the metadata's switch throw NullPointerException.
     */
    ColumnType getColumnType(String sheetName, String columnName) throws XlsException;

    void createTable(String tableName, List<ColumnMetaData> columnsMetaData) throws XlsException;

    Integer[] getTableDelimiter(String tableName, boolean loadRow) throws XlsException;

    /**
     * When this returns null, the metadata reports a column size of 255.
     */
    String getColumnSize();

    void createHeaderIfNeeded(XMLInputFactory inFactory, XMLOutputFactory outFactory, String catalog, String tableName, List<String> columnNames) throws XlsException;
}
