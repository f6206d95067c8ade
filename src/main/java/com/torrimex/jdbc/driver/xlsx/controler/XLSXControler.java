/*
 * Gives a JDBC driver access to one .xlsx workbook at a time. It finds the catalog file, opens it
 * through XlsFileHelper and Package, and answers queries about sheets, defined names, defined
 * tables, column names, column positions and table areas; it also inserts and truncates rows and
 * saves the zip. The workbook opens lazily in getWorkBook, or in the constructor when
 * lockUntilConnectionIsClose is set. xlsFileHelper, xlsxPackage and the sheets cache are shared
 * state: switching catalogs disposes the old helper and clears the cache. A table name ending in
 * "$" means a whole sheet; any other name is looked up as a defined name, then a defined table,
 * then a custom defined name, and may carry a trailing "!A1:B2" style range.
 */
package com.torrimex.jdbc.driver.xlsx.controler;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil;
import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil.Case;
import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil.Style;
import com.torrimex.jdbc.driver.xls.internal.IWorkbookControler;
import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.cell.Cell;
import com.torrimex.jdbc.driver.xlsx.part.CustomDefinedName;
import com.torrimex.jdbc.driver.xlsx.part.DefinedName;
import com.torrimex.jdbc.driver.xlsx.part.DefinedTable;
import com.torrimex.jdbc.driver.xlsx.part.Package;
import com.torrimex.jdbc.driver.xlsx.part.Row;
import com.torrimex.jdbc.driver.xlsx.part.Sheet;
import com.torrimex.jdbc.driver.xlsx.part.WorkBook;
import com.torrimex.jdbc.driver.xlsx.part.XlsFileHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * initFiles and changeCatalog set xlsFileHelper and xlsxPackage, releaseConnectionIfNeeded nulls
 * both, and the sheets cache is cleared each time the helper is replaced or released.
 */
public class XLSXControler implements IWorkbookControler {
    /**
     * Null until a workbook is opened, and null again after a release; getWorkBook treats null as
     * the signal to reopen the file through initFiles.
     */
    private Package xlsxPackage;
    /**
     * Owns the opened file's working data; it is disposed when replaced by a catalog switch, on
     * release, and by dispose().
     */
    private XlsFileHelper xlsFileHelper;
    /**
     * Never null after construction, because the constructor falls back to Style.PRESERVE.
     */
    private Style nameGenerationStyle;
    private Case forceColumnCase;
    private File catalogsFolder;
    /**
     * Set by lock() and cleared by unLock(); while true, releaseConnectionIfNeeded keeps the
     * workbook open.
     */
    private boolean lock;
    /**
     * When true, the file is opened in the constructor and releaseConnectionIfNeeded never closes
     * it.
     */
    private boolean lockUntilConnectionIsClose;
    /**
     * A file name or path; initFiles tries it as given and then relative to catalogsFolder, and
     * changeCatalog stores it with the ".xlsx" suffix.
     */
    private String catalog;
    /**
     * Handed to every Package built, so each reopened workbook sees the same custom defined names.
     */
    private Map<String, Map<String, CustomDefinedName>> definedNames;
    private Integer columnSize;
    /**
     * Chooses how getCatalogs lists catalogs; when it is null the list is empty.
     */
    private PATH_TYPE pathType;

    /**
     * Fails fast when catalogsFolder is null or missing, before any file is opened. An eager open
     * under lockUntilConnectionIsClose wraps any failure in an XlsException.
     */
    public XLSXControler(String catalog, File catalogsFolder, Style nameGenerationStyle, Case forceColumnCase,
                         Integer columnSize, boolean lockUntilConnectionIsClose,
                         Map<String, Map<String, CustomDefinedName>> definedNames,
                         PATH_TYPE pathType) throws XlsException {
        this.lockUntilConnectionIsClose = lockUntilConnectionIsClose;
        this.catalog = catalog;
        this.catalogsFolder = catalogsFolder;
        this.definedNames = definedNames;
        this.forceColumnCase = forceColumnCase;
        this.columnSize = columnSize;
        this.pathType = pathType;
        // Both initFiles and changeCatalog fall back to this folder to resolve relative catalog
        // names, so it must exist up front.
        if (this.catalogsFolder == null || !catalogsFolder.exists()) {
            throw new XlsException(Messages.getString("XLSXControler.0")); //$NON-NLS-1$
        }
        if (nameGenerationStyle == null) {
            this.nameGenerationStyle = Style.PRESERVE;
        } else {
            this.nameGenerationStyle = nameGenerationStyle;
        }
        // Only the locked mode opens the file here; otherwise the first getWorkBook call opens it.
        if (lockUntilConnectionIsClose) {
            try {
                initFiles();
            } catch (Exception ex) {
                throw new XlsException(Messages.getString("XLSXControler.1"), ex); //$NON-NLS-1$
            }
        }
    }

