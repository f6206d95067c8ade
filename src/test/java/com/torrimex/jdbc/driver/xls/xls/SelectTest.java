package com.torrimex.jdbc.driver.xls.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SELECT as a JDBC caller runs it on the workbooks of Workbooks. */
class SelectTest {

    /** Mine: Name, Age and Born of Ann and Bob. */
    private static final String MINE = "?definedNamed:Mine=book.Sheet1$!$A$1:$C$3";

    @TempDir
    Path dir;

    private Connection open(String query) throws Exception {
        // Every call writes book.xlsx again into the fresh folder and appends the URL options
        // given.
        return DriverManager.getConnection(Workbooks.url(Workbooks.book(dir)) + query);
    }

    private static List<List<String>> rows(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return Workbooks.rows(rs);
        }
    }

    private static List<String> firsts(Connection c, String sql) throws SQLException {
        return rows(c, sql).stream().map(row -> row.get(0)).toList();
    }

    private static void assertRefused(Connection c, String... sqls) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String sql : sqls) {
                // The SQL text is the failure message, so the statement that was accepted can be
                // identified.
                assertThrows(SQLException.class, () -> st.executeQuery(sql), sql);
            }
        }
    }

    /** SELECT * and aliased columns of a sheet; the aliases are the labels. */
    @Test
    void selectsAllOrAliasedColumnsOfASheet() throws Exception {
        try (Connection c = open(""); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM Sheet1$");
            // Ann sits in sheet row 2 under the header row. row_count here equals the last data
            // row, Cid's row 4.
            assertEquals(List.of("Name", "Age", "Born", "Active", "row_number", "row_count"), Workbooks.labels(rs));
            assertEquals(List.of("Ann", "31", "1993-03-15", "1", "2", "4"), Workbooks.rows(rs).get(0));
            rs = st.executeQuery("SELECT Age AS years, Name AS who FROM Sheet1$");
            assertEquals(List.of("years", "who"), Workbooks.labels(rs));
            // Rows keep sheet order and columns keep select order: Ann, Bob, Cid.
            assertEquals(List.of(List.of("31", "Ann"), List.of("9", "Bob"), List.of("120", "Cid")), Workbooks.rows(rs));
        }
    }

    /** Rule of names: a repeated header name is numbered past the names that the header holds. */
    @Test
    void numbersARepeatedHeaderNamePastTheOthers() throws Exception {
        try (Connection c = DriverManager.getConnection(Workbooks.url(Workbooks.repeated(dir))); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM Data$")) {
            // The labels stay unique: a repeated header name takes the next number that no header
            // cell already holds.
            assertEquals(List.of("A", "A1", "A2", "row_number", "row_count"), Workbooks.labels(rs));
            assertEquals(List.of("x", "y", "z", "2", "2"), Workbooks.rows(rs).get(0));
        }
    }

    /** A range, a defined name, a defined table and a custom name of the URL are tables; a name's columns follow the URL's naming. */
    @Test
    void selectsFromRangeDefinedNameTableAndCustomName() throws Exception {
        try (Connection c = open(MINE)) {
            // The range needs double quotes for its "!" and ":". A1:B3 includes the header row, so
            // only Ann and Bob are returned, and a range has no property fields.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"Sheet1$!A1:B3\"")) {
                assertEquals(List.of("Name", "Age"), Workbooks.labels(rs));
                assertEquals(List.of(List.of("Ann", "31"), List.of("Bob", "9")), Workbooks.rows(rs));
            }
            assertEquals(List.of(List.of("31", "Ann"), List.of("9", "Bob"), List.of("120", "Cid")), rows(c, "SELECT Age, Name FROM People"));
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM Staff")) {
                assertEquals(List.of("Id", "City", "row_number", "row_count"), Workbooks.labels(rs));
                // This is the second row. Its row_number 3 matches Staff's row_count 3.
                assertEquals(List.of("2", "Rome", "3", "3"), Workbooks.rows(rs).get(1));
            }
            // Mine spans rows 1 to 3, so Cid in row 4 is left out.
            assertEquals(List.of("1993-03-15", "2015-01-02"), firsts(c, "SELECT Born FROM Mine"));
        }
        try (Connection c = open("?forceColumnCase=LOWER")) {
            // LOWER makes the names of a defined name lower case, so "name" is the column to ask
            // for.
            assertEquals(List.of("Ann", "Bob", "Cid"), firsts(c, "SELECT name FROM People"));
        }
    }

    /** A workbook whose zip holds an entry for each folder, as some programs write it, reads the same. */
    @Test
    void selectsFromAZipWithFolderEntries() throws Exception {
        // The true flag adds an entry for each folder to the zip.
        Path folders = Workbooks.rezip(Workbooks.book(dir), true, null, null);
        try (Connection c = DriverManager.getConnection(Workbooks.url(folders))) {
            assertEquals(List.of("Ann", "Bob", "Cid"), firsts(c, "SELECT Name FROM Sheet1$"));
        }
    }

    /** WHERE keeps the rows matching every equality (text, number, boolean, unselected column). */
    @Test
    void whereKeepsRowsMatchingEveryEquality() throws Exception {
        try (Connection c = open("")) {
            assertEquals(List.of("Ann"), firsts(c, "SELECT Name FROM Sheet1$ WHERE Name = 'Ann'"));
            assertEquals(List.of("Bob"), firsts(c, "SELECT Name FROM Sheet1$ WHERE Age = 9"));
            // Active is stored as 1 or 0, since Ann reads "1" above, yet it compares equal to true
            // and false.
            assertEquals(List.of("Ann", "Cid"), firsts(c, "SELECT Name FROM Sheet1$ WHERE Active = true"));
            assertEquals(List.of("Bob"), firsts(c, "SELECT Name FROM Sheet1$ WHERE Active = false"));
            assertEquals(List.of("Cid"), firsts(c, "SELECT Name FROM Sheet1$ WHERE (Name = 'Cid') AND Active = true AND Age = 120"));
            assertEquals(List.of(), firsts(c, "SELECT Name FROM Sheet1$ WHERE Name = 'Cid' AND Active = false"));
        }
    }

    /** Rule of equality: numbers compare by value; a quoted column may stand on the right. */
    @Test
    void equalityComparesNumbersByValueOnEitherSide() throws Exception {
        try (Connection c = open("")) {
            // 31.0 matches the cell 31 because numbers compare by value, not by text.
            assertEquals(List.of("Ann"), firsts(c, "SELECT Name FROM Sheet1$ WHERE Age = 31.0"));
            // Double quotes name a column and single quotes a literal, whichever side each stands
            // on.
            assertEquals(List.of("Bob"), firsts(c, "SELECT Name FROM Sheet1$ WHERE 'Bob' = \"Name\""));
        }
    }

    /** '?' parameters set by setString and setInt; cleared ones must be set again. */
    @Test
    void preparedStatementFiltersByItsParameters() throws Exception {
        try (Connection c = open(""); PreparedStatement ps = c.prepareStatement("SELECT Name FROM Sheet1$ WHERE Name = ? AND Age = ?")) {
            assertEquals(2, ps.getParameterMetaData().getParameterCount());
            ps.setString(1, "Bob");
            ps.setInt(2, 9);
            assertEquals(List.of(List.of("Bob")), Workbooks.rows(ps.executeQuery()));
            ps.clearParameters();
            // Once the parameters are cleared, executing without setting them again fails instead
            // of reusing the old values.
            assertThrows(SQLException.class, ps::executeQuery);
            ps.setString(1, "Cid");
            ps.setInt(2, 120);
            assertEquals(List.of(List.of("Cid")), Workbooks.rows(ps.executeQuery()));
        }
    }

    /** ORDER BY text and numbers (as numbers), ASC and DESC, by label, on two keys, by a quoted name. */
    @Test
    void orderBySortsTextAndNumbers() throws Exception {
        try (Connection c = open("")) {
            assertEquals(List.of("Cid", "Bob", "Ann"), firsts(c, "SELECT Name FROM Sheet1$ ORDER BY Name DESC"));
            // Age sorts numerically, giving 9, 31, 120; a text sort would put 120 first.
            assertEquals(List.of("Bob", "Ann", "Cid"), firsts(c, "SELECT Name, Age FROM Sheet1$ ORDER BY Age ASC"));
            assertEquals(List.of("Cid", "Ann", "Bob"), firsts(c, "SELECT Name, Age AS a FROM Sheet1$ ORDER BY a DESC"));
            // Ann and Cid share Active 1, so the second key, Name DESC, puts Cid before Ann; Bob
            // (0) comes last.
            assertEquals(List.of("Cid", "Ann", "Bob"), firsts(c, "SELECT Name, Active FROM Sheet1$ ORDER BY Active DESC, Name DESC"));
            assertEquals(List.of("Cid", "Bob", "Ann"), firsts(c, "SELECT Name FROM Sheet1$ ORDER BY \"Name\" DESC"));
        }
    }

    /** to_date and to_number types, ISO text of a date cell, typed getters, findColumn. */
    @Test
    void readsValuesByType() throws Exception {
        try (Connection c = open(""); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT to_date(Born) AS b, to_number(Age) AS n, Born, Age, Active FROM Sheet1$")) {
            assertTrue(rs.next());
            assertEquals(Date.valueOf("1993-03-15"), rs.getDate("b"));
            // to_date gives a java.sql.Date through getObject as well.
            assertEquals(Date.valueOf("1993-03-15"), assertInstanceOf(Date.class, rs.getObject(1)));
            assertEquals(new BigDecimal("31"), rs.getBigDecimal("n"));
            assertEquals(new BigDecimal("31"), rs.getObject(2));
            // Without to_date, a date cell reads as ISO text.
            assertEquals("1993-03-15", rs.getString("Born"));
            assertEquals(31, rs.getInt("Age"));
            assertEquals(31L, rs.getLong(4));
            assertEquals(31.0, rs.getDouble(4));
            assertFalse(rs.wasNull());
            assertTrue(rs.getBoolean("Active"));
            // findColumn ignores case and counts from 1.
            assertEquals(5, rs.findColumn("ACTIVE"));
            // Text that is not a number makes getInt throw rather than return 0.
            assertThrows(SQLException.class, () -> rs.getInt("Born"));
            assertTrue(rs.next());
            assertFalse(rs.getBoolean(5));
        }
    }

    /** Rule of functions: unaliased functions each read their own column, labelled by its name. */
    @Test
    void unaliasedFunctionsReadTheirOwnColumns() throws Exception {
        try (Connection c = open(""); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT to_number(Age), to_date(Born) FROM Sheet1$")) {
            assertEquals(List.of("Age", "Born"), Workbooks.labels(rs));
            assertTrue(rs.next());
            assertEquals(new BigDecimal("31"), rs.getObject(1));
            assertEquals(Date.valueOf("1993-03-15"), rs.getObject(2));
        }
    }

    /** Rule of reading: an empty cell is SQL NULL, and wasNull says so. */
    @Test
    void readsAnEmptyCellAsNull() throws Exception {
        try (Connection c = open(""); Statement st = c.createStatement()) {
            // executeUpdate takes an INSERT that executeQuery refuses. Dan gets no Age or Born.
            st.executeUpdate("INSERT INTO Sheet1$ (Name) VALUES ('Dan')");
            ResultSet rs = st.executeQuery("SELECT to_number(Age) AS n, Age, to_date(Born) AS d FROM Sheet1$ WHERE Name = 'Dan'");
            assertTrue(rs.next());
            assertNull(rs.getObject(1));
            // getInt gives 0 for an empty cell; only wasNull tells it apart from a real 0.
            assertEquals(0, rs.getInt(2));
            assertTrue(rs.wasNull());
            assertNull(rs.getDate(3));
        }
    }

    /** Rule of reading: an xf without its optional numFmtId (0) keeps the styles after it in place. */
    @Test
    void readsStylesWhoseFormatIdIsLeftOut() throws Exception {
        // The regex drops numFmtId="0" from the first xf of cellXfs only.
        Workbooks.rezip(Workbooks.book(dir), false, "xl/styles.xml", xml -> xml.replaceFirst("(<cellXfs[^>]*><xf) numFmtId=\"0\"", "$1"));
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir.resolve("book.xlsx")))) {
            assertEquals(List.of(List.of("31", "1993-03-15")), rows(c, "SELECT Age, Born FROM Sheet1$ WHERE Name = 'Ann'"));
        }
    }

    /** row_number is the sheet row, row_count the controller's count, beside data columns. */
    @Test
    void selectsRowNumberAndRowCount() throws Exception {
        try (Connection c = open(MINE)) {
            assertEquals(List.of(List.of("2", "Ann", "4"), List.of("3", "Bob", "4"), List.of("4", "Cid", "4")),
                    rows(c, "SELECT row_number, Name, row_count FROM Sheet1$"));
            assertEquals(List.of(List.of("Cid", "4", "4")), rows(c, "SELECT Name, row_number, row_count FROM People WHERE Age = 120"));
            assertEquals(List.of(List.of("Rome", "3", "3")), rows(c, "SELECT City, row_number, row_count FROM Staff WHERE Id = 2"));
            assertEquals(List.of(List.of("Bob", "3", "3")), rows(c, "SELECT Name, row_number, row_count FROM Mine WHERE Age = 9"));
        }
    }

    /**
     * A folder connection reads another workbook's table. With no current catalog, the one
     * read stays current; with one, a qualified SELECT, read or failed, keeps it.
     */
    @Test
    void readsTablesOfTheWorkbooksOfAFolder() throws Exception {
        Workbooks.book(dir);
        Workbooks.second(dir);
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir))) {
            assertEquals(List.of(List.of("v")), rows(c, "SELECT K FROM \"second\".\"Other$\""));
            // With no current catalog before, the catalog just read becomes current.
            assertEquals("second", c.getCatalog());
            assertEquals(List.of(List.of("X1")), rows(c, "SELECT Code FROM book.Sheet2$"));
            // A qualified SELECT that fails on an unknown column also leaves the current catalog
            // unchanged.
            assertRefused(c, "SELECT Nope FROM book.Sheet2$");
            assertEquals("second", c.getCatalog());
            assertEquals(List.of("v"), firsts(c, "SELECT K FROM Other$"));
        }
    }

    /** Errors: bad syntax, unknown column (list or WHERE), unknown table or workbook. */
    @Test
    void refusesBadSqlAndUnknownNames() throws Exception {
        try (Connection c = open("")) {
            assertRefused(c, "SELEC * FROM Sheet1$", "SELECT Nope FROM Sheet1$", "SELECT Name FROM Sheet1$ WHERE Nope = 1",
                    "SELECT * FROM Nope$", "SELECT * FROM third.Other$");
        }
    }

    /** Errors: a sheet whose xml is broken in a row ends in an SQLException, not in some of its rows. */
    @Test
    void refusesASheetWithBrokenXml() throws Exception {
        // The stray "<" breaks the tag of cell B3, which is in a data row after the header.
        Workbooks.rezip(Workbooks.book(dir), false, "xl/worksheets/sheet1.xml", xml -> xml.replace("<c r=\"B3\"", "<c r=\"B3\" <"));
        try (Connection c = DriverManager.getConnection(Workbooks.url(dir.resolve("book.xlsx")))) {
            assertRefused(c, "SELECT Name FROM Sheet1$");
        }
    }

    /** Errors: WHERE takes equalities joined by AND only (no OR, <, LIKE, NOT, ANY); ORDER BY columns only. */
    @Test
    void refusesUnsupportedConditionsAndSortKeys() throws Exception {
        try (Connection c = open("")) {
            assertRefused(c, "SELECT Name FROM Sheet1$ WHERE Name = 'Ann' OR Age = 9", "SELECT Name FROM Sheet1$ WHERE Age < 9",
                    "SELECT Name FROM Sheet1$ WHERE Name LIKE 'A%'", "SELECT Name FROM Sheet1$ WHERE NOT (Age = 9)",
                    "SELECT Name FROM Sheet1$ WHERE Age = ANY (SELECT Age FROM Sheet1$)",
                    "SELECT Name FROM Sheet1$ ORDER BY to_number(Age)");
        }
    }

    /** Errors: executeQuery runs a SELECT of one table only, and changes nothing otherwise. */
    @Test
    void executeQueryRefusesOtherStatements() throws Exception {
        try (Connection c = open("")) {
            // The refused INSERT must not add a row, which the next line checks.
            assertRefused(c, "INSERT INTO Sheet1$ (Name) VALUES ('Dan')", "SELECT * FROM Sheet1$, Sheet2$");
            assertEquals(List.of("Ann", "Bob", "Cid"), firsts(c, "SELECT Name FROM Sheet1$"));
        }
    }
}
