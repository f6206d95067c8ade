package com.torrimex.jdbc.driver.xls.xls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INSERT, TRUNCATE TABLE and DELETE through the driver, each change read back through a new
 * connection and with POI from the saved file.
 */
class WriteTest {

    @TempDir
    Path dir;

    private Path book;

    @BeforeEach
    void setUp() throws IOException {
        // Each test gets a new book.xlsx in its own temporary folder, so one test's writes never
        // reach another.
        book = Workbooks.book(dir);
    }

    /** INSERT of literals appends one row of a text, a number, a date and a boolean cell. */
    @Test
    void insertLiteralsAppendsTypedRow() throws Exception {
        assertEquals(1, update("INSERT INTO Sheet1$ VALUES ('Dan', 44, {d '2001-02-03'}, false)"));

        // Through getString, Active reads as 1 or 0 and Born as yyyy-mm-dd.
        assertEquals(List.of(List.of("Ann", "31", "1993-03-15", "1"), List.of("Bob", "9", "2015-01-02", "0"),
                List.of("Cid", "120", "1904-06-30", "1"), List.of("Dan", "44", "2001-02-03", "0")),
                select("SELECT Name, Age, Born, Active FROM Sheet1$"));
        try (XSSFWorkbook workbook = open()) {
            // Index 4 is the fifth row: the header, three people, then Dan.
            Row row = workbook.getSheet("Sheet1").getRow(4);
            assertEquals("Dan", row.getCell(0).getStringCellValue());
            assertEquals(44, row.getCell(1).getNumericCellValue());
            assertTrue(DateUtil.isCellDateFormatted(row.getCell(2)));
            assertEquals(LocalDate.of(2001, 2, 3), row.getCell(2).getLocalDateTimeCellValue().toLocalDate());
            assertEquals(CellType.BOOLEAN, row.getCell(3).getCellType());
            assertFalse(row.getCell(3).getBooleanCellValue());
        }
    }

    /** A PreparedStatement inserts one row, then a batch of rows, all in order. */
    @Test
    void preparedInsertAndBatchAppendRowsInOrder() throws Exception {
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement("INSERT INTO Sheet1$ VALUES (?, ?, ?, ?)")) {
            set(ps, "Eve", 50, "1974-05-06", true);
            assertEquals(1, ps.executeUpdate());
            for (int i = 1; i <= 3; i++) {
                set(ps, "F" + i, i, "2020-01-0" + i, i == 2);
                ps.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
        }

        List<List<String>> expected = List.of(List.of("Eve", "50", "1974-05-06", "1"), List.of("F1", "1", "2020-01-01", "0"),
                List.of("F2", "2", "2020-01-02", "1"), List.of("F3", "3", "2020-01-03", "0"));
        List<List<String>> rows = select("SELECT Name, Age, Born, Active FROM Sheet1$");
        // The first three rows are Ann, Bob and Cid.
        assertEquals(expected, rows.subList(3, rows.size()));
        List<List<String>> cells = poi("Sheet1");
        // POI shows the boolean cells as TRUE and FALSE, where getString gave 1 and 0.
        assertEquals(List.of("Eve", "50", "1974-05-06", "TRUE"), cells.get(4));
        assertEquals(List.of("F3", "3", "2020-01-03", "FALSE"), cells.get(7));
        // The header, three people, Eve, and F1 to F3.
        assertEquals(8, cells.size());
    }

