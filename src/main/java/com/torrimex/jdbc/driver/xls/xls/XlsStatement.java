/*
 * Runs JDBC statements against the sheets of workbook files reached through the connection's
 * controler. A SELECT is read cell by cell into an in-memory result set, while INSERT, TRUNCATE,
 * DELETE without WHERE and CREATE TABLE change the workbook and save it. Every entry point ends in
 * select or update; update takes a list of statements, each with a list of parameter rows, so
 * executeUpdate, execute and executeBatch share its locking, saving and catalog handling. Both
 * paths move the connection to the catalog a table names and restore the starting catalog in a
 * finally block. The updateCatalog and updated fields carry state from update into the private
 * useCatalog during one update call.
 */
package com.torrimex.jdbc.driver.xls.xls;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.ColumnMetaDataSet;
import com.torrimex.jdbc.common.CreateMetaData;
import com.torrimex.jdbc.common.RowComparator;
import com.torrimex.jdbc.common.RowData;
import com.torrimex.jdbc.common.TableMetaData;
import com.torrimex.jdbc.common.ValueMetaData;
import com.torrimex.jdbc.common.parser.InsertMetaData;
import com.torrimex.jdbc.common.parser.Parser;
import com.torrimex.jdbc.common.parser.SelectMetaData;
import com.torrimex.jdbc.common.parser.XLSXWhereVisitor;
import com.torrimex.jdbc.driver.xls.internal.IWorkbookControler;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.part.Sheet;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.delete.Delete;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

/**
 * Runs SQL on the workbooks of a connection: SELECT, INSERT, TRUNCATE TABLE and DELETE without a
 * condition. Each change is saved into the workbook's file.
 */
public class XlsStatement implements Statement {

    /**
     * Shared with each result set and with getConnection; every catalog switch and workbook
     * operation goes through it.
     */
    protected final XlsConnection connection;
    /**
     * Result of the last execute that ran a SELECT; cleared to null at the start of each execute.
     */
    private ResultSet resultSet;
    /**
     * -1 is the JDBC value for no update count, kept after a SELECT through execute or before any
     * execute.
     */
    private int updateCount = -1;
    /**
     * Set only by close; checkOpen refuses work afterwards, yet getResultSet and getUpdateCount
     * still answer.
     */
    private boolean closed = false;
    /**
     * SQL text queued by addBatch, run in order and emptied by executeBatch whether it succeeds or
     * fails.
     */
    private final List<String> batch = new ArrayList<>();
    /** While update runs: the catalog of an unqualified statement, and whether a statement ran */
    private String updateCatalog;
    private boolean updated;

    public XlsStatement(XlsConnection connection) {
        this.connection = connection;
    }

