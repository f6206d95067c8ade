/*
 * Checks through the plain JDBC API that the Excel driver registers itself, accepts its URL
 * prefixes, opens a file or a folder of workbooks, and reports catalogs, tables and columns. Each
 * test builds its workbooks in a fresh temporary directory with the Workbooks helpers, connects
 * through DriverManager, and reads metadata result sets through the small column helpers. Folder
 * connections are also used to check how the current catalog moves under setCatalog and qualified
 * calls, and that closing removes the temporary folders the driver made for the workbooks it
 * opened.
 */
package com.torrimex.jdbc.driver.xls.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.torrimex.jdbc.driver.xlsx.part.XlsFileHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ConnectionMetaDataTest {

    /**
     * The second URL prefix; the tests expect both prefixes to reach the same driver.
     */
    private static final String DRARARA = "jdbc:drarara:excel://";
    private static final String TORRIMEX = "jdbc:torrimex:excel://";
    /**
     * Adds a table named Extra through the URL, covering A1:B2 of Sheet2$ in book; its columns are
     * expected to be Code and Label.
     */
    private static final String EXTRA = "?definedNamed:Extra=book.Sheet2$!$A$1:$B$2";

    /**
     * JUnit gives each test its own empty directory and deletes it afterwards, so workbooks never
     * leak between tests.
     */
    @TempDir
    Path dir;

    /** The values of one column of a result set, in row order. */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        // Reads the result set to its end, so the caller cannot reuse it; it is left for the
        // connection to close.
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    private static List<String> catalogs(Connection c) throws SQLException {
        return column(c.getMetaData().getCatalogs(), "TABLE_CAT");
    }

    private static List<String> tableNames(Connection c, String catalog, String pattern, String[] types)
            throws SQLException {
        // Schema is always null, since the tests expect TABLE_SCHEM to be null.
        return column(c.getMetaData().getTables(catalog, null, pattern, types), "TABLE_NAME");
    }

    private static List<String> columnNames(Connection c, String table, String pattern) throws SQLException {
        // The catalog is fixed to book, so this helper only fits connections that can see that
        // workbook.
        return column(c.getMetaData().getColumns("book", null, table, pattern), "COLUMN_NAME");
    }

    /** The names given, then the property fields every table but a range ends with. */
    private static List<String> withRow(String... names) {
        // Example: withRow("Id", "City") gives Id, City, row_number, row_count.
        return Stream.concat(Stream.of(names), Stream.of("row_number", "row_count")).collect(Collectors.toList());
    }

    /** DriverManager finds the driver by itself; a file is one catalog, a folder one per workbook. */
    @Test
    void connectsThroughDriverManagerToFileAndFolder() throws Exception {
        Path book = Workbooks.book(dir);
        Workbooks.second(dir);
        // The same file through the newer URL form and through the torrimex prefix must give the
        // same single catalog.
        try (Connection file = DriverManager.getConnection(Workbooks.url(book));
                Connection legacy = DriverManager.getConnection(TORRIMEX + book.toAbsolutePath());
                Connection folder = DriverManager.getConnection(Workbooks.url(dir))) {
            assertEquals(List.of("book"), catalogs(file));
            assertEquals("book", file.getCatalog());
            assertEquals(List.of("book"), catalogs(legacy));
            // A folder lists one catalog per workbook, named without its extension and in name
            // order.
            assertEquals(List.of("book", "second"), catalogs(folder));
        }
    }

    /** Both service-registered driver classes accept both URL prefixes and give version 2.111. */
    @Test
    void bothDriverClassesAcceptBothPrefixes() throws Exception {
        // The merge function keeps the first provider if one class is registered twice; without it
        // toMap would throw on the duplicate key.
        Map<String, Driver> drivers = ServiceLoader.load(Driver.class).stream().map(ServiceLoader.Provider::get)
                .collect(Collectors.toMap(d -> d.getClass().getName(), d -> d, (a, b) -> a));
        for (String name : List.of("com.drarara.xdi.jdbc.excel.XLSXDriver",
                "com.torrimex.jdbc.driver.excel.XLSXDriver")) {
            Driver driver = drivers.get(name);
            assertNotNull(driver, name + " is no java.sql.Driver service");
            assertTrue(driver.acceptsURL(DRARARA + "/x.xlsx"), name);
            assertTrue(driver.acceptsURL(TORRIMEX + "/x.xlsx"), name);
            // Only the excel subprotocol with one of the two prefixes is accepted.
            assertFalse(driver.acceptsURL("jdbc:other:excel:///x.xlsx"), name);
            assertEquals(2, driver.getMajorVersion());
            assertEquals(111, driver.getMinorVersion());
        }
    }

    /**
     * A missing path, a folder forced to FILE, a workbook missing a part each fail
     * with the driver's message; a foreign prefix gets null.
     */
    @Test
    void connectRejectsBadPathsAndForeignUrls() throws Exception {
        // The mapping returns null for the workbook relationships entry, which gives the workbook
        // the missing part the test comment describes.
        Path broken = Workbooks.rezip(Workbooks.book(dir.resolve("broken")), false, "xl/_rels/workbook.xml.rels", xml -> null);
        assertMessage("Cannot open the workbook", () -> {
            try (Connection c = DriverManager.getConnection(Workbooks.url(broken))) {
                // getTables is inside the same lambda, so the failure counts whether it arises at
                // connect time or at the first metadata read.
                c.getMetaData().getTables(null, null, "%", null);
            }
        });
        String missing = Workbooks.url(dir.resolve("missing.xlsx"));
        assertMessage("does not exist", () -> DriverManager.getConnection(missing));

        Properties asFile = new Properties();
        asFile.setProperty("pathType", "FILE");
        // A folder given with pathType FILE must be refused, not read as a folder.
        assertMessage("is not a file", () -> DriverManager.getConnection(Workbooks.url(dir), asFile));

        Driver driver = DriverManager.getDriver(Workbooks.url(dir));
        // JDBC has Driver.connect return null for a URL that belongs to another driver, so it does
        // not throw here.
        assertNull(driver.connect("jdbc:other:excel://" + dir.toAbsolutePath(), new Properties()));
    }

    private static void assertMessage(String part, Executable call) {
        SQLException e = assertThrows(SQLException.class, call);
        // Matching is by substring, and the full message is shown when the assertion fails.
        assertTrue(e.getMessage().contains(part), e.getMessage());
    }

    /** A folder connection moves between catalogs and reads the tables of the current one. */
    @Test
    void setCatalogSwitchesWorkbooks() throws Exception {
        Workbooks.book(dir);
        Workbooks.second(dir);
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir))) {
            // A folder connection starts with no current catalog.
            assertNull(c.getCatalog());
            // Compared as a set because only which workbooks appear is asserted here, not their
            // order or count of rows.
            Set<String> all = new HashSet<>(column(c.getMetaData().getTables(null, null, "%", null), "TABLE_CAT"));
            assertEquals(Set.of("book", "second"), all, "no current catalog: every workbook");

            c.setCatalog("second");
            assertEquals("second", c.getCatalog());
            assertEquals(List.of("Other$"), tableNames(c, null, "%", null));
            // A catalog passed explicitly is read for that one call only.
            assertEquals(List.of("Sheet2$"), tableNames(c, "book", "Sheet2$", null));
            assertEquals("second", c.getCatalog(), "a call on another catalog keeps the current one");
            assertEquals(List.of("Other$"), tableNames(c, null, "%", null));
            c.setCatalog("book");
            assertEquals("book", c.getCatalog());
            assertTrue(tableNames(c, null, "%", null).contains("Sheet1$"));
        }
    }

    /** Switching to a missing workbook fails and leaves the current catalog usable. */
    @Test
    void setCatalogToMissingWorkbookKeepsCurrentOne() throws Exception {
        Workbooks.book(dir);
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir))) {
            c.setCatalog("book");
            // The failed switch must not drop the workbook already open: its columns are read
            // right after.
            assertThrows(SQLException.class, () -> c.setCatalog("missing"));
            assertEquals("book", c.getCatalog());
            // Age and Active are the two columns of Sheet1$ that match A%.
            assertEquals(List.of("Age", "Active"), columnNames(c, "Sheet1$", "A%"));
        }
    }

    /** Sheets, defined name, defined table and URL defined name are tables; patterns and types filter them. */
    @Test
    void getTablesListsEveryKindOfTable() throws Exception {
        Path book = Workbooks.book(dir);
        try (Connection c = DriverManager.getConnection(Workbooks.url(book) + EXTRA)) {
            // Expected in name order, with sheets named with a trailing $ and the defined names
            // Extra, People and Staff beside them.
            List<String> all = List.of("Empty$", "Extra", "People", "Sheet1$", "Sheet2$", "Sheet3$", "Staff");
            try (ResultSet rs = c.getMetaData().getTables("book", null, "%", new String[] { "TABLE" })) {
                for (String table : all) {
                    assertTrue(rs.next(), table);
                    assertEquals("book", rs.getString("TABLE_CAT"));
                    assertNull(rs.getString("TABLE_SCHEM"));
                    assertEquals(table, rs.getString("TABLE_NAME"));
                    assertEquals("TABLE", rs.getString("TABLE_TYPE"));
                }
                assertFalse(rs.next());
            }
            // Null catalog on a file connection falls back to its only catalog, and a null pattern
            // matches every table.
            assertEquals(all, tableNames(c, null, null, null));
            // In a JDBC pattern _ matches exactly one character, so Sheet_$ keeps the three
            // numbered sheets and not Empty$.
            assertEquals(List.of("Sheet1$", "Sheet2$", "Sheet3$"), tableNames(c, "book", "Sheet_$", null));
            // Every table has type TABLE, so a VIEW filter gives nothing.
            assertEquals(List.of(), tableNames(c, "book", "%", new String[] { "VIEW" }));
            // An unknown catalog gives an empty result, not an exception.
            assertEquals(List.of(), tableNames(c, "nope", "%", null));
        }
    }

    /** Columns of a sheet, a range, a defined name, a defined table and a URL defined name. */
    @Test
    void getColumnsDescribesEveryKindOfTable() throws Exception {
        Path book = Workbooks.book(dir);
        try (Connection c = DriverManager.getConnection(Workbooks.url(book) + EXTRA)) {
            try (ResultSet rs = c.getMetaData().getColumns("book", null, "Sheet1$", null)) {
                List<String> names = withRow("Name", "Age", "Born", "Active");
                // Every column, including row_number and row_count, is reported as VARCHAR of size
                // 255 with positions 1 to 6.
                for (int i = 0; i < names.size(); i++) {
                    assertTrue(rs.next());
                    assertEquals("book", rs.getString("TABLE_CAT"));
                    assertEquals("Sheet1$", rs.getString("TABLE_NAME"));
                    assertEquals(names.get(i), rs.getString("COLUMN_NAME"));
                    assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
                    assertEquals("VARCHAR", rs.getString("TYPE_NAME"));
                    assertEquals(255, rs.getInt("COLUMN_SIZE"));
                    assertEquals(i + 1, rs.getInt("ORDINAL_POSITION"));
                }
                assertFalse(rs.next());
            }
            // A range given as sheet!cells is a table whose columns are its header cells, here B1
            // and C1.
            assertEquals(List.of("Age", "Born"), columnNames(c, "Sheet1$!B1:C4", null), "a range has no property fields");
            assertEquals(withRow("Name", "Age"), columnNames(c, "People", null));
            assertEquals(withRow("Id", "City"), columnNames(c, "Staff", null));
            assertEquals(withRow("Code", "Label"), columnNames(c, "Extra", null));
        }
    }

    /** A column pattern keeps ordinal positions; URL options set column size and naming. */
    @Test
    void getColumnsFollowsPatternAndUrlOptions() throws Exception {
        Path book = Workbooks.book(dir);
        String url = Workbooks.url(book);
        try (Connection c = DriverManager.getConnection(url + "?forceColumnSize=40")) {
            // Column 4 of a getColumns result is COLUMN_NAME.
            ResultSet rs = c.getMetaData().getColumns("book", null, "Sheet1$", "a%");
            List<String> found = new ArrayList<>();
            while (rs.next()) {
                found.add(rs.getString(4) + ":" + rs.getInt("ORDINAL_POSITION") + ":" + rs.getInt("COLUMN_SIZE"));
            }
            // Lowercase a% still matches Age and Active, and they keep their sheet positions 2 and
            // 4 instead of being renumbered 1 and 2; forceColumnSize replaces 255 with 40.
            assertEquals(List.of("Age:2:40", "Active:4:40"), found);
        }
        try (Connection c = DriverManager.getConnection(url + "?columnNameStyle=NORMALIZE")) {
            // NORMALIZE uppercases the data column names of sheets and defined names alike; the
            // property fields stay lowercase.
            assertEquals(withRow("NAME", "AGE", "BORN", "ACTIVE"), columnNames(c, "Sheet1$", null));
            assertEquals(withRow("NAME", "AGE"), columnNames(c, "People", null));
        }
        try (Connection c = DriverManager.getConnection(url + "?columnNameStyle=FLAT&forceColumnCase=UPPER")) {
            // FLAT with forceColumnCase=UPPER gives the same names for these columns as NORMALIZE.
            assertEquals(withRow("NAME", "AGE", "BORN", "ACTIVE"), columnNames(c, "Sheet1$", null));
        }
        try (Connection c = DriverManager.getConnection(url + "?forceColumnCase=LOWER")) {
            assertEquals(withRow("name", "age", "born", "active"), columnNames(c, "Sheet1$", null));
            // LOWER applies to the data columns of sheets and defined names.
            assertEquals(withRow("name", "age"), columnNames(c, "People", null));
        }
    }

    /** The XlsFileHelper temporary folders now in java.io.tmpdir, less those given. */
    private static Set<String> newTempFolders(Set<String> known) {
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
        // The driver's temporary folders are recognized by a name that starts with the full
        // XlsFileHelper class name.
        return Arrays.stream(files).filter(f -> f.isDirectory())
                .map(File::getName).filter(n -> n.startsWith(XlsFileHelper.class.getName()))
                .filter(n -> !known.contains(n)).collect(Collectors.toSet());
    }

    /** A catalog switch and close remove the temporary folders of the workbooks opened; close closes. */
    @Test
    void closeDisposesTemporaryFolders() throws Exception {
        Workbooks.book(dir);
        Workbooks.second(dir);
        // Snapshot of folders already there, so folders from earlier runs are left out of every
        // later check.
        Set<String> before = newTempFolders(Set.of());
        Connection c = DriverManager.getConnection(Workbooks.url(dir));
        c.setCatalog("book");
        // Listing tables makes the driver open the workbook, which is when its temporary folder
        // appears.
        assertFalse(tableNames(c, null, "%", null).isEmpty());
        Set<String> book = newTempFolders(before);
        assertFalse(book.isEmpty(), "no temporary folder for book");
        c.setCatalog("second");
        assertFalse(tableNames(c, null, "%", null).isEmpty());
        Set<String> opened = newTempFolders(before);
        // After the switch none of book's folders may remain, so the folders found now belong to
        // second only.
        assertTrue(Collections.disjoint(book, opened), "book's folder outlives the switch: " + book);

        c.close();
        assertTrue(c.isClosed());
        // Only folders seen while the connection was open are checked, so folders that other code
        // creates meanwhile cannot fail the test.
        assertEquals(Set.of(), newTempFolders(before).stream().filter(opened::contains).collect(Collectors.toSet()));
        // A closed connection refuses getMetaData with an SQLException.
        assertThrows(SQLException.class, c::getMetaData);
    }
}
