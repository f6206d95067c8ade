/*
 * Answers JDBC catalog, table and column queries by asking the connection's workbook controller
 * and packing the answers into in-memory XlsResultSet rows. getTables and getColumns resolve the
 * catalogs to search, move the connection to each one in turn with useCatalog, collect that
 * workbook's sheets, defined names and defined tables into a sorted, case-insensitive map, and
 * filter them with a JDBC pattern turned into a regular expression. The catalog that was current
 * before is restored in a finally block. Column names come from the controller according to the
 * kind of table. Apart from getConnection and the two driver version numbers, the remaining
 * methods throw SQLFeatureNotSupportedException.
 */
package com.torrimex.jdbc.driver.xls.xls;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.RowData;
import com.torrimex.jdbc.driver.excel.XLSXDriver;
import com.torrimex.jdbc.driver.xls.internal.IWorkbookControler;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.part.Sheet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The catalogs (the workbooks), tables and columns of a connection. A table is a sheet, named
 * SHEET$ (or SHEET$!A1:C10 for a range of it), a defined name, a defined table, or a custom defined
 * name given on the URL; its columns are the names of its header row, followed by the property
 * fields row_number and row_count.
 */
public class XlsDatabaseMetaData implements DatabaseMetaData {

    /**
     * The only table type this class reports; every row of getTables carries it in TABLE_TYPE.
     */
    private static final String TABLE_TYPE = "TABLE";

    /**
     * Supplies both the controller and the current catalog; while getTables or getColumns run,
     * other work on the same connection sees the catalog being scanned, not the caller's.
     */
    private final XlsConnection connection;

    /**
     * Keeps the connection without checking it; a closed connection shows up only when a query
     * reaches getControler.
     */
    public XlsDatabaseMetaData(XlsConnection connection) {
        this.connection = connection;
    }