    /**
     * Checks this statement first, then the connection, so a closed statement reports itself even
     * when its connection is closed too.
     */
    protected void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The statement is closed");
        }
        connection.checkOpen();
    }

    /**
     * An exception of the parser or of the workbook that is no SQLException, as an SQLException.
     */
    protected static SQLException wrap(RuntimeException e) {
        // Falls back to toString when there is no message, so a bare NullPointerException still
        // gives its class name instead of a null message; the original stays as the cause.
        return new SQLException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /**
     * A value as a cell reads it: a boolean as 1 or 0, a number as its plain text, a date and a
     * time as ISO text.
     */
    private static String cellText(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Number) {
            // Going through the text and stripTrailingZeros makes 2.50 give 2.5, and 1.0E3 give
            // 1000; 100 becomes 1E+2 internally but toPlainString writes 100. A double NaN or
            // infinity has no BigDecimal form and throws NumberFormatException.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        } else if (value instanceof Timestamp) {
            // as 2024-03-15 14:30:00, seconds included when they are 0
            return ((Timestamp) value).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        // Any other type, such as a String or java.sql.Date, is written by its toString.
        return value.toString();
    }

    /**
     * The value of a literal, or of the parameter it stands for.
     */
    private static ValueMetaData valueOf(ValueMetaData value, int parameterIndex, Map<Integer, ValueMetaData> parameters) throws SQLException {
        // A literal comes back unchanged; only a parameter is looked up, by its position counted
        // from 1.
        if (!value.isParameter()) {
            return value;
        }
        ValueMetaData parameter = parameters.get(parameterIndex);
        if (parameter == null) {
            throw new SQLException("No value set for parameter " + parameterIndex);
        }
        return parameter;
    }

    /**
     * Accepts whatever BigDecimal parses after trimming, signs and exponents included, such as
     * -0.5 or 1e3; blank text fails and counts as no number. The only caller passes no null.
     */
    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The table name as a JDBC search pattern that matches only itself.
     */
    private static String exactPattern(String tableName) {
        // Backslash is escaped first so the backslashes added for _ and % are not doubled:
        // my_table becomes my\_table and 50%x becomes 50\%x, so neither wildcard matches other
        // tables.
        return tableName.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
    }

    /**
     * Runs a SELECT.
     * @param parameters the values of its parameters, from 1
     */
    protected ResultSet select(String sql, Map<Integer, ValueMetaData> parameters) throws SQLException {
        checkOpen();
        // A table of another catalog is read there, and the current catalog is used again after
        String current = connection.getCatalog();
        try {
            Parser parser = new Parser(sql);
            XLSXWhereVisitor where = new XLSXWhereVisitor();
            SelectMetaData select = parser.getSelectMetaData(where);
            if (select == null) {
                throw new SQLException("executeQuery runs a SELECT only: " + sql);
            }
            // Joins and selects without FROM are refused here; every later step assumes one table.
            if (select.getTableFrom().size() != 1) {
                throw new SQLException("A SELECT reads one table: " + sql);
            }
            TableMetaData table = select.getTableFrom().get(0);
            // Switched before any metadata call, so getColumns and the controler look in the
            // table's catalog.
            connection.useCatalog(table.getSchemaName());
            String tableName = table.getTableName();
            IWorkbookControler controler = connection.getControler();

            // Every column of the table, and the cell position of each
            List<String> names = new ArrayList<>();
            // Filters only by the escaped table name with catalog and schema null, so the search
            // runs in the catalog switched to above. names keeps the metadata order, which is also
            // the order of each row's values array and of the names given to the WHERE evaluator.
            ResultSet columns = connection.getMetaData().getColumns(null, null, exactPattern(tableName), null);
            while (columns.next()) {
                names.add(columns.getString("COLUMN_NAME"));
                // The table's name as the workbook writes it
                tableName = columns.getString("TABLE_NAME");
            }
            // No column means getColumns found no table of that name.
            if (names.isEmpty()) {
                throw new SQLException("Unknown table: " + table.getTableName());
            }
            // An empty sheet has no header row to place columns by, and no rows
            HashMap<String, Integer> positions = Sheet.PROPERTY_FIELDS_NAMES.containsAll(names) ? new HashMap<>()
                    : controler.getColumnsPosition(tableName);
            // Queried a second time because the first ResultSet was read to its end; the null
            // column list stands for SELECT *, and tableName now has the workbook's spelling.
            ColumnMetaDataSet colMd = new ColumnMetaDataSet(connection.getMetaData().getColumns(null, null, exactPattern(tableName), null),
                    select.isAllColumns() ? null : select.getLstStringColumns(), select.getAliasesColumn(), connection.getCatalog(),
                    tableName, positions, false);
            List<ColumnMetaData> selected = new ArrayList<>(colMd.getColumns());
            if (!select.isAllColumns()) {
                // The types that to_date, to_number and the others give
                for (int i = 0; i < selected.size(); i++) {
                    // Relies on selected listing the columns in the order of getSelectedColumns,
                    // so index i in both refers to the same select item.
                    selected.get(i).setType(select.getSelectedColumns().get(i).getColumnType());
                }
            }
            int[] selectedIndexes = new int[selected.size()];
            for (int i = 0; i < selected.size(); i++) {
                // Maps each selected column to its slot in the full row; indexOf matches exactly,
                // so the spelling colMd returns must equal the one in names.
                selectedIndexes[i] = names.indexOf(selected.get(i).getColumnName());
            }

            // The visitor learns the column order and the parameter texts before any row is
            // evaluated.
            if (select.getWhereVisitor() != null) {
                where.setColumnNames(names);
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= where.getParameterCount(); i++) {
                    // Each parameter from 1 to the count the visitor found is turned into cell
                    // text, so true compares as 1, the way a cell reads.
                    values.add(cellText(valueOf(new ValueMetaData(), i, parameters).getValue()));
                }
                where.setParameters(values);
            }

            // area[1] is taken as the header row and area[3] as the last row: data rows run from
            // the one after area[1] through area[3].
            Integer[] area = controler.getTableDelimiter(tableName, true);
            // A TreeSet gives the property positions in ascending order without duplicates.
            Set<Integer> propertyPositions = new TreeSet<>();
            for (String property : Sheet.PROPERTY_FIELDS_NAMES) {
                if (positions.get(property) != null) {
                    propertyPositions.add(positions.get(property));
                }
            }
            List<RowData> rows = new ArrayList<>();
            // With no last row the bound is 0, so no row is read as long as area[1] is 0 or more.
            int lastRow = area[3] != null ? area[3] : 0;
            for (int row = area[1] + 1; row <= lastRow; row++) {
                // Property fields are fetched once per row for all their positions, before the
                // ordinary cells.
                Map<Integer, String> properties = controler.evaluatePropertyFieldsValues(tableName, propertyPositions, row);
                String[] values = new String[names.size()];
                boolean empty = true;
                for (int i = 0; i < values.length; i++) {
                    Integer position = positions.get(names.get(i));
                    // A property column takes its value from that map and does not count toward
                    // emptiness; an ordinary column without a header position stays null.
                    if (Sheet.PROPERTY_FIELDS_NAMES.contains(names.get(i))) {
                        values[i] = properties.get(position);
                    } else if (position != null) {
                        values[i] = controler.evaluateCellValue(tableName, row, position);
                        // empty stays true only while every ordinary cell read so far is null.
                        empty &= values[i] == null;
                    }
                }
                // A row with no value is no record
                if (empty || !where.getEvaluator().isValid(values)) {
                    continue;
                }
                // Projects the full row onto the selected columns; the WHERE test above saw every
                // column, including unselected ones.
                String[] selectedValues = new String[selectedIndexes.length];
                for (int i = 0; i < selectedIndexes.length; i++) {
                    selectedValues[i] = values[selectedIndexes[i]];
                }
                rows.add(new RowData(selectedValues));
            }

            if (!select.getOrderByElements().isEmpty()) {
                // Sorting runs after filtering, on the projected rows, with RowComparator applying
                // the ORDER BY items through the compare below.
                Collections.sort(rows, new RowComparator(colMd, select) {
                    /**
                     * Numbers as numbers, text as text: the cells of a workbook column are typed
                     * by their values. An empty value comes first.
                     */
                    @Override
                    protected int compare(String s1, String s2, int i) {
                        if (s1 == null || s2 == null) {
                            // Null sorts before any value, and two nulls are equal.
                            return s1 == null ? (s2 == null ? 0 : -1) : 1;
                        }
                        if (isNumber(s1) && isNumber(s2)) {
                            // Both sides numeric: 9 sorts before 10 and 2.0 equals 2, where text
                            // order would put 10 first.
                            return new BigDecimal(s1.trim()).compareTo(new BigDecimal(s2.trim()));
                        }
                        // Any mix of number and text falls back to case-sensitive String order.
                        return s1.compareTo(s2);
                    }
                });
            }
            return new XlsResultSet(this, selected.toArray(new ColumnMetaData[0]), rows);
        } catch (SQLException e) {
            // Rethrown as is, so the broader catches below do not wrap it again.
            throw e;
        } catch (RuntimeException e) {
            throw wrap(e);
        } catch (Exception e) {
            // RowComparator refuses an ORDER BY on an expression
            throw new SQLException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so a query on another catalog never leaves the
            // connection there.
            connection.useCatalog(current);
        }
    }

    /**
     * Runs statements that change workbooks and saves each workbook once after its statements; a
     * failure leaves the file it ran on as it was.
     * @param statements the SQL of each statement
     * @param parameters for each statement, the values of its parameters for each row, from 1
     * @return the update count of each statement
     */
    protected int[] update(List<String> statements, List<List<Map<Integer, ValueMetaData>>> parameters) throws SQLException {
        checkOpen();
        IWorkbookControler controler = connection.getControler();
        String current = connection.getCatalog();
        // One count per statement in the given order; parameters needs an entry at the same index
        // for each statement.
        int[] counts = new int[statements.size()];
        // An unqualified statement runs in the catalog current at the start, even after an earlier
        // statement of the same call moved elsewhere.
        updateCatalog = current;
        updated = false;
        // The lock is held across all statements and the final save, and released in finally
        // whatever happens.
        controler.lock();
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = apply(statements.get(i), parameters.get(i));
            }
            // Only the workbook in use at the end is saved here; one left for another catalog was
            // saved already by useCatalog. When a statement throws, this save is skipped. An empty
            // list still locks and saves, and returns an empty array.
            controler.saveWorkbook();
        } catch (RuntimeException e) {
            // An SQLException passes through unwrapped; only runtime failures are converted.
            throw wrap(e);
        } finally {
            controler.unLock();
            if (!controler.supportSaveMoreThanOnce()) {
                // The saved workbook is read again from its file by the next statement
                controler.releaseConnectionIfNeeded();
            }
            // A statement on another catalog is saved there; the current catalog is used again
            connection.useCatalog(current);
        }
        return counts;
    }

    /**
     * Moves a changing statement to the catalog it names, else to the current one; the workbook
     * it leaves holds the changes of the statements before, and is saved first.
     */
    private void useCatalog(String catalog) throws SQLException {
        // Example: with a.t then b.t in one batch, the first call only switches to a; the second
        // finds a changed workbook and another catalog, saves a, then switches to b, and update
        // saves b at its end. The same catalog, compared ignoring case, saves nothing.
        String target = catalog != null ? catalog : updateCatalog;
        if (updated && target != null && !target.equalsIgnoreCase(connection.getCatalog())) {
            connection.getControler().saveWorkbook();
        }
        connection.useCatalog(target);
        updated = true;
    }

    private int apply(String sql, List<Map<Integer, ValueMetaData>> rowsParameters) throws SQLException {
        Parser parser = new Parser(sql);
        IWorkbookControler controler = connection.getControler();
        // The kinds are tried as SELECT, INSERT, TRUNCATE, DELETE, then CREATE; the first parser
        // accessor that returns a value decides.
        if (parser.getSelectMetaData() != null) {
            throw new SQLException("executeUpdate does not run a SELECT: " + sql);
        }
        InsertMetaData insert = parser.getInsertMetaData();
        if (insert != null) {
            return insert(insert, rowsParameters);
        }
        TableMetaData table = parser.getTruncateTable();
        if (table == null) {
            table = parser.getDeleteTable();
            // A DELETE runs only without WHERE, and then empties the sheet just as TRUNCATE does.
            if (table != null && hasWhere(sql)) {
                throw new SQLFeatureNotSupportedException("DELETE with a WHERE clause is not supported: " + sql);
            }
        }
        if (table != null) {
            useCatalog(table.getSchemaName());
            // The sheet is emptied whole and the count is 0 however many rows it held; checkTable
            // refuses an unknown table before anything changes.
            controler.truncateSheet(connection.getCatalog(), checkTable(table.getTableName()));
            return 0;
        }
        CreateMetaData create = parser.getCreateMetaData();
        if (create != null) {
            try {
                useCatalog(create.getTableMetaData().getSchemaName());
                // The name goes to createTable as parsed, not through checkTable.
                controler.createTable(create.getTableMetaData().getTableName(), create.getColumnsMetaData());
                return 0;
            } catch (UnsupportedOperationException e) {
                throw new SQLFeatureNotSupportedException("CREATE TABLE is not supported: " + sql, e);
            }
        }
        // Any other statement, UPDATE included, ends here.
        throw new SQLFeatureNotSupportedException("UPDATE is not supported: " + sql);
    }

    /**
     * Refuses a table that is none of the current catalog's, nor a range of one of its sheets.
     * @return the table's name as the workbook writes it
     */
    private String checkTable(String tableName) throws SQLException {
        // name must be a prefix of tableName, since the rest is cut off by its length and appended
        // again below.
        String name = XlsxUtils.removeTableDelimiter(tableName);
        ResultSet tables = connection.getMetaData().getTables(null, null, exactPattern(name), null);
        if (!tables.next()) {
            throw new SQLException("Unknown table: " + tableName);
        }
        // Only the first getTables row is used: its TABLE_NAME replaces the sheet part, and
        // whatever followed that part in tableName is appended unchanged.
        return tables.getString("TABLE_NAME") + tableName.substring(name.length());
    }

    private static boolean hasWhere(String sql) throws SQLException {
        try {
            // Parses the SQL again with JSqlParser itself and casts to Delete, so it is called
            // only once the statement has been read as a DELETE.
            return ((Delete) new CCJSqlParserManager().parse(new StringReader(sql))).getWhere() != null;
        } catch (JSQLParserException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Inserts one row for each set of parameters: a single row through insertRow, several through
     * one insertRows. On an empty sheet, the listed columns are written as its header first.
     */
    private int insert(InsertMetaData insert, List<Map<Integer, ValueMetaData>> rowsParameters) throws SQLException {
        TableMetaData table = insert.getTableMetaData();
        // Switched before checkTable and the metadata calls, which look in the current catalog.
        useCatalog(table.getSchemaName());
        String catalog = connection.getCatalog();
        IWorkbookControler controler = connection.getControler();
        XMLInputFactory inFactory = XMLInputFactory.newInstance();
        // Standard StAX settings: the reader of the workbook's XML parts processes no DTD and
        // resolves no external entity.
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLOutputFactory outFactory = XMLOutputFactory.newInstance();

        String tableName = checkTable(table.getTableName());
        // Runs before the positions are read, so on an empty sheet the header it writes from the
        // listed columns is what getColumnsPosition finds below.
        controler.createHeaderIfNeeded(inFactory, outFactory, catalog, tableName, insert.getColumnNames());
        List<String> columns = insert.getColumnNames();
        // Without a column list, every table column except the property fields is used, in
        // metadata order.
        if (columns.isEmpty()) {
            columns = new ArrayList<>();
            ResultSet rs = connection.getMetaData().getColumns(null, null, exactPattern(tableName), null);
            while (rs.next()) {
                if (!Sheet.PROPERTY_FIELDS_NAMES.contains(rs.getString("COLUMN_NAME"))) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        List<ValueMetaData> values = insert.getValues();
        // Fewer values than columns is allowed: only the first values.size() columns get a value,
        // the rest stay empty.
        if (values.size() > columns.size()) {
            throw new SQLException("More values than columns: " + values.size() + " values for " + columns.size() + " columns");
        }
        HashMap<String, Integer> positions = controler.getColumnsPosition(tableName);
        int[] columnPositions = new int[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            Integer position = null;
            // Names match ignoring case and property fields are skipped; without a break, if two
            // headers differ only by case, the later entry in the map's iteration wins.
            for (Map.Entry<String, Integer> entry : positions.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(columns.get(i)) && !Sheet.PROPERTY_FIELDS_NAMES.contains(entry.getKey())) {
                    position = entry.getValue();
                }
            }
            if (position == null) {
                throw new SQLException("Unknown column: " + columns.get(i));
            }
            columnPositions[i] = position;
        }

        LinkedList<HashMap<Integer, Object>> rowsValues = new LinkedList<>();
        LinkedList<HashMap<Integer, Integer>> rowsTypes = new LinkedList<>();
        for (Map<Integer, ValueMetaData> parameters : rowsParameters) {
            HashMap<Integer, Object> rowValues = new HashMap<>();
            HashMap<Integer, Integer> rowTypes = new HashMap<>();
            // Parameters are numbered from 1 for each row, counting only the ? items in VALUES
            // order: in VALUES (?, 'x', ?) they are 1 and 2.
            int parameterIndex = 0;
            for (int i = 0; i < values.size(); i++) {
                ValueMetaData value = values.get(i);
                if (value.isParameter()) {
                    value = valueOf(value, ++parameterIndex, parameters);
                }
                // An empty value leaves its cell empty
                if (value.getValue() != null) {
                    // Keys are cell positions, not value indexes, so values land under their
                    // listed columns wherever these sit on the sheet.
                    rowValues.put(columnPositions[i], value.getValue());
                    rowTypes.put(columnPositions[i], value.getSqlDataType());
                }
            }
            rowsValues.add(rowValues);
            rowsTypes.add(rowTypes);
        }
        // insertRows takes the rows off the list as it writes them
        int inserted = rowsValues.size();
        // With no parameter sets, inserted is 0 and insertRows is called with empty lists.
        if (inserted == 1) {
            controler.insertRow(inFactory, outFactory, tableName, rowsValues.get(0), rowsTypes.get(0));
        } else {
            controler.insertRows(inFactory, outFactory, catalog, tableName, rowsValues, rowsTypes);
        }
        return inserted;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // An empty map: a query passed here has no parameter values.
        return select(sql, Collections.<Integer, ValueMetaData>emptyMap());
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // One statement with one empty parameter row, so an INSERT writes exactly one row of
        // literal values.
        return update(Collections.singletonList(sql),
                Collections.singletonList(Collections.singletonList(Collections.<Integer, ValueMetaData>emptyMap())))[0];
    }

    /**
     * Runs a statement: a SELECT gives its result set, any other its update count.
     * @param parameters the values of its parameters, from 1
     */
    protected boolean execute(String sql, Map<Integer, ValueMetaData> parameters) throws SQLException {
        // Both are cleared first so a failed call leaves no result of an earlier one.
        resultSet = null;
        updateCount = -1;
        boolean isSelect;
        try {
            // Parsed here only to choose the path; select or update parses the SQL again.
            isSelect = new Parser(sql).getSelectMetaData() != null;
        } catch (RuntimeException e) {
            throw wrap(e);
        }
        if (isSelect) {
            resultSet = select(sql, parameters);
        } else {
            // getUpdateCount stays -1 after a SELECT and resultSet stays null after an update, as
            // JDBC expects for the other kind of result.
            updateCount = update(Collections.singletonList(sql), Collections.singletonList(Collections.singletonList(parameters)))[0];
        }
        return isSelect;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return execute(sql, Collections.<Integer, ValueMetaData>emptyMap());
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Not checked against closed; a SELECT run through executeQuery is not stored here, only
        // one run through execute.
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return updateCount;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        // The text is not parsed until executeBatch.
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        // Works on a closed statement too, since it does not call checkOpen.
        batch.clear();
    }

    /**
     * Runs the statements of the batch and saves each workbook that they changed.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        // One empty parameter row per statement, so each batched INSERT writes one row of its
        // literals.
        List<List<Map<Integer, ValueMetaData>>> parameters = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            parameters.add(Collections.singletonList(Collections.<Integer, ValueMetaData>emptyMap()));
        }
        try {
            // A copy is handed over so the finally block can empty batch without touching update's
            // list; a failing statement stops the batch and no counts are returned.
            return update(new ArrayList<>(batch), parameters);
        } finally {
            batch.clear();
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // Only the flag is set: the last result set and the connection are left open.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    // Not used by this driver

    @Override
    public int getMaxFieldSize() throws SQLException {
        // Each method from here to the end throws SQLFeatureNotSupportedException before doing
        // anything, whatever its argument.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxFieldSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxRows() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxRows(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setQueryTimeout(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // A caller that reads warnings after a statement gets this exception rather than null.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCursorName(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // A caller looping over results with getMoreResults gets an exception instead of false.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // unwrap and isWrapperFor both throw, so this statement cannot be queried for a driver
        // interface.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
