/*
 * Exposes a fixed list of rows whose cells are text to JDBC callers, who walk them forward with
 * next and read cells by 1-based index or by column name. Every index-based getter goes through
 * value, which checks that the set is open, that the cursor is on a row and that the index is in
 * range, then records in the shared wasNull flag whether the cell is null. Numeric getters parse
 * the text as BigDecimal through number, and date and time getters parse it into a Timestamp
 * through timestamp before narrowing it. getObject picks a getter from the column's JDBC type, and
 * the name-based getters resolve the name with findColumn and hand the index to the index-based
 * ones. Reading is the only operation supported: moving other than by next, updates, streams and
 * large-object access raise SQLFeatureNotSupportedException.
 */
package com.torrimex.jdbc.driver.xls.xls;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.CommonResultSetMetaData;
import com.torrimex.jdbc.common.RowData;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only result set over rows of cell values kept as text, described by ColumnMetaData.
 * The typed getters read the text: numbers as decimals, booleans as 1 or 0 (or true and false),
 * dates and times as ISO text (2024-03-15, 14:30:00, 2024-03-15 14:30:00).
 */
public class XlsResultSet implements ResultSet {

    /**
     * Kept so getStatement can hand it back; nothing else here reads it, and it is still returned
     * after close.
     */
    private final Statement statement;
    /**
     * Column i + 1 in JDBC numbering describes entry i of every row's value array, so each row
     * needs at least columns.length values for value to index it.
     */
    private final ColumnMetaData[] columns;
    /**
     * The list passed in is held directly, so the owner's later changes to it show through next
     * and value.
     */
    private final List<RowData> rows;
    /**
     * Zero-based position of the current row: -1 before the first next, and rows.size() once the
     * rows are used up, which value treats as being on no row.
     */
    private int rowIndex = -1;
    /**
     * Set by whichever getter read a cell last, so wasNull answers only for the most recent read;
     * number also sets it for blank text.
     */
    private boolean wasNull = false;
    /**
     * Once true it stays true; checkOpen consults it in next, findColumn, getMetaData and every
     * cell read.
     */
    private boolean closed = false;

