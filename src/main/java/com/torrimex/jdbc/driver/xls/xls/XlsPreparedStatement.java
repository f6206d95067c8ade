/*
 * Keeps the SQL text and the values bound to its parameters, and hands both to the superclass's
 * select, update and execute when the statement runs. Each setter stores its value with a
 * java.sql.Types code in a map keyed by the 1-based parameter index. addBatch moves that map into
 * the batch list and leaves a copy in its place, so values carry over to the next row.
 * executeBatch then sends all the collected maps with the one SQL string in a single update call.
 * Parameter metadata comes from parsing the SQL again and counting the '?' markers among an
 * INSERT's values or in a SELECT's WHERE clause.
 */
package com.torrimex.jdbc.driver.xls.xls;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.CommonParameterMetaData;
import com.torrimex.jdbc.common.ValueMetaData;
import com.torrimex.jdbc.common.parser.InsertMetaData;
import com.torrimex.jdbc.common.parser.Parser;
import com.torrimex.jdbc.common.parser.XLSXWhereVisitor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.util.Calendar;

/**
 * A statement whose SQL holds parameters ('?'): in the WHERE clause of a SELECT, or among the
 * values of an INSERT. A batch of INSERT rows is inserted at once.
 */
public class XlsPreparedStatement extends XlsStatement implements PreparedStatement {

    /**
     * The statement text, fixed for the life of the object; every execute method and
     * getParameterMetaData read it.
     */
    private final String sql;
    /**
     * The values for the next run, keyed by 1-based index; addBatch replaces this map with a copy,
     * so it is never the same object as an entry of the batch.
     */
    private Map<Integer, ValueMetaData> parameters = new HashMap<>();
    /**
     * One parameter map per addBatch call, in call order; executeBatch empties it when it
     * finishes, whether or not the update succeeded.
     */
    private final List<Map<Integer, ValueMetaData>> batch = new ArrayList<>();

    public XlsPreparedStatement(XlsConnection connection, String sql) throws SQLException {
        super(connection);
        this.sql = sql;
        // The parser is built and then discarded, so any exception its constructor raises for this
        // SQL comes out here rather than at execution.
        new Parser(sql);
    }

    /**
     * Shared by every supported setter. Only the lower bound is checked, so an index above the
     * number of '?' markers is stored without error. Setting the same index twice keeps the later
     * value.
     */
    private void set(int parameterIndex, Object value, int sqlType) throws SQLException {
        checkOpen();
        if (parameterIndex < 1) {
            throw new SQLException("No parameter " + parameterIndex);
        }
        parameters.put(parameterIndex, new ValueMetaData(value, sqlType));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return select(sql, parameters);
    }

    @Override
    public int executeUpdate() throws SQLException {
        // The update call takes a list of SQL strings and, for each of them, a list of parameter
        // maps; here that is one string with one map, and the result is the count of its only
        // entry.
        return update(Collections.singletonList(sql), Collections.singletonList(Collections.singletonList(parameters)))[0];
    }