    @Override
    public PATH_TYPE getPathType() {
        return pathType;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public void setCatalog(String catalog) throws XlsException {
        this.catalog = catalog;
        initFiles();
    }

    @Override
    public List<String> getCatalogs() {
        List<String> results = new ArrayList<String>();
        if(this.pathType != null) {
            switch (this.pathType) {
            case FILE:
                results.add(catalog.replace(".xlsx", "")); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case FOLDER:
            case LEGACY:
                for (final File fileEntry : catalogsFolder.listFiles()) {
                    if (fileEntry.getName().endsWith(".xlsx")) {
                        results.add(fileEntry.getName().replace(".xlsx", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                break;

            default:
                break;
            }
        }
        return results;
    }

    @Override
    public void lock() {
        this.lock = true;
    }

    @Override
    public void unLock() {
        this.lock = false;
    }

    /**
     * Opens the workbook on first use and wraps any failure, including a missing file, in one
     * XlsException.
     */
    private WorkBook getWorkBook() throws XlsException {
        if (this.xlsxPackage == null) {
            try {
                initFiles();
            } catch (Exception ex) {
                throw new XlsException(Messages.getString("XLSXControler.2"), ex); //$NON-NLS-1$
            }
        }
        return this.xlsxPackage.getWorkBook();
    }

    /**
     * Resolves catalog as a path first and then under catalogsFolder, so an absolute or
     * working-directory path takes precedence over a folder entry with the same name.
     */
    private void initFiles() throws XlsException {
        File xlsxFile = new File(catalog);
        if (!xlsxFile.exists()) {
            xlsxFile = new File(catalogsFolder, catalog);
        }
        // A directory with the catalog's name is rejected just like a missing file.
        if (!xlsxFile.exists() || !xlsxFile.isFile()) {
            throw new XlsException(
                    String.format(Messages.getString("XLSXControler.3"), xlsxFile.getAbsolutePath())); //$NON-NLS-1$
        } else {
            // The old helper is captured so it is disposed only after both the new helper and the
            // new Package have been built.
            XlsFileHelper previous = this.xlsFileHelper;
            try {
                this.xlsFileHelper = new XlsFileHelper(xlsxFile);
                this.xlsxPackage = new Package(this.xlsFileHelper, catalog, this.definedNames);
            } catch (Exception ex) {
                throw new XlsException(Messages.getString("XLSXControler.4"), xlsxFile.getAbsolutePath(), ex); //$NON-NLS-1$
            }
            // The workbook left behind (setCatalog) gives up its temporary folder, and its cached sheets.
            if (previous != null) {
                previous.dispose();
                this.sheets.clear();
            }
        }
    }

    @Override
    public void changeCatalog(String newCatalog) throws XlsException {
        Logger.getLogger(XLSXControler.class.getName()).log(Level.INFO, String.format(Messages.getString("XLSXControler.5"), newCatalog)); //$NON-NLS-1$
        String newCatalogWithExt = newCatalog;
        if (!newCatalog.endsWith(".xlsx")) { //$NON-NLS-1$
            newCatalogWithExt += ".xlsx"; //$NON-NLS-1$
        }
        String curCatalog = catalog;
        if (curCatalog != null && !curCatalog.endsWith(".xlsx")) { //$NON-NLS-1$
            curCatalog += ".xlsx"; //$NON-NLS-1$
        }
        Logger.getLogger(XLSXControler.class.getName()).log(Level.INFO, String.format("curCatalog %s", curCatalog)); //$NON-NLS-1$
        Logger.getLogger(XLSXControler.class.getName()).log(Level.INFO, String.format("newCatalogWithExt %s", newCatalogWithExt)); //$NON-NLS-1$
        Logger.getLogger(XLSXControler.class.getName()).log(Level.INFO, String.format("catalogsFolder %s", catalogsFolder)); //$NON-NLS-1$
        // A new helper is opened when the normalised names differ or when none is open (after a
        // release). Staying on the same catalog keeps the current helper and its unsaved work.
        if (!newCatalogWithExt.equals(curCatalog) || xlsFileHelper == null) {
            File xlsxFile = new File(newCatalogWithExt);
            if (!xlsxFile.exists()) {
                xlsxFile = new File(catalogsFolder, newCatalogWithExt);
            }
            XlsFileHelper previous = this.xlsFileHelper;
            try {
                this.xlsFileHelper = new XlsFileHelper(xlsxFile);
            } catch (Exception ex) {
                throw new XlsException(String.format(Messages.getString("XLSXControler.6"), xlsxFile), xlsxFile.getAbsolutePath(), ex); //$NON-NLS-1$
            }
            // The workbook left behind gives up its temporary folder, and its cached sheets.
            if (previous != null) {
                previous.dispose();
                this.sheets.clear();
            }
        }
        // On the first switch, with no catalog set yet, the new name is stored so the comparison
        // below reads a value instead of null.
        if(null == catalog)
            catalog = newCatalogWithExt;
        // A new Package is built when the stored catalog differs from the new name, whether it is
        // kept with or without the ".xlsx" suffix (substring(length - 5) drops that five-character
        // suffix), or when none is open yet. The same catalog keeps its Package and its changes.
        if ((catalog.endsWith(".xlsx") && !newCatalogWithExt.equals(catalog)) || (!catalog.endsWith(".xlsx") && !catalog.equals(newCatalogWithExt.substring(0, newCatalogWithExt.length() - 5))) || this.xlsxPackage == null) {
            File xlsxFile = new File(newCatalogWithExt);
            if (!xlsxFile.exists()) {
                xlsxFile = new File(catalogsFolder, newCatalogWithExt);
            }
            if (!xlsxFile.exists() || !xlsxFile.isFile()) {
                throw new XlsException(String.format(Messages.getString("XLSXControler.7"), xlsxFile.getAbsolutePath())); //$NON-NLS-1$
            } else {
                try {
                    this.xlsxPackage = new Package(this.xlsFileHelper, newCatalogWithExt, this.definedNames);
                } catch (Exception ex) {
                    throw new XlsException(String.format(Messages.getString("XLSXControler.8"), xlsxFile), xlsxFile.getAbsolutePath(), ex); //$NON-NLS-1$
                }
            }
        }
        // From here on, catalog always carries the ".xlsx" suffix.
        catalog = newCatalogWithExt;
    }

    @Override
    public void releaseConnectionIfNeeded() {
        // The workbook is let go; the next call opens it again from its file.
        if (!this.lockUntilConnectionIsClose && !this.lock) {
            dispose();
            this.xlsFileHelper = null;
            this.xlsxPackage = null;
            // The cached sheets belong to the disposed workbook and must not be reused after it is
            // reopened.
            this.sheets.clear();
        }
    }

    @Override
    public void truncateSheet(String catalog, String tableName) throws XlsException {
        Sheet sheet = getSheetFromTableName(tableName, true);
        if (sheet != null) {
            Integer[] table = this.getTableDelimiter(tableName, false);
            try {
                sheet.deleteRows(table[1], table[0], table[2], table[3]);
            } catch (Exception e) {
                throw new XlsException(e);
            }
        }
    }

    @Override
    public List<String> getSheetNames() throws XlsException {
        return this.getWorkBook().getSheetNames();
    }

    @Override
    public Set<String> getDefinedNames() throws XlsException {
        return getWorkBook().getDefinedNames();
    }

    @Override
    public Set<String> getCustomDefinedNames() throws XlsException {
        return getWorkBook().getCustomDefinedNames();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getDefinedTableNames() throws XlsException {
        Set<String> definedTableNames = Collections.EMPTY_SET;
        if(null != this.xlsxPackage) {
            Map<String, DefinedTable> definedTables = this.getWorkBook().getDefinedTables();
            if(null != definedTables) {
                definedTableNames = definedTables.keySet();
            }
        }
        return definedTableNames;
    }

    @Override
    public List<String> getColumnNamesFromSheet(String sheetName, String delimiter) throws XlsException {
        ColumnNameGeneratorUtil nameGenerator = new ColumnNameGeneratorUtil(this.nameGenerationStyle, this.forceColumnCase);
        List<String> columnNames = new ArrayList<String>();
        if (delimiter != null && !delimiter.isEmpty()) {
            columnNames = getColumnNamesFromDelimiter(sheetName, XlsxUtils.getRowStartFromTableDelimiter(delimiter), XlsxUtils.getColumnStartFromTableDelimiter(delimiter), XlsxUtils.getColumnEndFromTableDelimiter(delimiter));
        } else {
            Sheet sheet = this.getWorkBook().getSheet(sheetName);
            sheet.parseSheet(true, false, true);
            Row firstRow = sheet.getFirstRowWithData();
            if (firstRow != null) {
                // The scan starts at the first cell's column and covers as many columns as the row's
                // highest column index; the cells past the row's end are null and skipped. The
                // offset is zero-based while getCell takes one-based indexes, so a first cell in
                // column 3 with a highest index of 4 reads columns 3 to 6.
                int lastColumnIndex = firstRow.getLastColumnIndex();
                int offset = firstRow.getFirstCell().getColumnIndex() - 1;
                for (int i = offset; i < lastColumnIndex + offset; i++) {
                    Cell cell = firstRow.getCell(i + 1);
                    if (cell != null) {
                        String columnName = cell.getCellValue();
                        if (columnName != null) {
                            // Every header name passes through the same generator instance, so
                            // style and case rules apply to the whole list together.
                            columnNames.add(nameGenerator.addColumnName(columnName));
                        }
                    }
                }
            }
        }
        return columnNames;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getColumnNamesFromDefinedTable(String tableName) throws SQLException {
        List<String> columnNames = Collections.EMPTY_LIST;
        if(null != this.xlsxPackage) {
            Map<String, DefinedTable> definedTables = this.getWorkBook().getDefinedTables();
            if(null != definedTables) {
                DefinedTable definedTable = definedTables.get(tableName);
                if(null != definedTable) {
                    columnNames = definedTable.getColumnNames();
                }
            }
        }
        return columnNames;
    }

    @Override
    public List<String> getColumnNamesFromDelimiter(String sheetName, Integer rowStart, Integer columnStart, Integer columnEnd) throws XlsException {
        List<String> columnNames = new ArrayList<String>();
        ColumnNameGeneratorUtil nameGenerator = new ColumnNameGeneratorUtil(this.nameGenerationStyle, this.forceColumnCase);
        Sheet sheet = this.getWorkBook().getSheet(sheetName);
        if (sheet != null) {
            // Only the header row and the given columns are parsed before that row is read.
            sheet.parseSheet(true, false, false, rowStart, columnStart, columnEnd, true);
            Row row = sheet.getRow(rowStart);
            if (row != null) {
                for (int columnIdx = columnStart; columnIdx <= columnEnd; columnIdx++) {
                    Cell cell = row.getCell(columnIdx);
                    if (cell != null) {
                        String columnName = cell.getCellValue();
                        if (columnName != null) {
                            columnNames.add(nameGenerator.addColumnName(columnName));
                        }
                    } else {
                        throw new XlsException(Messages.getString("XLSXControler.9") + columnIdx + Messages.getString("XLSXControler.10") + rowStart + Messages.getString("XLSXControler.11")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                }
            } else {
                throw new XlsException(Messages.getString("XLSXControler.12") + rowStart + Messages.getString("XLSXControler.13")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            throw new XlsException(Messages.getString("XLSXControler.14") + sheetName + Messages.getString("XLSXControler.15")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return columnNames;
    }

    @Override
    public List<String> getColumnNamesFromCustomDefinedName(String customDefinedName, String delimiter) throws XlsException {
        CustomDefinedName namedRange = this.getWorkBook().getCustomDefinedName(customDefinedName);
        if (delimiter != null && !delimiter.isEmpty()) {
            return getColumnNamesFromDelimiter(namedRange.getSheetName(), XlsxUtils.getRowStartFromTableDelimiter(delimiter), XlsxUtils.getColumnStartFromTableDelimiter(delimiter), XlsxUtils.getColumnEndFromTableDelimiter(delimiter));
        }
        return getColumnNamesFromDelimiter(namedRange.getSheetName(), namedRange.getRowStart(), namedRange.getColumnStart(), namedRange.getColumnEnd());
    }

    @Override
    public List<String> getColumnNamesFromDefinedName(String definedName, String delimiter) throws XlsException {
        DefinedName namedRange = this.getWorkBook().getDefinedName(definedName);
        if (delimiter != null && !delimiter.isEmpty()) {
            return getColumnNamesFromDelimiter(namedRange.getSheetName(), XlsxUtils.getRowStartFromTableDelimiter(delimiter), XlsxUtils.getColumnStartFromTableDelimiter(delimiter), XlsxUtils.getColumnEndFromTableDelimiter(delimiter));
        }
        return getColumnNamesFromDelimiter(namedRange.getSheetName(), namedRange.getRowStart(), namedRange.getColumnStart(), namedRange.getColumnEnd());
    }
    /**
     * Parsed sheets keyed by table name; only insertRow reads or fills this cache.
     */
    private Map<String, Sheet> sheets = new HashMap<String, Sheet>();
    @Override
    public int insertRow(XMLInputFactory inFactory, XMLOutputFactory outFactory, String tableName, HashMap<Integer, Object> values, HashMap<Integer, Integer> sqlTypes) throws XlsException {
        Sheet sheet = null;
        int offset = 0;
        // Sheets are cached per table name while the workbook stays open. Repeated single-row
        // inserts reuse the same parsed sheet; a catalog change clears this cache.
        if(sheets.containsKey(tableName)) {
            sheet = sheets.get(tableName);
        } else {
            sheet = getSheetFromTableName(tableName, true);
            sheets.put(tableName, sheet);
        }
        if (sheet != null) {
            Integer[] table = this.getTableDelimiter(tableName, true);
            try {
                offset = sheet.insertRow(inFactory, outFactory, values, sqlTypes, table[1] + 1, table[0], table[2], table[3]);
            } catch (Exception e) {
                throw new XlsException(e);
            }
            // Names ending in "$" are whole sheets with no defined-name range. Other names have
            // their range grown by the number of rows inserted, as insertRows grows them.
            if(!tableName.endsWith("$")) { //$NON-NLS-1$
                try {
                    WorkBook workBook = this.getWorkBook();
                    DefinedTable definedTable = workBook.getDefinedTable(tableName);
                    // A defined table is grown only when no defined name has the same name; in
                    // every other case incrementDefinedName is called.
                    if(null == workBook.getDefinedName(tableName) && null != definedTable) {
                        definedTable.increment(offset);
                    } else {
                        workBook.incrementDefinedName(inFactory, outFactory, tableName, offset);
                    }
                } catch (Exception e) {
                    throw new XlsException(e);
                }
            }
        }
        return offset;
    }

    @Override
    public void insertRows(XMLInputFactory inFactory, XMLOutputFactory outFactory, String catalog, String tableName, LinkedList<HashMap<Integer, Object>> rowsValues, LinkedList<HashMap<Integer, Integer>> rowsDataTypes) throws XlsException {
        int offset = 0;
        Sheet sheet = getSheetFromTableName(tableName, true);
        if (sheet != null) {
            Integer[] table = this.getTableDelimiter(tableName, false);
            try {
                offset = sheet.insertRows(inFactory, outFactory, rowsValues, rowsDataTypes, table[1] + 1, table[0], table[2], table[3]);
            } catch (Exception e) {
                throw new XlsException(e);
            }
            if(!tableName.endsWith("$") && offset > 0) { //$NON-NLS-1$
                try {
                    WorkBook workBook = this.getWorkBook();
                    DefinedName definedName = workBook.getDefinedName(tableName);
                    DefinedTable definedTable = workBook.getDefinedTable(tableName);
                    if(null != definedName) {
                        workBook.incrementDefinedName(inFactory, outFactory, tableName, offset);
                    } else if(null != definedTable) {
                        definedTable.increment(offset);
                    }
                } catch (Exception e) {
                    throw new XlsException(e);
                }
            }
        }
    }

    @Override
    public String evaluateCellValue(String sheetNameOrDefinedName, int rowNumber, int colNumber) throws XlsException {
        Sheet sheet = getSheetFromTableName(sheetNameOrDefinedName, false);
        if(sheet != null) {
           Cell cell = sheet.getCell(rowNumber, colNumber);
           if(cell != null) {
               return cell.getCellValue();
           } else {
               return null;
           }
        }
        return null;
    }

    @Override
    public Map<Integer, String> evaluatePropertyFieldsValues(String sheetNameOrDefinedName, Set<Integer> propertyPositions, int rowNumber) throws XlsException {
        Map<Integer, String> propertyFieldsValues = new HashMap<>();
        String propertyFieldValue;
        WorkBook workBook = getWorkBook();
        String unformattedTableName = XlsxUtils.unformatTableName(sheetNameOrDefinedName);

        // property fields are placed right after the last data column
        Integer propertyFieldIndex = -1;
        if (sheetNameOrDefinedName.endsWith("$")) { //$NON-NLS-1$
            Sheet sheet = getSheetFromTableName(sheetNameOrDefinedName, false);
            // For a whole sheet, property fields start one past the first row's highest column
            // index. With 4 the first field gets index 5 and the loop then moves on to 6.
            propertyFieldIndex = sheet.getFirstRow().getLastColumnIndex() + 1;
        } else {
            // Defined names and tables are looked up by the unformatted name; the custom defined
            // name fallback uses the name exactly as given.
            DefinedName definedName = workBook.getDefinedName(unformattedTableName);
            DefinedTable definedTable = workBook.getDefinedTable(unformattedTableName);
            if(null == definedName && null == definedTable) {
                definedName = workBook.getCustomDefinedName(sheetNameOrDefinedName);
            }
            if(null != definedName) {
                // For example, a range ending at column 5 puts the first property field at 6 and
                // the next at 7. If nothing matches, the index stays -1 and becomes 0.
                propertyFieldIndex = definedName.getColumnEnd();
            } else if(null != definedTable) {
                propertyFieldIndex = definedTable.getColumnEnd();
            }
            if(null != propertyFieldIndex) {
                propertyFieldIndex++;
            }
        }
        for(Map.Entry<String, Integer> propertyField : Sheet.PROPERTY_FIELDS.entrySet()) {
            String propertyFieldName = propertyField.getKey();
            if(null != propertyFieldName && propertyPositions.contains(propertyFieldIndex)) {
                propertyFieldValue = null;
                switch(propertyFieldName) {
                    case "row_number":
                        propertyFieldValue = String.valueOf(rowNumber);
                        break;
                    case "row_count":
                        propertyFieldValue = String.valueOf(evaluateRowCount(sheetNameOrDefinedName));
                        break;
                }
                propertyFieldsValues.put(propertyFieldIndex, propertyFieldValue);
            }
            // The index advances for every field, requested or not, so each field's position is
            // fixed by its place in the iteration.
            propertyFieldIndex++;
        }
        return propertyFieldsValues;
    }

    /**
     * A whole sheet reports Sheet.getRowCount; a named range reports its inclusive span, so rows 2
     * to 10 give 1 + 10 - 2 = 9. Returns -1 when no name matches or a bound is null.
     */
    private int evaluateRowCount(String tableName) throws XlsException {
        int rowCount = -1;
        Sheet sheet;
        WorkBook workBook = getWorkBook();
        String unformattedTableName = XlsxUtils.unformatTableName(tableName);
        if(tableName.endsWith("$")) { //$NON-NLS-1$
            sheet = workBook.getSheet(unformattedTableName);
            rowCount = sheet.getRowCount();
        } else {
            DefinedName definedName = workBook.getDefinedName(unformattedTableName);
            DefinedTable definedTable = workBook.getDefinedTable(unformattedTableName);
            if(null == definedName && null == definedTable) {
                definedName = workBook.getCustomDefinedName(tableName);
            }
            Integer rowStart = null;
            Integer rowEnd = null;
            if(null != definedName) {
                rowStart = definedName.getRowStart();
                rowEnd = definedName.getRowEnd();
            } else if(null != definedTable) {
                rowStart = definedTable.getRowStart();
                rowEnd = definedTable.getRowEnd();
            }
            if(null != rowStart && null != rowEnd) {
                return 1 + rowEnd - rowStart;
            }
        }
        return rowCount;
    }

    @Override
    public HashMap<String, Integer> getColumnsPosition(String sheetNameOrDefinedName) throws XlsException {
        ColumnNameGeneratorUtil nameGenerator = new ColumnNameGeneratorUtil(this.nameGenerationStyle, this.forceColumnCase);
        HashMap<String, Integer> cellsIndex = new HashMap<>();
        // replaceAll removes the "!A1:B2" style suffix, and the +1 skips the "!". For example,
        // "Sales!B2:D9" leaves "Sales" (length 5), so substring(6) gives "B2:D9".
        String delimiter = sheetNameOrDefinedName.matches(XlsxUtils.tableDelimiterPattern) ? sheetNameOrDefinedName.substring(sheetNameOrDefinedName.replaceAll("![a-zA-Z]+\\d+:[a-zA-Z]+\\d+", "").length()+1) : null;//$NON-NLS-1$ //$NON-NLS-2$
        
        if (delimiter != null) {
            int colStart = XlsxUtils.getColumnStartFromTableDelimiter(delimiter);
            int colEnd = XlsxUtils.getColumnEndFromTableDelimiter(delimiter);
            List<String> colNames = getColumnNamesFromSheet(XlsxUtils.unformatTableName(XlsxUtils.removeTableDelimiter(sheetNameOrDefinedName)), delimiter);
            // Maps the i-th header name to column colStart + i. With colStart 2 and colEnd 4,
            // three names map to 2, 3 and 4; a header with fewer names than columns fails in
            // colNames.get.
            for(int i = 0; i <= colEnd - colStart; i++) {
                cellsIndex.put(colNames.get(i), i + colStart);
            }
            return cellsIndex;
        }
        else if(sheetNameOrDefinedName.endsWith("$")) { //$NON-NLS-1$
            Sheet sheet = getSheetFromTableName(sheetNameOrDefinedName, true);
            Row row = sheet.getFirstRowWithData();
            // For a whole sheet, every non-null cell in the first row with data is keyed by its
            // generated name; a later equal name replaces the earlier entry.
            for(Cell c : row.getCells()) {
                if(c.getCellValue() != null) {
                    String name = nameGenerator.addColumnName(c.getCellValue());
                    cellsIndex.put(name, c.getColumnIndex());
                }
            }
        } else {
            WorkBook workBook = getWorkBook();
            DefinedName definedName = workBook.getDefinedName(sheetNameOrDefinedName);
            DefinedTable definedTable = workBook.getDefinedTable(sheetNameOrDefinedName);
            // A defined name reads its header row from the sheet. A defined table instead uses its
            // stored column names by offset from columnStart. Custom defined names are not looked
            // up in this method.
            if(null != definedName) {
                String sheetName = definedName.getSheetName();
                Sheet sheet = workBook.getSheet(sheetName);
                int rowStart = definedName.getRowStart();
                Row row = sheet.getRow(rowStart);
                int columnStart = definedName.getColumnStart();
                int columnEnd = definedName.getColumnEnd();
                for(int columnIndex = columnStart; columnIndex <= columnEnd; columnIndex++) {
                    Cell cell = row.getCell(columnIndex);
                    String columnName = nameGenerator.addColumnName(cell.getCellValue());
                    cellsIndex.put(columnName, columnIndex);
                }
            } else if(null != definedTable) {
                List<String> columnNames = definedTable.getColumnNames();
                int columnStart = definedTable.getColumnStart();
                int columnEnd = definedTable.getColumnEnd();
                for(int columnIndex = columnStart; columnIndex <= columnEnd; columnIndex++) {
                    int columnNameIndex = columnIndex - columnStart;
                    String columnName = columnNames.get(columnNameIndex);
                    cellsIndex.put(columnName, columnIndex);
                }
            }
        }
        // Property fields follow the highest mapped column; with a maximum of 4 and two property
        // names, they get 5 and 6. An empty map makes Collections.max throw
        // NoSuchElementException.
        int index = Collections.max(cellsIndex.values());
        for(String name : Sheet.PROPERTY_FIELDS_NAMES) {
            index++;
            cellsIndex.put(name, index);
        }
        return cellsIndex;
    }

    private Sheet getSheetFromTableName(String tableName, boolean computeColumnHeader) throws XlsException {
        // Drops any trailing range, then resolves the name: "$" means the sheet itself, otherwise
        // defined name, defined table, then custom defined name. Returns null when none matches.
        // computeColumnHeader makes the sheet parse its header area before returning.
        WorkBook workBook = getWorkBook();
        tableName = XlsxUtils.removeTableDelimiter(tableName);
        String unformattedTableName = XlsxUtils.unformatTableName(tableName);
        Sheet sheet = null;
        if (tableName.endsWith("$")) { //$NON-NLS-1$
            sheet = workBook.getSheet(unformattedTableName);
            if(computeColumnHeader) {
                sheet.parseSheet(true, true, true);
            }
        } else {
            DefinedName definedName = workBook.getDefinedName(unformattedTableName);
            DefinedTable definedTable = workBook.getDefinedTable(unformattedTableName);
            if(null == definedName && null == definedTable) {
                definedName = workBook.getCustomDefinedName(tableName);
            }
            if (definedName != null) {
                sheet = workBook.getSheet(definedName.getSheetName());
                if (computeColumnHeader)
                    sheet.parseSheet(true, true, false, definedName.getRowStart(), definedName.getColumnStart(), definedName.getColumnEnd(), true);
            } else if (definedTable != null) {
                sheet = definedTable.getSheet();
                if (computeColumnHeader)
                    sheet.parseSheet(true, true, false, definedTable.getRowStart(), definedTable.getColumnStart(), definedTable.getColumnEnd(), true);
            }
        }
        return sheet;
    }

    @Override
    public void saveWorkbook() throws XlsException {
        XlsFileHelper fileHelper;
        try {
            WorkBook workBook = this.getWorkBook();
            fileHelper = workBook.getPackage().getFileHelper();
            workBook.getSharedString().write(fileHelper);
            Collection<DefinedTable> definedTables = workBook.getDefinedTables().values();
            for(DefinedTable definedTable : definedTables) {
                definedTable.write(fileHelper);
            }
            fileHelper.saveZip();
        } catch (Exception ex) {
            throw new XlsException(Messages.getString("XLSXControler.16"), ex); //$NON-NLS-1$
        }
        releaseConnectionIfNeeded();
    }

    @Override
    public CustomDefinedName getCustomDefinedName(String definedName) throws XlsException {
        return getWorkBook().getCustomDefinedName(definedName);
    }

    @Override
    public String getCatalogsFolderAbsolutePath() {
        return this.catalogsFolder.getAbsolutePath();
    }

    @Override
    public boolean supportSaveMoreThanOnce() throws XlsException {
        return false;
    }

    @Override
    public void dispose() {
        if (this.xlsFileHelper != null) {
            this.xlsFileHelper.dispose();
        }
    }

    @Override
    public boolean createSheet(String unformatTableName, String[] columnNames) throws XlsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Style getColumnNamingStyle() {
        return nameGenerationStyle;
    }

    @Override
    public boolean is1904DateSystem() throws XlsException {
        return this.getWorkBook().is1904DateSystem();
    }

    @Override
    public ColumnType getColumnType(String sheetName, String columnName) throws XlsException {
        return ColumnType.DEFAULT;
    }

    @Override
    public void createTable(String tableName, List<ColumnMetaData> columnsMetaData) throws XlsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer[] getTableDelimiter(String tableName, boolean loadRow) throws XlsException {
        Sheet sheet = null;
        Integer[] area = new Integer[4];
        WorkBook workBook = this.getWorkBook();
        if (tableName.matches(XlsxUtils.tableDelimiterPattern)){
            String delimiter = tableName.matches(XlsxUtils.tableDelimiterPattern) ? tableName.substring(tableName.replaceAll("![a-zA-Z]+\\d+:[a-zA-Z]+\\d+", "").length()+1) : null;//$NON-NLS-1$ //$NON-NLS-2$
            area[0] = XlsxUtils.getColumnStartFromTableDelimiter(delimiter);
            area[1] = XlsxUtils.getRowStartFromTableDelimiter(delimiter);
            area[2] = XlsxUtils.getColumnEndFromTableDelimiter(delimiter);
            area[3] = XlsxUtils.getRowEndFromTableDelimiter(delimiter);
            sheet = workBook.getSheet(XlsxUtils.unformatTableName(
                    XlsxUtils.removeTableDelimiter(tableName)));
            sheet.parseSheet(false, true, loadRow);
            if(Objects.equals(area[1], area[3]) && sheet.getCachedLastRowIndex() != null)
                area[3] = sheet.getCachedLastRowIndex();
        }
        
        // A sheet with no data row gets an all-zero area.
        if (tableName.endsWith("$")) { //$NON-NLS-1$
            sheet = workBook.getSheet(XlsxUtils.unformatTableName(tableName));
            sheet.parseSheet(false, true, loadRow);
            if (sheet.getFirstRowWithData() != null) {
                // For a whole sheet, the area is read from the first row that has data. area[2]
                // holds that row's highest column index (Row.getLastColumnIndex), its end column.
                area[0] = sheet.getFirstRowWithData().getFirstCell().getColumnIndex();
                area[1] = sheet.getFirstRowWithData().getRowIndex();
                area[2] = sheet.getFirstRowWithData().getLastColumnIndex();
                area[3] = sheet.getCachedLastRowIndex();
            } else {
                area[0] = area[1] = area[2] = area[3] = 0;
            }
        } else {
            DefinedName definedName = workBook.getDefinedName(
                    XlsxUtils.unformatTableName(tableName));
            DefinedTable definedTable = workBook.getDefinedTable(tableName);
            if(definedName == null && null == definedTable) {
                definedName = workBook.getCustomDefinedName(tableName);
            }
            if (definedName != null) {
                sheet = workBook.getSheet(definedName.getSheetName());
                // A range whose start and end rows are equal is taken as a header only, so its end
                // follows the sheet's cached last row; otherwise the stored end row is used.
                if(Objects.equals(definedName.getRowStart(), definedName.getRowEnd())) {
                    sheet.parseSheet(false, true, true, definedName.getRowStart(), definedName.getColumnStart(), definedName.getColumnEnd(), loadRow);
                    area[3] = sheet.getCachedLastRowIndex();
                } else {
                    sheet.parseSheet(false, true, false, definedName.getRowStart(), definedName.getColumnStart(), definedName.getColumnEnd(), loadRow);
                    area[3] = definedName.getRowEnd();
                }
                area[0] = definedName.getColumnStart();
                area[1] = definedName.getRowStart();
                area[2] = definedName.getColumnEnd();
            } else if (definedTable != null) {
                sheet = definedTable.getSheet();
                if(Objects.equals(definedTable.getRowStart(), definedTable.getRowEnd())) {
                    sheet.parseSheet(false, true, true, definedTable.getRowStart(), definedTable.getColumnStart(), definedTable.getColumnEnd(), loadRow);
                    area[3] = sheet.getCachedLastRowIndex();
                } else {
                    sheet.parseSheet(false, true, false, definedTable.getRowStart(), definedTable.getColumnStart(), definedTable.getColumnEnd(), loadRow);
                    area[3] = definedTable.getRowEnd();
                }
                area[0] = definedTable.getColumnStart();
                area[1] = definedTable.getRowStart();
                area[2] = definedTable.getColumnEnd();
            }
        }
        return area;
    }

    @Override
    public String getColumnSize() {
        return columnSize != null ? columnSize.toString() : null;
    }

    @Override
    public void createHeaderIfNeeded(XMLInputFactory inFactory, XMLOutputFactory outFactory, String catalog, String tableName, List<String> columnNames) throws XlsException {
        if(columnNames == null || columnNames.isEmpty()) {
            return;
        }
        ColumnNameGeneratorUtil nameGenerator = new ColumnNameGeneratorUtil(this.nameGenerationStyle, this.forceColumnCase);
        List<String> formattedColumnNames = new ArrayList<>();
        for(String column : columnNames)
            formattedColumnNames.add(nameGenerator.addColumnName(column));
        Sheet sheet = getSheetFromTableName(tableName, false);
        if (sheet != null) {
            sheet.parseSheet(true, false, true);
            if(sheet.getFirstRowWithData() == null) { 
                // Defaults place the header at row index 0 starting in column 1; an explicit range
                // replaces both, taking one less than its start row.
                int rowStart = 0;
                int colStart = 1;
                String delimiter = tableName.matches(XlsxUtils.tableDelimiterPattern) ? tableName.substring(tableName.replaceAll("![a-zA-Z]+\\d+:[a-zA-Z]+\\d+", "").length()+1) : null;//$NON-NLS-1$ //$NON-NLS-2$
                if (delimiter != null) {
                    rowStart = XlsxUtils.getRowStartFromTableDelimiter(delimiter) - 1;
                    colStart = XlsxUtils.getColumnStartFromTableDelimiter(delimiter);
                    // The old range is stripped so that exactly one range, the one built next,
                    // ends the name.
                    tableName = tableName.replace("!" + delimiter, "");
                }
                // The new range spans one column per name; for example, three names from colStart
                // 1 cover columns 1 to 3. insertRows then reads this range back through
                // getTableDelimiter.
                tableName += "!" + XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowStart,colStart) 
                                    + ":" + XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowStart,colStart + columnNames.size() - 1);
                HashMap<Integer, Object> rowValue = new HashMap<>();
                HashMap<Integer, Integer> rowDataType = new HashMap<>();
                for(String columnName : formattedColumnNames) {
                    rowValue.put(colStart, columnName);
                    rowDataType.put(colStart, java.sql.Types.VARCHAR);
                    colStart++;
                }
                LinkedList<HashMap<Integer, Object>> rowsValues = new LinkedList<>();
                rowsValues.add(rowValue);
                LinkedList<HashMap<Integer, Integer>> rowsDataTypes = new LinkedList<>();
                rowsDataTypes.add(rowDataType);
                // A header that could not be written fails the insert.
                insertRows(inFactory, outFactory, catalog, tableName, rowsValues, 
                        rowsDataTypes);
            }
        }
    }
}