    /**
     * Builds result-set columns from name and type pairs, numbered from 1; for example,
     * ("TABLE_CAT", VARCHAR, "TABLE_SCHEM", VARCHAR) gives two columns at positions 1 and 2. A
     * trailing name without a type is dropped by the integer division, and a pair given out of
     * order fails with ClassCastException.
     */
    private static ColumnMetaData[] columns(Object... namesAndTypes) {
        ColumnMetaData[] columns = new ColumnMetaData[namesAndTypes.length / 2];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnMetaData((String) namesAndTypes[2 * i], null, (Integer) namesAndTypes[2 * i + 1]);
            columns[i].setPosition(i + 1);
        }
        return columns;
    }

    /**
     * A JDBC search pattern as a regular expression: % for any text, _ for any character, \
     * before either for itself; a null pattern matches every name. Case is ignored, as the
     * workbook ignores it when it looks a name up.
     */
    static Pattern pattern(String pattern) {
        // DOTALL lets even names that contain line breaks match.
        if (pattern == null) {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash escapes only when a character follows it; a trailing backslash falls to
            // the last branch and is matched literally.
            if (c == '\\' && i + 1 < pattern.length()) {
                // The pre-increment consumes the escaped character so the loop does not read it
                // again; a backslash before any other character also makes that character literal,
                // so \a matches a.
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                // % may match nothing, so A% matches A itself as well as Anything.
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Quoting each character one at a time keeps regex symbols in names literal, such
                // as the $ that ends sheet table names.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Callers use matches(), so the whole name must fit: Sh_et% matches SHEET1$, and an empty
        // pattern matches only an empty name.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * The catalogs a call looks into: the one given, else the current one, else every workbook of
     * the folder. A catalog that is no workbook of the connection gives none.
     */
    private List<String> catalogs(String catalog) throws SQLException {
        // The controller's list is fetched first, so a closed connection fails here before any
        // catalog is resolved.
        List<String> all = connection.getControler().getCatalogs();
        if (catalog == null) {
            // getCatalog strips .xlsx, so the current catalog is compared in that form.
            catalog = connection.getCatalog();
        }
        if (catalog == null) {
            return all;
        }
        for (String name : all) {
            if (name.equalsIgnoreCase(catalog)) {
                return Collections.singletonList(name);
            }
        }
        // getTables and getColumns then return empty result sets without error.
        return Collections.emptyList();
    }

    /**
     * The tables of the current catalog by name, each with its kind.
     */
    private TreeMap<String, String> tables() throws SQLException {
        // Reads only the catalog the connection is on now, so callers move there with useCatalog
        // first.
        IWorkbookControler controler = connection.getControler();
        // Case-insensitive keys give sorted output and fold names that differ only in case: a
        // later put keeps the first key's spelling but replaces its kind.
        TreeMap<String, String> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String sheet : controler.getSheetNames()) {
            // The $ suffix keeps a sheet apart from a defined name with the same text: sheet Data
            // is table Data$, while a defined name Data stays Data.
            tables.put(sheet + "$", "sheet");
        }
        Set<String> customDefinedNames = controler.getCustomDefinedNames();
        for (String definedName : controler.getDefinedNames()) {
            // The loop runs over getDefinedNames, so a custom defined name is listed only if the
            // controller also returns it there.
            tables.put(definedName, customDefinedNames.contains(definedName) ? "custom defined name" : "defined name");
        }
        for (String definedTable : controler.getDefinedTableNames()) {
            // Put last, so a defined table that shares a name with a defined name, ignoring case,
            // is reported as a defined table.
            tables.put(definedTable, "defined table");
        }
        return tables;
    }

    /**
     * The column names of a table of the current catalog, as the controller names them.
     */
    private List<String> columnNames(String table, String kind) throws SQLException {
        // The kind is the one tables() stored, or range when getColumns adds a sheet range.
        IWorkbookControler controler = connection.getControler();
        String name = XlsxUtils.removeTableDelimiter(table);
        // When removeTableDelimiter returns the table unchanged, there is no range and the
        // delimiter is null; otherwise the text after the name and one separator character is
        // used, so SHEET$!A1:C10 with the name SHEET$ gives A1:C10.
        String delimiter = name.equals(table) ? null : table.substring(name.length() + 1);
        // The $ suffix is tested before the kind, so a range of a sheet, whose kind is range, is
        // still read as a sheet.
        if (name.endsWith("$")) {
            return controler.getColumnNamesFromSheet(XlsxUtils.unformatTableName(name), delimiter);
        } else if ("defined table".equals(kind)) {
            // A defined table is given no delimiter, so any range named on one is ignored.
            return controler.getColumnNamesFromDefinedTable(name);
        } else if ("custom defined name".equals(kind)) {
            return controler.getColumnNamesFromCustomDefinedName(name, delimiter);
        }
        // Plain defined names end here, and so does a range whose base name is not a sheet.
        return controler.getColumnNamesFromDefinedName(name, delimiter);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Copied before sorting, so the controller's own list is never reordered.
        List<String> catalogs = new ArrayList<>(connection.getControler().getCatalogs());
        // Sorted ignoring case; getTables instead visits the catalogs in the controller's order
        // when none is current.
        Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
        List<RowData> rows = new ArrayList<>();
        for (String catalog : catalogs) {
            rows.add(new RowData(new String[] { catalog }));
        }
        // One VARCHAR column, TABLE_CAT, with one row per workbook.
        return new XlsResultSet(null, columns("TABLE_CAT", Types.VARCHAR), rows);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<RowData> rows = new ArrayList<>();
        Pattern tablePattern = pattern(tableNamePattern);
        // Saved so that the finally block can move the connection back after the scan.
        String current = connection.getCatalog();
        try {
            // contains is exact and case-sensitive, so types {"table"} or {"VIEW"} give an empty
            // result; schemaPattern is never read.
            if (types == null || Arrays.asList(types).contains(TABLE_TYPE)) {
                for (String name : catalogs(catalog)) {
                    // Each catalog is made current in turn because tables() reads only the current
                    // workbook.
                    connection.useCatalog(name);
                    for (Map.Entry<String, String> table : tables().entrySet()) {
                        if (tablePattern.matcher(table.getKey()).matches()) {
                            // TABLE_SCHEM is null and REMARKS carries the kind: sheet, defined
                            // name, custom defined name or defined table.
                            rows.add(new RowData(new String[] { name, null, table.getKey(), TABLE_TYPE, table.getValue() }));
                        }
                    }
                }
            }
        } finally {
            // Runs even when a lookup throws; useCatalog skips the switch when the saved catalog
            // is current already.
            connection.useCatalog(current);
        }
        // Rows are grouped by catalog, and within one catalog they follow the map's
        // case-insensitive order.
        return new XlsResultSet(null, columns("TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME",
                Types.VARCHAR, "TABLE_TYPE", Types.VARCHAR, "REMARKS", Types.VARCHAR), rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<RowData> rows = new ArrayList<>();
        IWorkbookControler controler = connection.getControler();
        // A null column size from the controller becomes the text 255, reported in COLUMN_SIZE for
        // every column.
        String columnSize = controler.getColumnSize() != null ? controler.getColumnSize() : "255";
        Pattern tablePattern = pattern(tableNamePattern);
        Pattern columnPattern = pattern(columnNamePattern);
        // As in getTables, the current catalog is saved here and restored in the finally block
        // after every catalog has been visited.
        String current = connection.getCatalog();
        try {
            for (String name : catalogs(catalog)) {
                connection.useCatalog(name);
                // A fresh map for each catalog, so a range added for one workbook does not carry
                // over to the next.
                TreeMap<String, String> tables = tables();
                // A range of a sheet is no listed table, but may be named as one
                if (tableNamePattern != null && tableNamePattern.matches(XlsxUtils.tableDelimiterPattern)
                        && tables.containsKey(XlsxUtils.removeTableDelimiter(tableNamePattern))) {
                    // Keyed by the exact pattern text; its base name must already be a listed
                    // table, compared ignoring case.
                    tables.put(tableNamePattern, "range");
                }
                for (Map.Entry<String, String> table : tables.entrySet()) {
                    // Tables are filtered on their full key, including the $ and any range.
                    if (!tablePattern.matcher(table.getKey()).matches()) {
                        continue;
                    }
                    // Copied because names are appended next, and the list returned by the
                    // controller must not change.
                    List<String> columnNames = new ArrayList<>(columnNames(table.getKey(), table.getValue()));
                    // A range has no property fields: the controller places none for it
                    if (!"range".equals(table.getValue())) {
                        // A sheet with the header A, B gets positions 1 and 2, and the property
                        // fields follow from position 3.
                        columnNames.addAll(Sheet.PROPERTY_FIELDS_NAMES);
                    }
                    // Position counts every column, matched or not, so with the header A, B, C and
                    // the column pattern C the single row has ORDINAL_POSITION 3.
                    int position = 0;
                    for (String column : columnNames) {
                        position++;
                        if (columnPattern.matcher(column).matches()) {
                            int dataType;
                            // Asked with the full table key, which may include $ or a range; a
                            // null answer would throw NullPointerException in the switch.
                            switch (controler.getColumnType(table.getKey(), column)) {
                            case DEFAULT:
                            default:
                                // Every case ends in VARCHAR, so DATA_TYPE is always 12.
                                dataType = Types.VARCHAR;
                            }
                            // Every value is a string, including DATA_TYPE, COLUMN_SIZE and
                            // ORDINAL_POSITION, whose result columns are declared INTEGER.
                            rows.add(new RowData(new String[] { name, null, table.getKey(), column, String.valueOf(dataType),
                                    new ColumnMetaData(column, null, dataType).getColumnTypeName(), columnSize,
                                    String.valueOf(position) }));
                        }
                    }
                }
            }
        } finally {
            // Restores the caller's catalog whether or not the scan finished.
            connection.useCatalog(current);
        }
        // Eight columns only, so callers should read them by label; ORDINAL_POSITION is the eighth
        // here.
        return new XlsResultSet(null, columns("TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME",
                Types.VARCHAR, "COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "TYPE_NAME", Types.VARCHAR,
                "COLUMN_SIZE", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER), rows);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The same connection object, so once it is closed the queries of this metadata fail too.
        return connection;
    }

    // Not used by this driver

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Capability questions throw rather than answering false, so a tool that probes them must
        // catch SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getURL() throws SQLException {
        // getURL and getUserName throw; this class keeps neither value.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getUserName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        // Product name and version throw, while the driver version numbers below are answered.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getDriverName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getDriverMajorVersion() {
        // These two return plainly because the interface methods declare no SQLException; the
        // values are XLSXDriver's constants.
        return XLSXDriver.MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion() {
        return XLSXDriver.MINOR_VERSION;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // No quote string is reported, though the INSERT parsing strips double quotes and square
        // brackets from column names.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // pattern() treats a backslash as the escape, but this method does not report it, so
        // callers cannot learn the escape from here.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsConvert(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        // Catalogs here are workbook names, yet no catalog term is reported.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxConnections() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        // No transaction support is described, and the connection refuses commit and rollback as
        // well.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getProcedures(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Schemas are not listed; getTables and getColumns always report TABLE_SCHEM as null.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // getTables only ever reports TABLE, but this list of table types throws.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException {
        // No primary, imported or exported keys are described for any table.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getImportedKeys(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // Throws, although getColumns reports every column as VARCHAR.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsResultSetType(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean ownUpdatesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean ownDeletesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean ownInsertsAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean othersUpdatesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean othersDeletesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean othersInsertsAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean updatesAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean deletesAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean insertsAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsResultSetHoldability(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // JDBC version numbers are not answered, unlike the driver version.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getSQLStateType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getSchemas(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // unwrap and isWrapperFor throw for every class, this one included.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