    @Override
    public boolean execute() throws SQLException {
        return execute(sql, parameters);
    }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // The current map goes into the batch as it is, so a new map must take its place before
        // the next setter call, or that call would change the row already queued.
        batch.add(parameters);
        // The copy keeps every value of the previous row. For example, after setInt(1, 5),
        // addBatch and then setString(2, "x"), the second row still has 5 at index 1.
        parameters = new HashMap<>(parameters);
    }

    @Override
    public void clearBatch() throws SQLException {
        // Only queued rows are dropped; the current parameter values stay as they are.
        batch.clear();
    }

    /**
     * Runs the statement once for each set of parameters of the batch; the rows of an INSERT go
     * in through one insertRows.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        // With nothing queued the update is never called, and the result is an empty array rather
        // than an error.
        if (batch.isEmpty()) {
            return new int[0];
        }
        try {
            // A copy is passed so that clearing the batch in the finally block cannot empty the
            // list the update call was given.
            int inserted = update(Collections.singletonList(sql), Collections.singletonList(new ArrayList<>(batch)))[0];
            int[] counts = new int[batch.size()];
            // When the returned total matches the number of rows, each row counts 1; otherwise
            // every entry holds the total. For example, three rows with a total of 3 give {1, 1,
            // 1}, and a total of 2 gives {2, 2, 2}.
            Arrays.fill(counts, inserted == batch.size() ? 1 : inserted);
            return counts;
        } finally {
            // The batch is cleared even when the update throws, so a failed batch is not sent
            // again by the next executeBatch.
            batch.clear();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        // Rows already in the batch are untouched, because addBatch queued a different map object.
        parameters.clear();
    }

    /**
     * One parameter for each '?', typed by the value set for it, VARCHAR until one is.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // The SQL is parsed again on every call rather than keeping the result from the
        // constructor.
        Parser parser = new Parser(sql);
        int count = 0;
        try {
            // An INSERT counts the values that are parameters. For example, VALUES (?, 'a', ?)
            // yields 2.
            InsertMetaData insert = parser.getInsertMetaData();
            if (insert != null) {
                for (ValueMetaData value : insert.getValues()) {
                    count += value.isParameter() ? 1 : 0;
                }
            } else {
                // Any statement that is not an INSERT is treated as a SELECT, and its WHERE clause
                // is walked to count the markers. When neither form applies, the count stays 0 and
                // the metadata is empty.
                XLSXWhereVisitor where = new XLSXWhereVisitor();
                if (parser.getSelectMetaData(where) != null) {
                    count = where.getParameterCount();
                }
            }
        } catch (RuntimeException e) {
            // Parser failures come out as unchecked exceptions; wrap turns them into the
            // SQLException that this method declares.
            throw wrap(e);
        }
        ColumnMetaData[] columns = new ColumnMetaData[count];
        for (int i = 0; i < count; i++) {
            ValueMetaData value = parameters.get(i + 1);
            // Each parameter is named by its index as text. Its type is the code stored by the
            // last setter for that index, so setObject(null) reports Types.NULL and setNull
            // reports the type passed to it; an unset index reports VARCHAR.
            columns[i] = new ColumnMetaData(String.valueOf(i + 1), null, value != null ? value.getSqlDataType() : Types.VARCHAR, 255);
        }
        return new CommonParameterMetaData(columns);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, null, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        set(parameterIndex, x, Types.BOOLEAN);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        set(parameterIndex, x, Types.INTEGER);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        set(parameterIndex, x, Types.BIGINT);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        set(parameterIndex, x, Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        set(parameterIndex, x, Types.NUMERIC);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x, Types.VARCHAR);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        set(parameterIndex, x, Types.DATE);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        set(parameterIndex, x, Types.TIMESTAMP);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        set(parameterIndex, x, Types.TIME);
    }

    /**
     * Types the value by its class: text, a number, a boolean, a date, a time or a timestamp.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // Any value not matched below is stored as its toString() text with type VARCHAR. This
        // includes a java.util.Date that is not one of the three java.sql time classes.
        int sqlType = Types.VARCHAR;
        if (x == null) {
            sqlType = Types.NULL;
        } else if (x instanceof Boolean) {
            sqlType = Types.BOOLEAN;
        } else if (x instanceof Number) {
            sqlType = Types.NUMERIC;
            // Every Number becomes a BigDecimal parsed from its text, so Integer 5 is stored as 5
            // and Double 1.5 as 1.5, all typed NUMERIC.
            x = new BigDecimal(x.toString());
        } else if (x instanceof Timestamp) {
            sqlType = Types.TIMESTAMP;
        } else if (x instanceof Time) {
            sqlType = Types.TIME;
        } else if (x instanceof Date) {
            sqlType = Types.DATE;
        } else {
            x = x.toString();
        }
        set(parameterIndex, x, sqlType);
    }

    // Not used by this driver

    @Override
    public void setByte(int arg0, byte arg1) throws SQLException {
        // A Byte given to setObject is accepted instead, and is stored as a NUMERIC BigDecimal.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setShort(int arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFloat(int arg0, float arg1) throws SQLException {
        // A Float given to setObject is accepted and stored as a NUMERIC BigDecimal parsed from
        // its text.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBytes(int arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
        // Only the two-argument setObject is supported, and it picks the type from the value's
        // class.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setRef(int arg0, Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int arg0, Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int arg0, Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setArray(int arg0, Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Column information for a query is only available from the result set after executeQuery.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
        // Only the overloads without a Calendar are supported; they store the value with no
        // time-zone adjustment here.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNull(int arg0, int arg1, String arg2) throws SQLException {
        // The two-argument setNull takes the type code alone.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setURL(int arg0, URL arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setRowId(int arg0, RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNString(int arg0, String arg1) throws SQLException {
        // setString stores text with type VARCHAR.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int arg0, NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
        // The scale form fails in the same way as the typed setObject above.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
        // None of the stream, reader, Clob, Blob or NClob setters below accept input; text goes
        // through setString.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
