package com.torrimex.jdbc.driver.xlsx.cell;

import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.part.SharedString;
import com.torrimex.jdbc.driver.xlsx.part.WorkBook;
import com.torrimex.jdbc.jdbc.drive.xlsx.parser.FunctionReferenceUpdater;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads the cells of a sheet part into {@link Cell} objects, and builds the xml events of the
 * cells written into a sheet part.
 * <p>
 * Dates are numbers in a workbook: a serial count of days (the fraction being the time of day)
 * from the epoch of the workbook's date system. In the 1900 system serial 1 is 1900-01-01 and
 * serial 60 is the non-existent 1900-02-29, so serials from 61 on count from 1899-12-30 and the
 * smaller ones from 1899-12-31. In the 1904 system serial 0 is 1904-01-01.
 */
public final class CellFactory {

    /**
     * One name for the start and end events of every written cell; it has no namespace URI or
     * prefix.
     */
    private static final QName CELL = new QName("c");

    /** Epoch of the 1900 system for serials from 61 (1900-03-01) on. */
    private static final LocalDate EPOCH_1900 = LocalDate.of(1899, 12, 30);

    /** Epoch of the 1900 system for serials below 60, before the false leap day. */
    private static final LocalDate EPOCH_1900_EARLY = LocalDate.of(1899, 12, 31);

    private static final LocalDate EPOCH_1904 = LocalDate.of(1904, 1, 1);

    private static final long SECONDS_PER_DAY = 86_400L;

    private static final double NANOS_PER_DAY = 86_400_000_000_000d;

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd");

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Flags of the parts shown by a number format. */
    private static final int DATE_PART = 1;
    private static final int TIME_PART = 2;

    /** The t attribute and the text of a cell to write. */
    private record Value(String type, String text) {
    }

    private CellFactory() {
    }

    /**
     * Reads a cell from a sheet part. The reader stands on the start element of the cell and is
     * left on its end element.
     *
     * @param workbook the workbook, for its shared strings, styles and date system
     * @param reader the reader, on the start element of the cell
     * @param ref the reference of the cell, such as "C12"
     * @param style the style index of the cell (its s attribute), or null
     * @param t the type of the cell (its t attribute), or null for a number
     * @return the cell; its value is null when it holds none
     * @throws XMLStreamException if the xml cannot be read
     */
    public static Cell createCellFromXml(WorkBook workbook, XMLStreamReader reader, String ref, Integer style, String t)
                    throws XMLStreamException {
        String formula = null;
        String value = null;
        // the joined text of the <t> elements of an inline string <is>
        StringBuilder inline = null;
        // <rPh> runs of an inline string hold phonetic hints, not text of the cell
        boolean inPhonetic = false;
        // Reads the children of the cell until its end element, where the break leaves the reader;
        // if the document ends first the loop just stops.
        while (reader.hasNext()) {
            int type = reader.next();
            if (type == XMLStreamConstants.START_ELEMENT) {
                String name = reader.getLocalName();
                if (name.equals("f")) {
                    // a shared formula that only points at its master cell has no text
                    formula = reader.getElementText();
                } else if (name.equals("v")) {
                    // getElementText leaves the reader on the end element of v (and of f above),
                    // so those ends never reach the END_ELEMENT branch below.
                    value = reader.getElementText();
                } else if (name.equals("is")) {
                    inline = new StringBuilder();
                } else if (name.equals("rPh")) {
                    inPhonetic = true;
                } else if (name.equals("t") && inline != null && !inPhonetic) {
                    // The t elements of all runs are joined: <r><t>ab</t></r><r><t>c</t></r> gives
                    // "abc".
                    inline.append(reader.getElementText());
                }
            } else if (type == XMLStreamConstants.END_ELEMENT) {
                String name = reader.getLocalName();
                if (name.equals("rPh")) {
                    inPhonetic = false;
                } else if (name.equals("c")) {
                    break;
                }
            }
        }

        String text;
        if ("inlineStr".equals(t)) {
            // An inlineStr cell with no is element falls back to its v text, which may be null.
            text = inline != null ? inline.toString() : value;
        } else if (value == null) {
            // Without a v element the value is null even when the cell has a formula.
            text = null;
        } else if ("s".equals(t)) {
            text = readSharedString(workbook, value);
        } else if (t == null || "n".equals(t)) {
            text = readNumber(workbook, style, value);
        } else {
            // "str" (string result of a formula), "e" (error), "b" (1 or 0) and "d" are kept as stored
            text = value;
        }
        // C12 gives column 3; without a reference the column is 0.
        int columnIndex = ref != null ? XlsxUtils.getExcelIndexLetterToInteger(ref) : 0;
        return new Cell(columnIndex, text, style, formula);
    }