    /** Rule of parameters: setTime writes the same TIME cell as setObject with a java.sql.Time. */
    @Test
    void setTimeWritesATimeAsSetObjectDoes() throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO Empty$ (At) VALUES (?)")) {
            ps.setTime(1, java.sql.Time.valueOf("08:15:00"));
            ps.executeUpdate();
            ps.setObject(1, java.sql.Time.valueOf("08:15:00"));
            ps.executeUpdate();
        }
        // 08:15 is 8.25 / 24 = 0.34375 of a day. POI shows the bare fraction, so both cells are
        // expected to hold that number with no time format.
        assertEquals(List.of(List.of("At"), List.of("0.34375"), List.of("0.34375")), poi("Empty"));
    }

    /** INSERT with a column list into an empty sheet writes the header, then the rows below. */
    @Test
    void insertIntoEmptySheetWritesHeaderThenRows() throws Exception {
        try (Connection c = connect()) {
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO Empty$ (Code, Qty) VALUES ('a', 1)"));
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO Empty$ (Code, Qty) VALUES ('b', 2)"));
        }

        assertEquals(List.of(List.of("a", "1"), List.of("b", "2")), select("SELECT Code, Qty FROM Empty$"));
        // The first insert writes its column list as the header row.
        assertEquals(List.of(List.of("Code", "Qty"), List.of("a", "1"), List.of("b", "2")), poi("Empty"));
    }

    /** INSERT into a defined table and a defined name lands below their rows and grows their range. */
    @Test
    void insertIntoDefinedTableAndNameGrowsRange() throws Exception {
        update("INSERT INTO Staff VALUES ('3', 'Oslo')");
        update("INSERT INTO People VALUES ('Dan', 44)");

        assertEquals(List.of(List.of("1", "Paris"), List.of("2", "Rome"), List.of("3", "Oslo")), select("SELECT Id, City FROM Staff"));
        // Index 3 is the first row after Ann, Bob and Cid.
        assertEquals(List.of("Dan", "44"), select("SELECT Name, Age FROM People").get(3));
        try (XSSFWorkbook workbook = open()) {
            // A1:B3 grew by the inserted row.
            assertEquals("A1:B4", workbook.getTable("Staff").getCTTable().getRef());
            assertFalse(workbook.getTable("Staff").getCTTable().isSetTableStyleInfo(), "no style where the table had none");
            // $B$4 grew to $B$5.
            assertEquals("Sheet1!$A$1:$B$5", workbook.getName("People").getRefersToFormula());
        }
        assertEquals(List.of("3", "Oslo"), poi("Sheet3").get(3));
        assertEquals(List.of("Dan", "44"), poi("Sheet1").get(4));
    }

    /**
     * Rule of names, as other programs write them: a name over a quoted sheet name is a table and
     * grows with an insert, beside a name of the same name over a deleted range; print titles,
     * whole columns, a formula and two areas are no tables.
     */
    @Test
    void nameOverQuotedSheetNameIsATableAndOtherNamesAreLeftOut() throws Exception {
        book = Workbooks.sales(dir);
        assertEquals(1, update("INSERT INTO SalesArea VALUES ('East', 3)"));

        assertEquals(List.of(List.of("North", "1"), List.of("South", "2"), List.of("East", "3")), select("SELECT Region, Qty FROM SalesArea"));
        try (Connection c = connect(); ResultSet rs = c.getMetaData().getColumns(null, null, "%", "Region")) {
            List<String> tables = new ArrayList<>();
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
            // _xlnm._FilterDatabase comes from the autofilter. Print titles, whole columns, the
            // formula, the two areas and the sheet's deleted SalesArea are not listed.
            assertEquals(List.of("_xlnm._FilterDatabase", "Sales '24$", "SalesArea"), tables);
        }
        try (XSSFWorkbook workbook = open()) {
            // The workbook-level name grew from $B$3 to $B$4.
            assertEquals("'Sales ''24'!$A$1:$B$4", workbook.getName("SalesArea").getRefersToFormula());
        }
    }

    /** Rule of names: rows of inline strings, as POI's streaming writer writes them, hold data; an insert below them grows the name. */
    @Test
    void insertBelowInlineStringsGrowsTheName() throws Exception {
        book = Workbooks.inline(dir);
        update("INSERT INTO Inl VALUES ('Cid', 'Oslo')");

        assertEquals(List.of(List.of("Ann", "Paris"), List.of("Bob", "Rome"), List.of("Cid", "Oslo")), select("SELECT Name, City FROM Inl"));
    }

    /** Rule of text: a shared strings part without its optional uniqueCount keeps its strings when an insert adds one. */
    @Test
    void insertKeepsTheStringsOfAPartWithoutUniqueCount() throws Exception {
        // The regex removes the attribute. rezip throws when nothing matched, so the test cannot
        // pass on an unchanged file.
        Workbooks.rezip(book, false, "xl/sharedStrings.xml", xml -> xml.replaceFirst(" uniqueCount=\"\\d+\"", ""));
        update("INSERT INTO Sheet2$ VALUES ('X2', 'second')");

        assertEquals(List.of(List.of("Code", "Label"), List.of("X1", "first"), List.of("X2", "second")), poi("Sheet2"));
    }

    /**
     * TRUNCATE TABLE and DELETE without a WHERE empty the data rows and keep the header, also
     * of a sheet whose formulas are all in the calc chain.
     */
    @Test
    void truncateAndDeleteKeepOnlyTheHeader() throws Exception {
        update("TRUNCATE TABLE Sheet2$");
        update("DELETE FROM Sheet1$");

        try (Connection c = connect(); ResultSet rs = c.getMetaData().getColumns(null, null, "Sheet2$", null)) {
            List<String> columns = new ArrayList<>();
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
            // Only the first two columns are checked; the header alone still defines them after
            // the rows are gone.
            assertEquals(List.of("Code", "Label"), columns.subList(0, 2));
        }
        assertEquals(List.of(), select("SELECT Code, Label FROM Sheet2$"));
        assertEquals(List.of(), select("SELECT Name, Age, Born, Active FROM Sheet1$"));
        assertEquals(List.of(List.of("Code", "Label")), poi("Sheet2"));
        assertEquals(List.of(List.of("Name", "Age", "Born", "Active")), poi("Sheet1"));
        book = Workbooks.orders(dir);
        // The Orders formulas are listed in the calc chain, and POI must still open the file once
        // their rows are gone.
        update("DELETE FROM \"Orders$\"");
        assertEquals(List.of(List.of("Id", "Customer", "Amount", "Ordered", "Total")), poi("Orders"));
    }

    /** CREATE TABLE, UPDATE and DELETE with a WHERE are refused by name and change nothing. */
    @Test
    void unsupportedStatementsAreRefusedAndChangeNothing() throws Exception {
        byte[] before = Files.readAllBytes(book);
        try (Connection c = connect(); Statement st = c.createStatement()) {
            String[][] cases = { { "CREATE TABLE", "CREATE TABLE T (a INT)" }, { "UPDATE", "UPDATE Sheet1$ SET Age = 1" },
                    { "DELETE", "DELETE FROM Sheet1$ WHERE Age = 9" } };
            for (String[] sql : cases) {
                SQLException e = assertThrows(SQLFeatureNotSupportedException.class, () -> st.executeUpdate(sql[1]), sql[1]);
                // The message must name the kind of statement refused.
                assertTrue(e.getMessage().contains(sql[0]), e.getMessage());
            }
        }
        // Equal bytes mean no refused statement saved the file.
        assertArrayEquals(before, Files.readAllBytes(book));
    }

    /** Rule: a wrong INSERT is an SQLException, leaves the file as it was and no trace in the connection. */
    @Test
    void wrongInsertsFailAndLeaveNoTrace() throws Exception {
        byte[] before = Files.readAllBytes(book);
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // In turn: too many values, more values than listed columns, an unknown column, and an
            // unknown sheet.
            for (String sql : new String[] { "INSERT INTO Sheet2$ VALUES ('X2', 'b', 'c')", "INSERT INTO Empty$ (A) VALUES (1, 2)",
                    "INSERT INTO Sheet2$ (Code, Nope) VALUES ('X2', 'b')", "INSERT INTO Nowhere$ VALUES ('a')" }) {
                assertThrows(SQLException.class, () -> st.executeUpdate(sql), sql);
            }
            // Equal bytes show that no failed insert saved the file. The insert after shows the
            // connection still works.
            assertArrayEquals(before, Files.readAllBytes(book));
            st.executeUpdate("INSERT INTO Empty$ (Code) VALUES ('x')");
        }
        // Empty must get only the header Code; a header A left by the failed insert into Empty$
        // would show here.
        assertEquals(List.of(List.of("Code"), List.of("x")), poi("Empty"));
        assertEquals(List.of(List.of("Code", "Label"), List.of("X1", "first")), poi("Sheet2"));
    }

    /** Rule: execute gives the update count of an INSERT, and a Statement batch runs each INSERT. */
    @Test
    void executeAndStatementBatchInsert() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // false means the first result is an update count, not a result set.
            assertFalse(st.execute("INSERT INTO Sheet2$ VALUES ('X2', 'second')"));
            assertEquals(1, st.getUpdateCount());
            assertNull(st.getResultSet());
            st.addBatch("INSERT INTO Sheet2$ VALUES ('X3', 'third')");
            st.addBatch("INSERT INTO Sheet2$ VALUES ('X4', 'fourth')");
            assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
        }

        List<List<String>> expected = List.of(List.of("X1", "first"), List.of("X2", "second"), List.of("X3", "third"),
                List.of("X4", "fourth"));
        assertEquals(expected, select("SELECT Code, Label FROM Sheet2$"));
        assertEquals(expected, poi("Sheet2").subList(1, 5));
    }

    /**
     * Rule of batches: each statement runs on the catalog it names (with its extension or not),
     * else on the current one; each workbook changed is saved, and the current catalog stays.
     */
    @Test
    void statementBatchAcrossCatalogsSavesEachWorkbook() throws Exception {
        Path second = Workbooks.second(dir);
        Path copy = Files.copy(book, dir.resolve("copy.xlsx"));
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir)); Statement st = c.createStatement()) {
            // The catalog is a workbook's name without its extension, inside the folder given by
            // the URL.
            c.setCatalog("book");
            st.addBatch("INSERT INTO Sheet2$ VALUES ('X2', 'second')");
            st.addBatch("INSERT INTO \"second\".\"Other$\" VALUES ('w')");
            // The catalog named in the statement before is not kept, so this row goes to book.
            st.addBatch("INSERT INTO Sheet2$ VALUES ('X3', 'third')");
            // With its extension this names the same workbook as book, so X4 follows X3 in one
            // file.
            st.addBatch("INSERT INTO \"book.xlsx\".\"Sheet2$\" VALUES ('X4', 'fourth')");
            // copy is a file of its own and gets only C2; the rows inserted into book never reach
            // it.
            st.addBatch("INSERT INTO \"copy\".\"Sheet2$\" VALUES ('C2', 'copied')");
            assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, st.executeBatch());
            assertEquals("book", c.getCatalog());
        }

        assertEquals(List.of(List.of("X1", "first"), List.of("X2", "second"), List.of("X3", "third"), List.of("X4", "fourth")),
                poi("Sheet2").subList(1, 5));
        book = second;
        assertEquals(List.of(List.of("K"), List.of("v"), List.of("w")), poi("Other"));
        book = copy;
        assertEquals(List.of(List.of("Code", "Label"), List.of("X1", "first"), List.of("C2", "copied")), poi("Sheet2"));
    }

    /** Rule of dates: a 1904 workbook's dates are read and written in its date system, as POI reads them. */
    @Test
    void datesFollowThe1904DateSystem() throws Exception {
        book = Workbooks.orders(dir);
        assertEquals(1, update("INSERT INTO \"Orders$\" (Id, Ordered) VALUES (104, {d '2024-02-29'})"));

        // The three saved serials read as 2027-03-16 to 2027-03-18 in the 1904 system. The new
        // date must be written in that system to read back as 2024-02-29.
        assertEquals(List.of(List.of("2027-03-16"), List.of("2027-03-17"), List.of("2027-03-18"), List.of("2024-02-29")),
                select("SELECT Ordered FROM \"Orders$\""));
        try (XSSFWorkbook workbook = open()) {
            // POI reads the 1904 flag on its own and must see the same date.
            assertEquals(LocalDate.of(2024, 2, 29), workbook.getSheet("Orders").getRow(4).getCell(3).getLocalDateTimeCellValue().toLocalDate());
        }
    }

    /** Rule of formulas: an inserted row copies the style row's formula; relative rows follow it, absolute ones stay. */
    @Test
    void insertedRowCopiesFormulaWithItsOwnRelativeRows() throws Exception {
        book = Workbooks.orders(dir);
        update("INSERT INTO \"Orders$\" (Id, Customer, Amount) VALUES (104, 'Omega', 3)");

        try (XSSFWorkbook workbook = open()) {
            Sheet sheet = workbook.getSheet("Orders");
            List<String> formulas = new ArrayList<>();
            for (int r = 1; r <= 4; r++) {
                formulas.add(sheet.getRow(r).getCell(4).getCellFormula());
            }
            // The new row copies the formula of the row above it. Its relative C moves to C5 while
            // $C$2 stays.
            assertEquals(List.of("C2*2+$C$2*0", "C3*2+$C$2*0", "C4*2+$C$2*0", "C5*2+$C$2*0"), formulas);
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(Workbooks.url(book));
    }

    private int update(String sql) throws SQLException {
        // Each update runs on its own connection and closes it at once, so the change must be
        // saved by then for later reads to see it.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    private static void set(PreparedStatement ps, String name, int age, String born, boolean active) throws SQLException {
        ps.setString(1, name);
        ps.setInt(2, age);
        ps.setDate(3, java.sql.Date.valueOf(born));
        ps.setBoolean(4, active);
    }

    /** The rows of a SELECT through a new connection. */
    private List<List<String>> select(String sql) throws SQLException {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return Workbooks.rows(rs);
        }
    }

    private XSSFWorkbook open() throws IOException {
        // The workbook is built from a copy of the bytes, so closing it never touches the file.
        return new XSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(book)));
    }

    /** The cells of a sheet as POI shows them, without empty trailing cells and rows. */
    private List<List<String>> poi(String sheetName) throws IOException {
        try (XSSFWorkbook workbook = open()) {
            DataFormatter formatter = new DataFormatter();
            Sheet sheet = workbook.getSheet(sheetName);
            List<List<String>> rows = new ArrayList<>();
            // getLastRowNum is the last index, hence the <=. A missing row gives an empty list.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell, and -1 for a row without cells, which
                // skips the loop.
                for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
                    cells.add(formatter.formatCellValue(row.getCell(i)));
                }
                // Trailing empty cells and rows are dropped, so a sheet compares equal however far
                // its rows were created.
                while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                    cells.remove(cells.size() - 1);
                }
                rows.add(cells);
            }
            while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) {
                rows.remove(rows.size() - 1);
            }
            return rows;
        }
    }
}
