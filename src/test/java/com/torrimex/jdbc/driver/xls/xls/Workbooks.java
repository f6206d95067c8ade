package com.torrimex.jdbc.driver.xls.xls;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.CalculationChain;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFactory;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds the workbooks of the tests with POI, and reads result sets.
 */
final class Workbooks {

    private Workbooks() {
    }

    /**
     * The path is made absolute so the URL does not depend on the working folder.
     */
    static String url(Path path) {
        return "jdbc:drarara:excel://" + path.toAbsolutePath();
    }

    /**
     * book.xlsx: Sheet1 (Name, Age, Born as a date, Active as a boolean; Ann, Bob, Cid), the defined
     * name People over all its rows of Name and Age, Sheet2 (Code, Label; one row), Sheet3 holding
     * the defined table Staff (Id, City; two rows), and the sheet Empty.
     */
    static Path book(Path folder) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle date = workbook.createCellStyle();
            date.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
            XSSFSheet sheet1 = workbook.createSheet("Sheet1");
            // GregorianCalendar counts months from 0, so (1993, 2, 15) is 1993-03-15, as the tests
            // read it.
            Object[][] people = { { "Name", "Age", "Born", "Active" },
                    { "Ann", 31, new GregorianCalendar(1993, 2, 15).getTime(), true },
                    { "Bob", 9, new GregorianCalendar(2015, 0, 2).getTime(), false },
                    { "Cid", 120, new GregorianCalendar(1904, 5, 30).getTime(), true } };
            for (int r = 0; r < people.length; r++) {
                Row row = sheet1.createRow(r);
                for (int c = 0; c < people[r].length; c++) {
                    Cell cell = row.createCell(c);
                    Object value = people[r][c];
                    if (value instanceof String) {
                        cell.setCellValue((String) value);
                    } else if (value instanceof Integer) {
                        // The Integer unboxes to the numeric setCellValue, so ages are stored as
                        // numbers.
                        cell.setCellValue((Integer) value);
                    } else if (value instanceof Boolean) {
                        cell.setCellValue((Boolean) value);
                    } else {
                        // Any other value is taken as a Date. The yyyy-mm-dd style is what marks
                        // the cell as a date.
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(date);
                    }
                }
            }
            Name name = workbook.createName();
            name.setNameName("People");
            // The range covers the header and all three rows, but only the Name and Age columns.
            name.setRefersToFormula("Sheet1!$A$1:$B$4");

            XSSFSheet sheet2 = workbook.createSheet("Sheet2");
            fill(sheet2, new String[][] { { "Code", "Label" }, { "X1", "first" } });

            XSSFSheet sheet3 = workbook.createSheet("Sheet3");
            fill(sheet3, new String[][] { { "Id", "City" }, { "1", "Paris" }, { "2", "Rome" } });
            XSSFTable table = sheet3.createTable(new AreaReference("A1:B3", SpreadsheetVersion.EXCEL2007));
            table.setName("Staff");
            table.setDisplayName("Staff");