    /**
     * Builds the events of a new cell holding a value: the start element, its r, s and t
     * attributes, the value element and the end element, in writing order.
     *
     * @param eventFactory the event factory
     * @param sqlType the java.sql.Types type of the value, or null to choose by the value's class
     * @param cellStyle the style index of the cell, or null
     * @param refCell the reference of the cell, such as "C12"
     * @param cellValue the value; for a text type, the index of the text in the shared strings
     * @param is1904DateSystem true when the workbook uses the 1904 date system
     * @return the events of the cell
     */
    public static List<XMLEvent> createCell(XMLEventFactory eventFactory, Integer sqlType, Integer cellStyle, String refCell, Object cellValue,
                                            boolean is1904DateSystem) {
        // A null value gives a cell with only r and s attributes and no t or v.
        Value value = cellValue != null ? toValue(sqlType, cellValue, is1904DateSystem) : null;
        List<XMLEvent> events = openCell(eventFactory, cellStyle, refCell, value != null ? value.type() : null);
        if (value != null) {
            if ("inlineStr".equals(value.type())) {
                QName is = new QName("is");
                QName t = new QName("t");
                events.add(eventFactory.createStartElement(is, null, null));
                events.add(eventFactory.createStartElement(t, null, null));
                // leading or trailing spaces are dropped by Excel unless preserved
                if (!value.text().equals(value.text().trim())) {
                    // The attribute event must come right after the start of t and before its
                    // characters; trim also counts tabs and newlines as spaces.
                    events.add(eventFactory.createAttribute("xml", XMLConstants.XML_NS_URI, "space", "preserve"));
                }
                events.add(eventFactory.createCharacters(value.text()));
                events.add(eventFactory.createEndElement(t, null));
                events.add(eventFactory.createEndElement(is, null));
            } else {
                addElement(events, eventFactory, "v", value.text());
            }
        }
        events.add(eventFactory.createEndElement(CELL, null));
        return events;
    }

    /**
     * Builds the events of a new formula cell: the start element, its r and s attributes, the
     * formula element, the value element when a value is given, and the end element.
     *
     * @param eventFactory the event factory
     * @param cellStyle the style index of the cell, or null
     * @param refCell the reference of the cell, such as "C12"; its row number rebuilds the formula
     * @param cellValue the cached result of the formula, or null for none
     * @param blocs the parsed formula, see FunctionReferenceUpdater
     * @return the events of the cell
     */
    public static List<XMLEvent> createFormulaCell(XMLEventFactory eventFactory, Integer cellStyle, String refCell, Object cellValue,
                                                   List<FunctionReferenceUpdater.Bloc> blocs) {
        // C12 gives 12; a reference with no digits gives 0.
        int row = rowNumber(refCell);
        StringBuilder formula = new StringBuilder();
        if (blocs != null) {
            for (FunctionReferenceUpdater.Bloc bloc : blocs) {
                formula.append(bloc.toString(row));
            }
        }
        // A text result of a formula is typed "str", not "inlineStr"; a date result is written in
        // the 1900 system, the date system being unknown here.
        Value value = cellValue != null ? toValue(null, cellValue, false) : null;
        if (value != null && "inlineStr".equals(value.type())) {
            value = new Value("str", value.text());
        }
        List<XMLEvent> events = openCell(eventFactory, cellStyle, refCell, value != null ? value.type() : null);
        // f is written before v, the order the cell schema requires; with no blocs an empty f
        // element is still written.
        addElement(events, eventFactory, "f", formula.toString());
        if (value != null) {
            addElement(events, eventFactory, "v", value.text());
        }
        events.add(eventFactory.createEndElement(CELL, null));
        return events;
    }

    // ---------------------------------------------------------------- reading

    /** The shared string at the index, or the raw text when it is no index. */
    private static String readSharedString(WorkBook workbook, String index) {
        // With no workbook or no shared strings the index itself becomes the cell's text.
        SharedString sharedString = workbook != null ? workbook.getSharedString() : null;
        if (sharedString == null) {
            return index;
        }
        try {
            // Surrounding spaces are allowed, so " 3 " reads index 3; text that is no int comes
            // back unchanged.
            return sharedString.getValue(Integer.valueOf(index.trim()));
        } catch (NumberFormatException e) {
            return index;
        }
    }