    /**
     * @param statement the statement that made the rows, null for the database metadata
     * @param columns the columns, in the order of each row's values
     * @param rows the rows
     */
    public XlsResultSet(Statement statement, ColumnMetaData[] columns, List<RowData> rows) {
        this.statement = statement;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Shared guard for the methods that must fail after close; close, isClosed, wasNull and
     * getStatement do not call it, so they still answer on a closed set.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed");
        }
    }

    /**
     * The text of a column of the current row; sets wasNull.
     */
    private String value(int columnIndex) throws SQLException {
        // The open check comes first, so a closed set reports that rather than a cursor or index
        // error.
        checkOpen();
        // Covers both the state before the first next (rowIndex -1) and the state after next has
        // returned false (rowIndex equal to rows.size()); with an empty list no read ever gets
        // past this check.
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new SQLException("The result set is not on a row");
        }
        // JDBC indexes are 1-based, so with three columns only 1, 2 and 3 pass, while 0 and 4
        // raise SQLException.
        if (columnIndex < 1 || columnIndex > columns.length) {
            throw new SQLException("No column " + columnIndex + " in the result set");
        }
        // Converts to the 0-based array index: column 2 reads getColData()[1].
        String value = rows.get(rowIndex).getColData()[columnIndex - 1];
        // Only a null reference counts as SQL NULL here; empty or blank text is returned as it is
        // with wasNull false, and number widens that rule for itself.
        wasNull = value == null;
        return value;
    }

    /**
     * Parses the cell as an exact decimal and returns null for null, empty or whitespace-only
     * text, which the primitive getters then turn into 0.
     */
    private BigDecimal number(int columnIndex) throws SQLException {
        String value = value(columnIndex);
        // Blank text counts as NULL for numbers: "  " sets wasNull and yields null, whereas
        // getString on the same cell returns "  " with wasNull false.
        if (value == null || value.trim().isEmpty()) {
            wasNull = true;
            return null;
        }
        try {
            // Trimming first lets " 42 " parse as 42; BigDecimal's syntax also takes signs and
            // exponents, so "-1.5E3" gives a value equal to -1500.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            // Text such as "1,234" or "abc" is not BigDecimal syntax; the message quotes the
            // untrimmed cell and the cause keeps the NumberFormatException.
            throw new SQLException("The value " + value + " of column " + columnIndex + " is no number", e);
        }
    }

    /**
     * Reads an ISO date, time or date and time, such as 2024-03-15 14:30:00.
     */
    private Timestamp timestamp(int columnIndex, String kind) throws SQLException {
        // kind only names the expected type in the error message; parsing is the same for date,
        // time and timestamp.
        String value = value(columnIndex);
        // NULL passes through as null, with wasNull already set by value; blank text is not
        // treated as NULL here and goes on to the parser.
        if (value == null) {
            return null;
        }
        String text = value.trim();
        try {
            // Ten characters are taken as a bare date: "2024-03-15" becomes "2024-03-15 00:00:00",
            // midnight of that day.
            if (text.length() == 10) {
                return Timestamp.valueOf(text + " 00:00:00");
            }
            // Eight characters with a colon at index 2 are taken as a bare time: "14:30:00"
            // becomes "1970-01-01 14:30:00", so getTime can later keep just the time of day.
            if (text.length() == 8 && text.charAt(2) == ':') {
                return Timestamp.valueOf("1970-01-01 " + text);
            }
            // Anything else must be full timestamp text, optionally with fractional seconds;
            // replacing T with a space lets "2024-03-15T14:30:00" parse as "2024-03-15 14:30:00".
            return Timestamp.valueOf(text.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            // Timestamp.valueOf throws IllegalArgumentException for text of the wrong shape, such
            // as "15.03.2024" or an empty string; it is rewrapped as SQLException naming the kind
            // and the column.
            throw new SQLException("The value " + value + " of column " + columnIndex + " is no " + kind, e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        // A closed set raises here, so a loop over next stops with an exception rather than a
        // false.
        checkOpen();
        // The index stops at rows.size(), so calls past the end keep returning false instead of
        // moving further; with two rows the calls return true, true, false, false.
        if (rowIndex < rows.size()) {
            rowIndex++;
        }
        // Returns whether the new position holds a row; for an empty list the first call moves -1
        // to 0 and returns false.
        return rowIndex < rows.size();
    }

    @Override
    public void close() throws SQLException {
        // Only sets the flag; the rows and columns stay referenced, and a repeated close raises
        // nothing because checkOpen is not used.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Answers after close as well, since it reads the flag without the open check.
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports the last cell read through value or number; it is false before any read and is
        // not reset by next.
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Returns the cell text untouched, including surrounding spaces, and null for SQL NULL.
        return value(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        String value = value(columnIndex);
        // True only for "1" or any case of "true" after trimming; "yes", "0", blank text and NULL
        // all give false, and only NULL sets wasNull.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        BigDecimal value = number(columnIndex);
        // NULL and blank give 0, which callers tell from a real zero by wasNull; intValue drops
        // any fraction, so "12.7" gives 12, and keeps only the low 32 bits of larger values, so
        // "4294967297" gives 1.
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        BigDecimal value = number(columnIndex);
        // longValue likewise truncates, so "-3.9" gives -3, and keeps only the low 64 bits of
        // values beyond the long range.
        return value == null ? 0 : value.longValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        BigDecimal value = number(columnIndex);
        // doubleValue rounds to the nearest double, so decimal texts with many digits can lose
        // some; NULL and blank give 0.0.
        return value == null ? 0 : value.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Keeps the exact decimal and scale of the text, so "2.50" stays 2.50 rather than 2.5;
        // NULL and blank give null.
        return number(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // Parses through timestamp and keeps the calendar day: "2024-03-15 14:30:00" gives
        // 2024-03-15, and a bare time such as "14:30:00" gives 1970-01-01.
        Timestamp value = timestamp(columnIndex, "date");
        // The day is taken from the parsed date fields through LocalDate, so the time of day is
        // dropped.
        return value == null ? null : Date.valueOf(value.toLocalDateTime().toLocalDate());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // Keeps the time of day: a bare date gives 00:00:00, and "2024-03-15 14:30:00.75" gives
        // 14:30:00 because Time.valueOf(LocalTime) leaves out fractions of a second.
        Timestamp value = timestamp(columnIndex, "time");
        return value == null ? null : Time.valueOf(value.toLocalDateTime().toLocalTime());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Returns the full parsed value with any fractional seconds; a bare date comes back at
        // midnight and a bare time on 1970-01-01.
        return timestamp(columnIndex, "timestamp");
    }

    /**
     * The value as its column's type gives it: BigDecimal for NUMERIC and DECIMAL, Integer for
     * INTEGER, Date, Time, Timestamp, Boolean, and String for the others.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Checked here as well as in value because the column type has to be read from columns
        // before any getter runs; an index of 0 would otherwise index the array at -1.
        if (columnIndex < 1 || columnIndex > columns.length) {
            throw new SQLException("No column " + columnIndex + " in the result set");
        }
        Object value;
        // The getter is chosen from the column metadata, not from the cell text, so a NUMERIC
        // column holding "abc" raises SQLException rather than returning the text.
        switch (columns[columnIndex - 1].getColumnType()) {
        case Types.NUMERIC:
        case Types.DECIMAL:
            value = getBigDecimal(columnIndex);
            break;
        case Types.INTEGER:
            // Boxed to Integer; the 0 that getInt returns for NULL is replaced by null below.
            value = getInt(columnIndex);
            break;
        case Types.DATE:
            value = getDate(columnIndex);
            break;
        case Types.TIME:
            value = getTime(columnIndex);
            break;
        case Types.TIMESTAMP:
            value = getTimestamp(columnIndex);
            break;
        case Types.BOOLEAN:
            // Boxed to Boolean; any text other than 1 or true comes back as FALSE, not null.
            value = getBoolean(columnIndex);
            break;
        default:
            // Covers character types and every type not listed, returning the raw text.
            value = getString(columnIndex);
        }
        // The chosen getter has just set wasNull, so a NULL cell gives null for every type; blank
        // text gives null for NUMERIC, DECIMAL and INTEGER, "" for the types handled as strings,
        // and fails to parse for date and time types.
        return wasNull ? null : value;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Name-based getters resolve the name on every call, and findColumn runs the open check
        // before the index-based getter repeats it.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        // Same result as getInt by index once the name is resolved: NULL and blank give 0, with
        // wasNull telling them apart.
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        // The type mapping still comes from the resolved column's metadata, as in getObject(int).
        return getObject(findColumn(columnLabel));
    }

    /**
     * Finds a column by its label, then by its name, ignoring case.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Runs the open check even though it reads no row, so a name lookup on a closed set fails.
        checkOpen();
        // Labels win over names: if column 2 is labelled "total" and column 1 is named "total",
        // the result is 2; among equal labels the lowest index wins.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getColumnLabel().equalsIgnoreCase(columnLabel)) {
                // Converts back to JDBC's 1-based numbering.
                return i + 1;
            }
        }
        // Reached only when no label matched; among equal names the lowest index wins.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getColumnName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        // A null argument matches nothing, since equalsIgnoreCase(null) is false, and ends here
        // too.
        throw new SQLException("No column " + columnLabel + " in the result set");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Builds a new metadata object over the same column array on each call.
        return new CommonResultSetMetaData(columns);
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Not guarded by checkOpen, so it answers after close as well.
        return statement;
    }

    // Not used by this driver

    @Override
    public byte getByte(int arg0) throws SQLException {
        // Only int, long, double and BigDecimal have numeric getters here; this raises
        // SQLFeatureNotSupportedException, a subclass of SQLException, so code catching
        // SQLException catches it too.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public float getFloat(int arg0) throws SQLException {
        // float reads raise as well; getDouble reads the same cell text.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        // The scale-taking form raises; getBigDecimal(int) returns the value with the scale
        // written in its text.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte[] getBytes(int arg0) throws SQLException {
        // No binary access is offered; cells are held only as text.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getAsciiStream(int arg0) throws SQLException {
        // Byte-stream reads of every kind raise; getString returns the same cell text as one
        // string.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getUnicodeStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getBinaryStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte getByte(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public float getFloat(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte[] getBytes(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getAsciiStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getUnicodeStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getBinaryStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Raises rather than returning null, so a caller that checks warnings after reading gets
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getCursorName() throws SQLException {
        // No cursor name is kept, since there is no positioned update to refer to it.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getCharacterStream(int arg0) throws SQLException {
        // Character streams raise; getString returns the same text in one piece.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getCharacterStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // The cursor position is not exposed; rowIndex is private and only next moves it.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean first() throws SQLException {
        // Forward movement by next is the only way to move; first, last, absolute, relative and
        // previous raise without changing rowIndex.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean absolute(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean relative(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        // Fetch direction and size raise too; all rows are already in the list handed to the
        // constructor.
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
    public int getType() throws SQLException {
        // Type and concurrency are not reported, though next moves only forward and no update
        // method is supported.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row change queries raise; rows cannot change through this set.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(int arg0) throws SQLException {
        // Every update method raises before touching rowIndex or any row data.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(int arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(int arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(int arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(int arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(String arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(String arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(String arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(String arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void insertRow() throws SQLException {
        // Row-level changes raise as well, and moving to an insert row is not possible.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
        // Type maps are not supported; getObject(int) picks the Java type from the column's JDBC
        // type alone.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Ref getRef(int arg0) throws SQLException {
        // Ref, Blob, Clob and Array values raise; cells only ever hold text.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob getClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array getArray(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Ref getRef(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob getClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array getArray(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(int arg0, Calendar arg1) throws SQLException {
        // Calendar forms raise; getDate(int) builds its result through LocalDate and takes no
        // Calendar.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(int arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
        // The Calendar form of the timestamp read raises; getTimestamp(int) parses the text with
        // Timestamp.valueOf alone.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public URL getURL(int arg0) throws SQLException {
        // URL reads raise; getString returns the text of such a cell.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public URL getURL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(int arg0, Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(String arg0, Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateArray(int arg0, Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateArray(String arg0, Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(int arg0) throws SQLException {
        // Row ids raise; a row is identified only by its position in the list.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(int arg0, RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(String arg0, RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        // Holdability raises; close is the only lifecycle control here.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(int arg0) throws SQLException {
        // NClob reads raise like the other large-object reads.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * National character strings raise; getString returns the same cell text.
     */
    @Override
    public String getNString(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNString(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getNCharacterStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getNCharacterStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        // Typed getObject raises; getObject(int) is the only route to a mapped Java type.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // unwrap and isWrapperFor raise rather than answering, so callers probing for another
        // interface get an exception.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