            workbook.createSheet("Empty");
            return write(workbook, folder.resolve("book.xlsx"));
        }
    }

    /**
     * second.xlsx: the sheet Other (K; one row v).
     */
    static Path second(Path folder) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            fill(workbook.createSheet("Other"), new String[][] { { "K" }, { "v" } });
            return write(workbook, folder.resolve("second.xlsx"));
        }
    }

    /**
     * repeated.xlsx: the sheet Data, whose header repeats a name after another that ends in a digit
     * (A, A1, A; one row x, y, z).
     */
    static Path repeated(Path folder) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            fill(workbook.createSheet("Data"), new String[][] { { "A", "A1", "A" }, { "x", "y", "z" } });
            return write(workbook, folder.resolve("repeated.xlsx"));
        }
    }

    /**
     * sales.xlsx, with names as Excel and POI write them: the sheet Sales '24 (Region, Qty; North 1,
     * South 2) with print titles and an autofilter, the name SalesArea over its cells, a name of
     * the sheet also called SalesArea over a deleted range, and names that are no cell range: whole
     * columns, a formula and two areas.
     */
    static Path sales(Path folder) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Sales '24");
            fill(sheet, new String[][] { { "Region", "Qty" }, { "North", "1" }, { "South", "2" } });
            // Print titles and the autofilter make POI add the built-in names _xlnm.Print_Titles
            // and _xlnm._FilterDatabase, besides the names below.
            sheet.setRepeatingRows(CellRangeAddress.valueOf("1:1"));
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:B3"));
            // A quote inside a quoted sheet name is doubled, so 'Sales ''24' stands for the sheet
            // Sales '24. Only SalesArea is one rectangular range; the others are whole columns, a
            // formula and two areas.
            String[][] names = { { "SalesArea", "'Sales ''24'!$A$1:$B$3" }, { "Columns", "'Sales ''24'!$A:$B" },
                    { "Counted", "OFFSET('Sales ''24'!$A$1,0,0,COUNTA('Sales ''24'!$A:$A),2)" },
                    { "Areas", "'Sales ''24'!$A$1:$A$3,'Sales ''24'!$B$1:$B$3" } };
            for (String[] name : names) {
                Name defined = workbook.createName();
                defined.setNameName(name[0]);
                defined.setRefersToFormula(name[1]);
            }
            Name deleted = workbook.createName();
            // The sheet index is set before the name, so this SalesArea belongs to the sheet and
            // does not clash with the workbook-level SalesArea made above.
            deleted.setSheetIndex(0);
            deleted.setNameName("SalesArea");
            deleted.setRefersToFormula("'Sales ''24'!#REF!");
            return write(workbook, folder.resolve("sales.xlsx"));
        }
    }

    /**
     * orders.xlsx, in the 1904 date system as POI marks it (date1904="true"): the sheet Orders (Id,
     * Customer, Amount, Ordered as a date, Total = Cn*2+$C$2*0; rows 101 to 103, Ordered 45000 to
     * 45002), the Total cells listed in a calc chain as Excel lists formulas.
     */
    static Path orders(Path folder) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // The flag is set in the XML before any date is written. The Ordered cells get raw
            // serials, so 45000 reads as 2027-03-16 here, 1462 days later than it would in the
            // 1900 system.
            workbook.getCTWorkbook().getWorkbookPr().setDate1904(true);
            CellStyle date = workbook.createCellStyle();
            date.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
            XSSFSheet sheet = workbook.createSheet("Orders");
            fill(sheet, new String[][] { { "Id", "Customer", "Amount", "Ordered", "Total" } });
            for (int r = 1; r <= 3; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(100 + r);
                row.createCell(1).setCellValue("C" + r);
                row.createCell(2).setCellValue(r);
                row.createCell(3).setCellValue(44999 + r);
                row.getCell(3).setCellStyle(date);
                // Row index r is sheet row r + 1, so r = 1 gives C2*2+$C$2*0.
                row.createCell(4).setCellFormula("C" + (r + 1) + "*2+$C$2*0");
            }
            // The calc chain part is added by hand so the file lists its formulas the way Excel
            // saves them. The cast holds because the CALC_CHAIN relation makes a CalculationChain.
            CalculationChain chain = (CalculationChain) workbook.createRelationship(XSSFRelation.CALC_CHAIN, XSSFFactory.getInstance());
            // Sheet rows 2 to 4 hold the Total formulas written for r = 1 to 3.
            for (int r = 2; r <= 4; r++) {
                chain.getCTCalcChain().addNewC().setR("E" + r);
            }
            // Only the first entry carries the sheet id. The later entries leave it out and take
            // the one before, so a reader must carry it forward to place E3 and E4.
            chain.getCTCalcChain().getCArray(0).setI(1);
            return write(workbook, folder.resolve("orders.xlsx"));
        }
    }

    /**
     * inline.xlsx, as POI's streaming writer writes it, with inline strings: the sheet In Line
     * (Name, City; Ann Paris, Bob Rome) and the name Inl over its cells.
     */
    static Path inline(Path folder) throws IOException {
        // The streaming writer keeps text as inline strings in the sheet, not in a shared strings
        // part.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {
            fill(workbook.createSheet("In Line"), new String[][] { { "Name", "City" }, { "Ann", "Paris" }, { "Bob", "Rome" } });
            Name name = workbook.createName();
            name.setNameName("Inl");
            name.setRefersToFormula("'In Line'!$A$1:$B$3");
            return write(workbook, folder.resolve("inline.xlsx"));
        }
    }

    /**
     * Writes a saved workbook's zip again, as another program may write it: with an entry for each
     * folder when folders is true, and with the text of the entry part changed by change, or the
     * entry left out when change gives null.
     */
    static Path rezip(Path path, boolean folders, String part, UnaryOperator<String> change) throws IOException {
        // A LinkedHashMap keeps the entries in their saved order, so the new zip lists them as POI
        // wrote them.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Every entry is read and the input closed before the same path is opened for writing.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        if (part != null) {
            // part must name an entry of the zip; its text is read as UTF-8.
            String text = new String(entries.get(part), StandardCharsets.UTF_8);
            String changed = change.apply(text);
            // An unchanged part means the change matched nothing, and a test built on it would not
            // test what it claims.
            if (text.equals(changed)) {
                throw new IllegalArgumentException("unchanged " + part);
            }
            // A null from change drops the entry, since compute removes a key mapped to null. A
            // null never equals the text, so the check above lets it through.
            entries.compute(part, (name, bytes) -> changed == null ? null : changed.getBytes(StandardCharsets.UTF_8));
        }
        Set<String> written = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String name = entry.getKey();
                // For xl/worksheets/sheet1.xml this yields xl/ and then xl/worksheets/. The set
                // written keeps each folder to one entry, since ZipOutputStream refuses a
                // duplicate name.
                for (int i = name.indexOf('/'); folders && i >= 0; i = name.indexOf('/', i + 1)) {
                    if (written.add(name.substring(0, i + 1))) {
                        out.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
                    }
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(entry.getValue());
            }
        }
        return path;
    }

    /**
     * Every cell is written as text, so values such as "1" in Staff are text cells, not numbers.
     */
    private static void fill(Sheet sheet, String[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
    }

    private static Path write(Workbook workbook, Path path) throws IOException {
        // The parent folder is created when it does not exist yet.
        Files.createDirectories(path.getParent());
        try (OutputStream out = new FileOutputStream(path.toFile())) {
            workbook.write(out);
        }
        return path;
    }

    /**
     * The rows of a result set, each value as getString gives it.
     */
    static List<List<String>> rows(ResultSet rs) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        int count = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                row.add(rs.getString(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The labels of a result set's columns.
     */
    static List<String> labels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            labels.add(md.getColumnLabel(i));
        }
        return labels;
    }
}