    /** A number as plain decimal text, or as ISO text when its style has a date format. */
    private static String readNumber(WorkBook workbook, Integer style, String value) {
        try {
            if (style != null && workbook != null && workbook.getStyle() != null) {
                String format = workbook.getStyle().getCellFormat(style);
                int parts = format != null ? dateParts(format) : 0;
                // Parsed only under a date format; text that is no number throws and is returned
                // as stored. "Infinity" parses but is not finite, so it falls through to
                // BigDecimal, which rejects it.
                double serial = parts != 0 ? Double.parseDouble(value.trim()) : 0;
                if (parts != 0 && Double.isFinite(serial)) {
                    return serialToText(serial, workbook.is1904DateSystem(), parts);
                }
            }
            // "1.50" gives 1.5 and "1E+3" gives 1000; toPlainString keeps 100 from showing as 1E+2
            // after stripTrailingZeros.
            return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException | DateTimeException e) {
            // A date beyond the range of LocalDate throws DateTimeException and also lands here.
            return value;
        }
    }

    /**
     * The parts (DATE_PART, TIME_PART) shown by a number format code, 0 for a number format.
     * Quoted text, escaped characters and [...] brackets are skipped, except the elapsed time
     * brackets [h], [mm] and [ss]. An m is a minute when it follows an h or precedes an s, and a
     * month otherwise.
     */
    private static int dateParts(String format) {
        // one letter per run of y, m, d, h or s; 'n' stands for elapsed minutes [mm]
        StringBuilder tokens = new StringBuilder();
        int length = format.length();
        for (int i = 0; i < length; i++) {
            char c = format.charAt(i);
            if (c == '"') {
                int end = format.indexOf('"', i + 1);
                i = end < 0 ? length : end;
            } else if (c == '\\' || c == '_' || c == '*') {
                i++; // escaped, padding or fill character
            } else if (c == '[') {
                int end = format.indexOf(']', i + 1);
                String inside = format.substring(i + 1, end < 0 ? length : end).toLowerCase(Locale.ROOT);
                // [h], [hh] and [ss] count as time and [mm] as elapsed minutes; other brackets
                // such as [Red] add nothing.
                if (inside.matches("h+|s+")) {
                    tokens.append(inside.charAt(0));
                } else if (inside.matches("m+")) {
                    tokens.append('n');
                }
                i = end < 0 ? length : end;
            } else if (format.regionMatches(true, i, "AM/PM", 0, 5)) {
                // The loop's own i++ adds the fifth step, so the whole AM/PM is skipped and its M
                // is never taken for a month.
                i += 4;
            } else if (format.regionMatches(true, i, "A/P", 0, 3)) {
                i += 2;
            } else {
                char letter = Character.toLowerCase(c);
                if ("ymdhs".indexOf(letter) >= 0) {
                    tokens.append(letter);
                    // A run of one letter gives one token: yyyy, mmm or ss each add a single
                    // letter.
                    while (i + 1 < length && Character.toLowerCase(format.charAt(i + 1)) == letter) {
                        i++;
                    }
                }
            }
        }
        int parts = 0;
        for (int k = 0; k < tokens.length(); k++) {
            char token = tokens.charAt(k);
            if (token == 'm') {
                // "h:mm" and "mm:ss" give minutes and "mm-dd-yy" a month; "mmss.0" gives minutes
                // because m is followed by s.
                boolean minutes = (k > 0 && tokens.charAt(k - 1) == 'h') || (k + 1 < tokens.length() && tokens.charAt(k + 1) == 's');
                token = minutes ? 'n' : 'd';
            }
            // "m/d/yy h:mm" gives DATE_PART | TIME_PART = 3; "General", "0.00" and "@" give 0,
            // holding none of y, m, d, h or s.
            parts |= (token == 'y' || token == 'd') ? DATE_PART : TIME_PART;
        }
        return parts;
    }

    /** The ISO text of a serial: "2024-03-15", "2024-03-15 14:30:00" or "14:30:00". */
    private static String serialToText(double serial, boolean is1904DateSystem, int parts) {
        // floor keeps the time of day positive for a negative serial: -0.25 gives day -1 at
        // 18:00:00.
        long days = (long) Math.floor(serial);
        // the time of day, rounded to the nearest second
        long seconds = Math.round((serial - days) * SECONDS_PER_DAY);
        // 23:59:59.6 rounds to 86400 seconds, which ofSecondOfDay rejects, so it becomes midnight
        // of the next day.
        if (seconds == SECONDS_PER_DAY) {
            days++;
            seconds = 0;
        }
        String time = TIME_FORMAT.format(LocalTime.ofSecondOfDay(seconds));
        // A time format drops the date: 45366.6 with h:mm gives "14:24:00".
        if (parts == TIME_PART) {
            return time;
        }
        String date = DATE_FORMAT.format(serialToDate(days, is1904DateSystem));
        return (parts & TIME_PART) != 0 ? date + " " + time : date;
    }

