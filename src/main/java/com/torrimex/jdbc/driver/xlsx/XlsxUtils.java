package com.torrimex.jdbc.driver.xlsx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A1 references and table names: a table may be named SHEET$ or SHEET$!A1:C10, and a range is
 * written A1:C10 or $A$1:$C$10 (a single cell such as A1 is a range of one cell).
 */
public final class XlsxUtils {

    /** A table name followed by a range, such as Sheet1$!A1:C10. */
    public static final String tableDelimiterPattern = ".+![a-zA-Z]+\\d+:[a-zA-Z]+\\d+";

    /**
     * Dollar signs are optional; group 1 holds the letters and group 2 the digits, so $C$10 gives
     * C and 10.
     */
    private static final Pattern CELL_REFERENCE = Pattern.compile("\\$?([a-zA-Z]+)\\$?(\\d+)");

    private XlsxUtils() {
    }

    /**
     * Gives the column letters and row number of each end of a range, or null when it is no
     * range.
     */
    private static Matcher[] parseRange(String delimiter) {
        if (delimiter == null) {
            return null;
        }
        // B2 alone gives one end used as both; split drops a trailing empty part, so "A1:" counts
        // as A1; three ends give null.
        String[] ends = delimiter.trim().split(":");
        if (ends.length < 1 || ends.length > 2) {
            return null;
        }
        Matcher start = CELL_REFERENCE.matcher(ends[0]);
        Matcher end = CELL_REFERENCE.matcher(ends[ends.length - 1]);
        if (!start.matches() || !end.matches()) {
            return null;
        }
        return new Matcher[] { start, end };
    }

    public static Integer getColumnStartFromTableDelimiter(String delimiter) {
        Matcher[] range = parseRange(delimiter);
        return range == null ? null : getExcelIndexLetterToInteger(range[0].group(1));
    }

    public static Integer getColumnEndFromTableDelimiter(String delimiter) {
        Matcher[] range = parseRange(delimiter);
        return range == null ? null : getExcelIndexLetterToInteger(range[1].group(1));
    }

    public static Integer getRowStartFromTableDelimiter(String delimiter) {
        Matcher[] range = parseRange(delimiter);
        return range == null ? null : Integer.valueOf(range[0].group(2));
    }

    public static Integer getRowEndFromTableDelimiter(String delimiter) {
        Matcher[] range = parseRange(delimiter);
        return range == null ? null : Integer.valueOf(range[1].group(2));
    }

    /**
     * The column index of a reference's letters, from 1: A is 1, Z is 26, AA is 27. Digits and
     * dollar signs are ignored, so C12 gives 3.
     */
    public static int getExcelIndexLetterToInteger(String reference) {
        int index = 0;
        for (char c : reference.toUpperCase().toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                // Base 26 with no zero digit: AA is 1*26+1 = 27. Letters after the digits still
                // count, so C12D gives 3*26+4 = 82.
                index = index * 26 + (c - 'A' + 1);
            }
        }
        return index;
    }

    /** The letters of a column index from 1: 1 is A, 27 is AA. */
    private static String getExcelColumnLetters(int columnIndex) {
        StringBuilder letters = new StringBuilder();
        // Subtracting 1 makes up for the missing zero digit: 27 gives A, then (27-1)/26 = 1 gives
        // A, so AA. An index of 0 or less gives an empty string.
        for (int index = columnIndex; index > 0; index = (index - 1) / 26) {
            letters.insert(0, (char) ('A' + (index - 1) % 26));
        }
        return letters.toString();
    }

    /** The A1 reference of a cell: row 5 and column 3 give C5. */
    public static String getExcelIndexStrFromRowNumberAndCellIdx(int rowNumber, int columnIndex) {
        return getExcelColumnLetters(columnIndex) + rowNumber;
    }

    /** Drops the range of a table name: Sheet1$!A1:C10 gives Sheet1$. */
    public static String removeTableDelimiter(String tableName) {
        // A range with dollar signs does not match, so Sheet1$!$A$1:$C$10 stays whole.
        if (tableName != null && tableName.matches(tableDelimiterPattern)) {
            return tableName.substring(0, tableName.lastIndexOf('!'));
        }
        return tableName;
    }

    /** The sheet or name behind a table name: Sheet1$ gives Sheet1, a defined name stays. */
    public static String unformatTableName(String tableName) {
        if (tableName != null && tableName.endsWith("$")) {
            return tableName.substring(0, tableName.length() - 1);
        }
        return tableName;
    }
}
