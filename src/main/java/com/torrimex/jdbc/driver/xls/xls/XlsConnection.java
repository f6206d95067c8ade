/*
 * Adapts a workbook controller to java.sql.Connection. The constructor builds an XLSXControler
 * from the driver's settings. Statements, prepared statements and metadata each receive this
 * connection and reach the controller through getControler, which refuses once the connection is
 * closed. The catalog is the workbook name: getCatalog strips the extension, and setCatalog moves
 * the controller only when the name differs, ignoring case. Closing disposes the controller once;
 * transactions, savepoints, client info, type maps and the other optional features throw instead
 * of answering.
 */
package com.torrimex.jdbc.driver.xls.xls;

import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil;
import com.torrimex.jdbc.driver.xls.internal.IWorkbookControler;
import com.torrimex.jdbc.driver.xlsx.controler.XLSXControler;
import com.torrimex.jdbc.driver.xlsx.part.CustomDefinedName;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.concurrent.Executor;

/**
 * A connection to one workbook, or to a folder of workbooks whose file names are the catalogs.
 * Every call goes through the workbook controller.
 */
public class XlsConnection implements Connection {

    /**
     * One controller per connection, shared by every statement and metadata object made from it;
     * the field is final, so a catalog change is a change of state inside the controller.
     */
    private final IWorkbookControler controler;

    private final Properties info;

    /** Whether formulas are to be computed again; the xlsx controller reads the cached values. */
    private final boolean recomputeFormula;

    /** Kept as the driver passes them; always null, nothing is built for them. */
    private final String metaSheetName;
    private final String metaFilePath;

    /**
     * Set by close and never cleared, so a closed connection stays closed.
     */
    private boolean closed = false;

    public XlsConnection(String catalog, File catalogsFolder, Properties info, boolean recomputeFormula,
            ColumnNameGeneratorUtil.Style columnNameStyle, ColumnNameGeneratorUtil.Case forceColumnCase,
            String metaSheetName, String metaFilePath, Integer columnSize, boolean lockUntilConnectionIsClose,
            Map<String, Map<String, CustomDefinedName>> definedNames, IWorkbookControler.PATH_TYPE pathType)
            throws XlsException {
        this.info = info;
        this.recomputeFormula = recomputeFormula;
        this.metaSheetName = metaSheetName;
        this.metaFilePath = metaFilePath;
        // An XlsException raised while the controller is built leaves the constructor, so no
        // connection is returned in that case.
        this.controler = new XLSXControler(catalog, catalogsFolder, columnNameStyle, forceColumnCase, columnSize,
                lockUntilConnectionIsClose, definedNames, pathType);
    }

    /**
     * The controller of the workbooks, for the statements and the metadata of this connection.
     */
    IWorkbookControler getControler() throws SQLException {
        // Going through this method makes use after close fail with an SQLException instead of
        // reaching a disposed controller.
        checkOpen();
        return controler;
    }

    void checkOpen() throws SQLException {
        if (closed) {
            // isClosed, by contrast, reads the flag without this check.
            throw new SQLException("The connection is closed");
        }
    }

    /**
     * Moves the controller to the given catalog unless it is there already; a null catalog keeps
     * the current one.
     */
    void useCatalog(String catalog) throws SQLException {
        // With Sales.xlsx open, getCatalog gives Sales, so useCatalog("sales") does nothing, while
        // useCatalog("Sales.xlsx") does not match Sales and calls changeCatalog.
        if (catalog != null && !catalog.equalsIgnoreCase(getCatalog())) {
            getControler().changeCatalog(catalog);
        }
    }

    /**
     * Each call returns a new statement bound to this connection; none is kept here, so close does
     * not close them itself.
     */
    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return new XlsStatement(this);
    }

    /**
     * As with createStatement, a closed connection refuses before the statement is built.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new XlsPreparedStatement(this, sql);
    }

    /**
     * A new metadata object is built on each call; it reaches the workbook through this
     * connection, so it also fails once the connection is closed.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new XlsDatabaseMetaData(this);
    }

    /**
     * @return the current workbook's name without its .xlsx extension, or null when a folder was
     *         opened and no catalog was chosen yet
     */
    @Override
    public String getCatalog() throws SQLException {
        // Goes through getControler, so asking a closed connection for its catalog throws.
        String catalog = getControler().getCatalog();
        // Only a final .xlsx in any case is dropped: Sales.XLSX gives Sales, a.xlsx.xlsx gives
        // a.xlsx, and Data.xls is returned unchanged.
        return catalog == null ? null : catalog.replaceAll("(?i)\\.xlsx$", "");
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // Maps straight onto useCatalog, so a null catalog is ignored and the same name in another
        // case causes no switch.
        useCatalog(catalog);
    }

    @Override
    public void close() throws SQLException {
        // A repeated close does nothing. The flag is set after dispose, so if dispose throws an
        // unchecked exception the connection still counts as open.
        if (!closed) {
            controler.dispose();
            closed = true;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Answers without checkOpen, since the state must be readable after close.
        return closed;
    }

    // Not used by this driver

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        // Auto-commit can be neither set nor read; a caller that toggles it around its work gets
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void commit() throws SQLException {
        // commit and rollback throw as well, so no unit of work can be ended through this
        // connection.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Throws rather than returning null, so code that polls for warnings after each call must
        // catch the exception.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        // Only the no-argument createStatement and the single-argument prepareStatement are
        // served; every overload that takes result set type, concurrency, holdability or key
        // options throws.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isValid(int arg0) throws SQLException {
        // isValid throws, so isClosed is the only open or closed query this class answers.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        // SQLClientInfoException is thrown here because these two setters declare only that
        // exception type.
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String arg0) throws SQLException {
        // Reading client info throws the ordinary unsupported exception, unlike setting it.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        // Schemas are not modelled; the metadata always reports TABLE_SCHEM as null.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSchema() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void abort(Executor arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // unwrap and isWrapperFor throw for every class, so a caller cannot reach this class
        // through unwrap.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