    private static LocalDate serialToDate(long days, boolean is1904DateSystem) {
        if (is1904DateSystem) {
            return EPOCH_1904.plusDays(days);
        }
        // Serial 61 is 1900-03-01 and 45366 is 2024-03-15; serial 1 is 1900-01-01 from the early
        // epoch, and 60 reads as 1900-02-28, the same day as 59.
        if (days >= 61) {
            return EPOCH_1900.plusDays(days);
        }
        // 60 is the 1900-02-29 of the format, which did not exist
        return days == 60 ? LocalDate.of(1900, 2, 28) : EPOCH_1900_EARLY.plusDays(days);
    }

    // ---------------------------------------------------------------- writing

    /** The start element of a cell followed by its r, s and t attributes. */
    private static List<XMLEvent> openCell(XMLEventFactory eventFactory, Integer cellStyle, String refCell, String type) {
        List<XMLEvent> events = new ArrayList<>();
        events.add(eventFactory.createStartElement(CELL, null, null));
        // Attribute events follow the start element and come before any child; a null reference,
        // style or type leaves that attribute out.
        if (refCell != null) {
            events.add(eventFactory.createAttribute(new QName("r"), refCell));
        }
        if (cellStyle != null) {
            events.add(eventFactory.createAttribute(new QName("s"), String.valueOf(cellStyle)));
        }
        if (type != null) {
            events.add(eventFactory.createAttribute(new QName("t"), type));
        }
        return events;
    }

    /** Adds an element holding only text. */
    private static void addElement(List<XMLEvent> events, XMLEventFactory eventFactory, String name, String text) {
        QName qName = new QName(name);
        events.add(eventFactory.createStartElement(qName, null, null));
        events.add(eventFactory.createCharacters(text));
        events.add(eventFactory.createEndElement(qName, null));
    }

    /**
     * The type and text of a value to write. A value that does not fit its sql type is written as
     * an inline string, so its text is kept and the file stays valid.
     */
    private static Value toValue(Integer sqlType, Object value, boolean is1904DateSystem) {
        int type = sqlType != null ? sqlType : typeOf(value);
        switch (type) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR: {
                // the caller put the text in the shared strings: the value is its index
                String index = value.toString().trim();
                // Any all-digit text, "007" included, is taken as an index; anything else is
                // written as the text itself.
                return index.matches("\\d+") ? new Value("s", index) : inlineString(value);
            }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: {
                String number = numberText(value);
                // Text that is no number, such as "abc" under INTEGER, is written as an inline
                // string.
                return number != null ? new Value(null, number) : inlineString(value);
            }
            case Types.BOOLEAN:
            case Types.BIT: {
                String bool = booleanText(value);
                return bool != null ? new Value("b", bool) : inlineString(value);
            }
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: {
                // A number is taken as a serial as given: 45366.5 stays 45366.5 whatever the date
                // system.
                if (value instanceof Number) {
                    // already a serial
                    String number = numberText(value);
                    return number != null ? new Value(null, number) : inlineString(value);
                }
                Temporal temporal = toTemporal(value);
                return temporal != null ? new Value(null, serialText(temporal, type, is1904DateSystem)) : inlineString(value);
            }
            // Retried with a null sql type, which typeOf turns into NUMERIC, BOOLEAN, TIMESTAMP or
            // OTHER; OTHER lands here again with a null type and becomes an inline string, so the
            // recursion stops at the second call.
            default:
                // another sql type: chosen by the value's class
                return sqlType != null ? toValue(null, value, is1904DateSystem) : inlineString(value);
        }
    }

    /** The sql type of a value by its class, Types.OTHER for text. */
    private static int typeOf(Object value) {
        if (value instanceof Number) {
            return Types.NUMERIC;
        }
        if (value instanceof Boolean) {
            return Types.BOOLEAN;
        }
        if (value instanceof java.util.Date || value instanceof LocalDate || value instanceof LocalDateTime || value instanceof LocalTime) {
            // Every date or time class maps to TIMESTAMP, which keeps both parts, so a LocalTime
            // writes only a fraction and a LocalDate only whole days.
            return Types.TIMESTAMP;
        }
        return Types.OTHER;
    }

    private static Value inlineString(Object value) {
        return new Value("inlineStr", value.toString());
    }

    /** The plain text of a number, or null when the value is no number. */
    private static String numberText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            // NaN and infinities give null, so they are written as the inline text "NaN" or
            // "Infinity".
            return Double.isFinite(((Number) value).doubleValue()) ? String.valueOf(value) : null;
        }
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        try {
            // Text is parsed as a number: " 1e3 " gives 1000.
            return new BigDecimal(value.toString().trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "1" or "0" for a boolean, or null when the value is no boolean. */
    private static String booleanText(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0 ? "1" : "0";
        }
        String text = value.toString().trim();
        // Only true and false in any case, or 1 and 0; "yes" gives null and is written as text.
        if (text.equalsIgnoreCase("true") || text.equals("1")) {
            return "1";
        }
        if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return "0";
        }
        return null;
    }

    /** A date or time value as a LocalDate, LocalDateTime or LocalTime, or null. */
    private static Temporal toTemporal(Object value) {
        // Timestamp, java.sql.Date and Time extend java.util.Date, so they must be tested before
        // the check on java.util.Date.
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate();
        }
        if (value instanceof Time) {
            return ((Time) value).toLocalTime();
        }
        if (value instanceof java.util.Date) {
            // The instant is read in the JVM's default zone, so the same Date gives a different
            // serial under another zone.
            return LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault());
        }
        if (value instanceof LocalDate || value instanceof LocalDateTime || value instanceof LocalTime) {
            return (Temporal) value;
        }
        // ISO text: "2024-03-15 14:30:00" (or with a T), "2024-03-15" or "14:30:00"
        String text = value.toString().trim();
        try {
            // The space becomes a T so "2024-03-15 14:30:00" parses; a date alone fails here and
            // is tried next.
            return LocalDateTime.parse(text.replace(' ', 'T'));
        } catch (DateTimeParseException e) {
            // not a date and time
        }
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            // not a date
        }
        try {
            return LocalTime.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * The serial of a date or time value: whole days for a date, a fraction for a time of day. A
     * DATE keeps only the date of a value and a TIME only its time of day.
     */
    private static String serialText(Temporal temporal, int sqlType, boolean is1904DateSystem) {
        LocalDate date = null;
        LocalTime time = null;
        if (temporal instanceof LocalDateTime) {
            date = ((LocalDateTime) temporal).toLocalDate();
            time = ((LocalDateTime) temporal).toLocalTime();
        } else if (temporal instanceof LocalDate) {
            date = (LocalDate) temporal;
        } else {
            time = (LocalTime) temporal;
        }
        // DATE drops the time only when there is a date, so a LocalTime under DATE keeps its
        // fraction; TIME drops the date: 2024-03-15T12:00 gives 0.5.
        if (sqlType == Types.DATE && date != null) {
            time = null;
        } else if (sqlType == Types.TIME) {
            date = null;
        }
        long days = date != null ? dateToSerial(date, is1904DateSystem) : 0;
        // Midnight gives whole days: 2024-03-15T00:00 gives "45366".
        if (time == null || time.toNanoOfDay() == 0) {
            return Long.toString(days);
        }
        // 14:30 adds 14.5 / 24 = 0.6041666…, about 45366.6041667 for 2024-03-15; toPlainString
        // keeps a lone second, about 1.16E-5, from showing an exponent.
        return BigDecimal.valueOf(days + time.toNanoOfDay() / NANOS_PER_DAY).toPlainString();
    }

    private static long dateToSerial(LocalDate date, boolean is1904DateSystem) {
        if (is1904DateSystem) {
            return ChronoUnit.DAYS.between(EPOCH_1904, date);
        }
        // 1900-01-01 is 2 days after 1899-12-30 and gives serial 1; 1900-02-28 gives 59 and
        // 1900-03-01 gives 61, so 60 is never written.
        long days = ChronoUnit.DAYS.between(EPOCH_1900, date);
        // before 1900-03-01 (serial 61) the serials count from 1899-12-31
        return days < 61 ? days - 1 : days;
    }

    /** The row number of a reference such as "C12", 0 when it has none. */
    private static int rowNumber(String refCell) {
        try {
            // Every non-digit is dropped: $C$12 gives 12; no digits, or a row beyond int, gives 0.
            return refCell != null ? Integer.parseInt(refCell.replaceAll("[^0-9]", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
