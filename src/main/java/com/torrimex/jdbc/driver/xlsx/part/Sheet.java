/*
 * Represents one worksheet entry of an xlsx package, loading its rows on demand and rewriting its
 * xml when rows are inserted, cleared or removed. parseSheet streams the entry with StAX and
 * passes the cols, dimension and sheetData sections to private helpers. Those helpers fill the
 * column style map, the row count, the row span and dyDescent values and the TreeMap of loaded Row
 * objects. insertRows, deleteRows and deleteAllRows each copy the entry event by event from the
 * package's file helper into a temporary entry, buffering row and cell events so they can be
 * shifted, replaced or dropped, and then save that entry. Inserted rows take their styles, span
 * and dyDescent values and formulas from state filled by an earlier parseSheet call, so parsing
 * must come first for that copying to happen.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.Constant;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.cell.Cell;
import com.torrimex.jdbc.driver.xlsx.cell.CellFactory;
import com.torrimex.jdbc.jdbc.drive.xlsx.parser.FunctionReferenceUpdater;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A worksheet of an xlsx package: reads its rows and inserts or deletes rows in its xml part.
 */
public class Sheet {

    /**
     * Sheet name passed at construction and returned unchanged by getName.
     */
    private String name;

    /**
     * Entry path within the package. Every read opens it through the file helper, and every
     * rewrite writes a temporary entry under the same path.
     */
    private String pathInsideZip;

    /**
     * Loaded rows keyed by the r attribute of their row element. As a TreeMap it iterates in
     * ascending row order, which getFirstRowWithData relies on. With loadRow false only the first
     * two accepted rows are kept here.
     */
    private TreeMap<Integer, Row> rows = new TreeMap<>();

    private WorkBook workbook;

    /**
     * Value of the spans attribute of the last row read while parseRowStyle was set. It is copied
     * verbatim onto every row created by insertRow and createRowStartElement, and is left out
     * there while it is still null.
     */
    private String rowSpan;

    /**
     * Value of the x14ac-prefixed dyDescent attribute, captured and reused on new rows in the same
     * way as rowSpan.
     */
    private String x14ac_dyDescentValue;

    /**
     * Maps a 1-based column index to the style index given by the cols section. insertRow uses it
     * as the cell style when no template row is loaded. Columns with no styled col element have no
     * entry.
     */
    private HashMap<Integer, Integer> colsStyle;

    /**
     * Index of the last row accepted during parsing, whether or not it was stored in rows. It
     * stays null until a row at or after startRow is read.
     */
    private Integer lastRowIdx;

    /**
     * Relationship id given at construction, returned as is by getRelationId.
     */
    private String relationId;

    /**
     * Name of one of the two synthetic property fields registered in the static block.
     */
    public static final String ROW_NUMBER = "row_number";

    /**
     * Second synthetic property field name. Its column index is assigned together with that of
     * ROW_NUMBER.
     */
    public static final String ROW_COUNT = "row_count";

    /**
     * Names of the property fields. As a HashSet its iteration order is not the insertion order,
     * and that order decides which name gets the lower column index in setPropertyFieldsIndices.
     */
    public static final Set<String> PROPERTY_FIELDS_NAMES = new HashSet<>();

    /**
     * Static map from property field name to column index, shared by every Sheet instance. Each
     * value is -1 until a sheet stores its first row, and each later sheet that stores a first row
     * overwrites the values with its own.
     */
    public static final Map<String, Integer> PROPERTY_FIELDS = new HashMap<>();

    /**
     * Count of property fields, fixed at two by the static block and passed to every Row built
     * while parsing.
     */
    private static final int PROPERTY_FIELDS_NUMBER;

    /** Highest column index allowed in a worksheet of the xlsx format (column XFD). */
    private static final int MAX_COLUMN_INDEX = 16384;

    /**
     * Guards setPropertyFieldsIndices so each instance assigns the indices once, from the first
     * row it stores.
     */
    private boolean propertyFieldsIndicesSet;

    /**
     * Number of rows. It is 1 + last - first from the dimension ref when that parses, otherwise
     * the highest r value seen in sheetData.
     */
    private int rowCount;

    /**
     * Set once a dimension element has been read; after that, processSheetData no longer raises
     * rowCount from row indices. The flag is never reset, so it also holds for later parseSheet
     * calls.
     */
    private boolean dimensionMarkupRead;

    static {
        // Builds the name set first, then gives every name the -1 placeholder and fixes the count.
        // The loop reads the set, so it must come after both adds.
        PROPERTY_FIELDS_NAMES.add(ROW_NUMBER);
        PROPERTY_FIELDS_NAMES.add(ROW_COUNT);
        for (String propertyField : PROPERTY_FIELDS_NAMES) {
            PROPERTY_FIELDS.put(propertyField, -1);
        }
        PROPERTY_FIELDS_NUMBER = PROPERTY_FIELDS_NAMES.size();
    }

    /**
     * Creates a sheet located at the given path inside the package.
     */
    public Sheet(final WorkBook workbook, final String id, final String name, final String relationId, final String pathInsideZip) throws XMLStreamException {
        // Only stores its arguments. Nothing is read from the package until parseSheet runs, so
        // rows, colsStyle and rowCount start empty or zero.
        this.pathInsideZip = pathInsideZip;
        this.workbook = workbook;
        this.name = name;
        this.relationId = relationId;
        this.colsStyle = new HashMap<>();
    }

    public String getRelationId() {
        return relationId;
    }

    /**
     * Consumes events from the cols start element up to its end element, so parseSheet resumes
     * after the section. Each col element with a style attribute assigns that style to every
     * column from min to max, clamped to the range 1 through MAX_COLUMN_INDEX. A col element
     * without style adds nothing, and a later col element overwrites an earlier one for the same
     * column.
     */
    private void processCols(final XMLStreamReader reader) throws XMLStreamException {
        int type;
        boolean colsParsing = true;
        try {
            while (reader.hasNext() && colsParsing) {
                type = reader.next();
                switch (type) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (reader.getLocalName().equals("col")) {
                            int count = reader.getAttributeCount();
                            Integer style = null;
                            Integer min = null;
                            Integer max = null;
                            for (int i = 0; i < count; i++) {
                                String name = reader.getAttributeLocalName(i);
                                String value = reader.getAttributeValue(i);
                                if (name.equals("style")) {
                                    style = Integer.parseInt(value);
                                } else if (name.equals("min")) {
                                    min = Integer.parseInt(value);
                                } else if (name.equals("max")) {
                                    max = Integer.parseInt(value);
                                }
                            }
                            // Example: min 2, max 4 and style 7 put 7 under columns 2, 3 and 4; a
                            // max of 20000 would stop at 16384.
                            if (style != null) {
                                final int firstCol = Math.max(min, 1);
                                final int lastCol = Math.min(max, MAX_COLUMN_INDEX);
                                for (int i = firstCol; i <= lastCol; i++) {
                                    colsStyle.put(i, style);
                                }
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // Matching on the end tag name stops the loop exactly at the close of the
                        // section, leaving the reader there for parseSheet.
                        if (reader.getLocalName().equals(Constant.SHEET_COLS)) {
                            colsParsing = false;
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Walks the sheetData section row by row, handing the reader, the row index and the column
     * bounds to a new Row for each row at or after startRow. The flags select the stop point: the
     * first empty row when stopAtFirstEmptyRow is set without parseRowStyle; the first non-empty
     * row when only column names are wanted; or the row after that header when parseRowStyle is
     * also set. Without loadRow only the first two rows are stored, though lastRowIdx keeps
     * advancing.
     */
    private void processSheetData(final XMLStreamReader reader, final boolean parseOnlyColumnName, final boolean parseRowStyle, final boolean stopAtFirstEmptyRow, final int startRow,
                                  final Integer startColumn, final Integer endColumn, final boolean loadRow) throws XMLStreamException {
        int type;
        try {
            boolean sheetDataParsing = true;
            boolean headerParsed = false;
            Integer rowIndex = null;
            while (reader.hasNext() && sheetDataParsing) {
                type = reader.next();
                switch (type) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (reader.getLocalName().equals("row")) {
                            final int count = reader.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                final String name = reader.getAttributeLocalName(i);
                                final String value = reader.getAttributeValue(i);
                                final String attributePrefix = reader.getAttributePrefix(i);
                                if (name.equals("r")) {
                                    rowIndex = Integer.parseInt(value);
                                } else if (parseRowStyle && name.equals("spans")) {
                                    rowSpan = value;
                                } else if (parseRowStyle && name.equals("dyDescent") && attributePrefix.equals("x14ac")) {
                                    x14ac_dyDescentValue = value;
                                }
                            }
                            // In header-and-style mode the attributes of the row following the
                            // header were just captured above, so the loop ends here without
                            // building a Row for it. rowCount is still updated for that row below.
                            if (headerParsed && parseRowStyle) {
                                sheetDataParsing = false;
                            } else {
                                // Handle the start-row option
                                if (rowIndex >= startRow) {
                                    final Row row = new Row(workbook, reader, rowIndex, startColumn, endColumn, true, PROPERTY_FIELDS_NUMBER);
                                    // An empty row ends the pass only when parseRowStyle is off.
                                    // Such a row is then neither stored nor recorded in
                                    // lastRowIdx.
                                    if (row.isAnEmptyRow() && stopAtFirstEmptyRow && !parseRowStyle) {
                                        sheetDataParsing = false;
                                    } else {
                                        // If we must process the row content or if this is one of the first rows to process => save it
                                        if (loadRow || rows.size() < 2) {
                                            // A repeated r value replaces the Row stored earlier
                                            // under the same index.
                                            rows.put(rowIndex, row);
                                            // Property field indices come from the first stored
                                            // row, so they follow its highest column.
                                            if (!propertyFieldsIndicesSet) {
                                                setPropertyFieldsIndices();
                                            }
                                        }
                                        lastRowIdx = rowIndex;
                                    }
                                    // Header detection: the first non-empty row ends the pass
                                    // directly. With parseRowStyle it only flags the header, so
                                    // that the next row start tag supplies spans and dyDescent.
                                    if (parseOnlyColumnName && !row.isAnEmptyRow()) {
                                        if (parseRowStyle) {
                                            headerParsed = true;
                                        } else {
                                            sheetDataParsing = false;
                                        }
                                    }
                                }
                            }
                            // Without an earlier dimension element, rowCount becomes the highest
                            // row index seen, including rows below startRow that were never built.
                            // Rows 1, 2 and 5 give 5, not 3.
                            if (!dimensionMarkupRead && rowIndex > rowCount) {
                                rowCount = rowIndex;
                            }
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // Reaching the end of sheetData ends the pass even when no stop condition
                        // fired.
                        if (reader.getLocalName().equals(Constant.SHEET_DATA)) {
                            sheetDataParsing = false;
                        }
                        break;
                }
            }
        }
        catch (XMLStreamException e) {
            throw e; //Rethrow XMLStreamException
        }
    }

    /**
     * Runs right after a put into rows, so getFirstRow has a row to return and the indices follow
     * the lowest stored row.
     */
    private void setPropertyFieldsIndices() {
        // The property fields get the indices following the first row's highest column index.
        // Example: 5 gives 6 and 7, in the set's iteration order. The map is static, so the values are shared
        // by every sheet.
        int index = getFirstRow().getLastColumnIndex();
        for (String propertyField : PROPERTY_FIELDS_NAMES) {
            PROPERTY_FIELDS.put(propertyField, ++index);
        }
        propertyFieldsIndicesSet = true;
    }

    /**
     * Get the name of the workSheet
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Parse the workSheet: columns styles, dimension and rows.
     */
    public void parseSheet(final boolean parseOnlyColumnName, final boolean parseRowStyle, final boolean stopAtFirstEmptyRow, final int startRow, final Integer startColumn,
                           final Integer endColumn, final boolean loadRow) throws XlsException {
        // Opens the entry, scans the top-level elements and dispatches the cols, dimension and
        // sheetData sections to their helpers, each of which advances the same reader past its
        // section. State accumulates across calls: rows, colsStyle and rowCount are added to or
        // overwritten, not reset, and clear empties only the loaded rows.
        XMLStreamReader reader = null;
        int type;
        InputStream sheetStream = null;
        try {
            sheetStream = workbook.getPackage().getFileHelper().getInputStreamFromZipStream(pathInsideZip);
            // A missing entry leaves the sheet untouched and raises nothing.
            if (sheetStream != null) {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // The reader does not resolve external entities declared in the part.
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                reader = inputFactory.createXMLStreamReader(sheetStream);

                while (reader.hasNext()) {
                    type = reader.next();
                    switch (type) {
                        case XMLStreamConstants.START_ELEMENT:
                            String localName = reader.getLocalName();

                            // Other elements are passed over; only these three sections feed the
                            // sheet state.
                            if (localName.equals(Constant.SHEET_COLS)) {
                                processCols(reader);
                            } else if (localName.equals(Constant.SHEET_DIMENSION)) {
                                processDimension(reader);
                            } else if (localName.equals(Constant.SHEET_DATA)) {
                                processSheetData(reader, parseOnlyColumnName, parseRowStyle, stopAtFirstEmptyRow, startRow, startColumn, endColumn, loadRow);
                            }
                            break;
                    }

                }
            }
        }
        catch (Throwable e) {
            // Any failure, including runtime errors from the helpers, reaches the caller as an
            // XlsException. The finally block still closes both the reader and the stream.
            throw new XlsException(e);
        } finally {
            if (reader != null) {
                try {
                    // Closing a StAX stream reader does not close its input, so the stream is
                    // closed separately below.
                    reader.close();
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (sheetStream != null) {
                    sheetStream.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Read the row count from the <dimension> markup
     *
     * @param reader
     *            the xml stream
     */
    private void processDimension(final XMLStreamReader reader) {
        // Reads only the ref attribute. If both row helpers return a value, rowCount spans the
        // range inclusively: first 2 and last 10 give 9. The read flag is set even when ref is
        // missing or either helper returns null, and then sheetData will not supply a count
        // either.
        final int count = reader.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = reader.getAttributeLocalName(i);
            if (Constant.REF.equals(attributeName)) {
                String value = reader.getAttributeValue(i);
                Integer firstLine = XlsxUtils.getRowStartFromTableDelimiter(value);
                Integer lastLine = XlsxUtils.getRowEndFromTableDelimiter(value);
                if ((null != firstLine) && (null != lastLine)) {
                    rowCount = 1 + lastLine - firstLine;
                }
                break;
            }
        }
        dimensionMarkupRead = true;
    }

    /**
     * Get the row count of this sheet
     *
     * @return rowCount
     */
    public int getRowCount() {
        // Meaningful only after parseSheet; a sheet never parsed reports 0.
        return rowCount;
    }

    /**
     * Get a loaded row of this sheet.
     *
     * @param rowIndex
     *            the index
     * @return the row, or null if it is not loaded
     */
    public Row getRow(final int rowIndex) {
        // Returns null for rows not stored, including rows past the first two when parsing ran
        // without loadRow.
        return rows.get(rowIndex);
    }

    /**
     * Clear all the rows.
     */

    public void clear() {
        // Lets each Row release its own content before the map is emptied. rowCount, colsStyle,
        // lastRowIdx and the captured span values are left as they are.
        for (Row row : rows.values()) {
            row.clear();
        }
        rows.clear();
    }

    /**
     * Returns the row with the lowest index, the same one as the TreeMap's first entry, or null
     * when nothing is loaded.
     */
    public Row getFirstRow() {
        if (rows.keySet().isEmpty()) {
            return null;
        }
        List<Integer> rowIdxs = new ArrayList<>(rows.keySet());
        Collections.sort(rowIdxs);
        return rows.get(rowIdxs.get(0));
    }

    /**
     * Returns the row with the highest loaded index, or null when nothing is loaded. A row present
     * in the part but not stored is not considered.
     */
    public Row getLastRow() {
        if (rows.keySet().isEmpty()) {
            return null;
        }
        List<Integer> rowIdxs = new ArrayList<>(rows.keySet());
        Collections.sort(rowIdxs);
        return rows.get(rowIdxs.get(rowIdxs.size() - 1));
    }

    /**
     * Counts stored rows only, which can be fewer than getRowCount when loading stopped early or
     * loadRow was off.
     */
    public int getNbRows() {
        return rows.size();
    }

    /**
     * Null when the row is not loaded; otherwise whatever the row returns for that column.
     */
    public Cell getCell(final int rowIndex, final Integer columnIndex) {
        Cell cell = null;
        final Row row = getRow(rowIndex);
        if (row != null) {
            cell = row.getCell(columnIndex);
        }
        return cell;
    }

    public void parseSheet(final boolean parseOnlyColumnName, final boolean parseRowStyle, final boolean loadRow) throws XlsException {
        // Reads from row 1 and column 1 without stopping at empty rows, and passes -1 through as
        // the end column.
        parseSheet(parseOnlyColumnName, parseRowStyle, false, 1, 1, -1, loadRow);

    }

    /**
     * Insert new rows in the sheet from a list of row values
     *
     * @param cellValues
     *            data to insert. Map is <key> = value index with first cell value index starting to 1
     * @param sqlTypes
     *            the cells value type. Map is <key> = value index with first cell value index starting to 1
     * @param startColumn
     *            The first column to begin to insert values
     * @param endColumn
     *            The last column to insert values
     * @param rowEnd
     *            the last row of the target range
     * @return the number of data rows exceeding the range from rowStart to rowEnd
     * @throws Exception
     */
    public int insertRows(final XMLInputFactory inFactory, final XMLOutputFactory outFactory, final LinkedList<HashMap<Integer, Object>> cellValues,
                          final LinkedList<HashMap<Integer, Integer>> sqlTypes, final Integer rowStart, final Integer startColumn, final Integer endColumn, final Integer rowEnd)
            throws Exception {
        // Check if number of values to insert is not greater than the number of defined column
        if (cellValues.getLast().size() > (endColumn + 1 - startColumn)) {
            // Only the last queued row is checked against the column count. startColumn 2 and
            // endColumn 4 allow 3 values, so a map of 4 entries fails here before any stream is
            // opened. An empty list makes getLast throw instead.
            throw new RuntimeException(Messages.getString("Sheet.0"));
        }
        // rowOffset is the number of rows to insert, fixed before the queues are used. The value
        // and type queues are then drained with poll as rows are inserted, so the caller's lists
        // shrink during the call.
        final int rowOffset = cellValues.size();
        int firstRowInsertedIdx = 0;
        int updatedRowRef = 0;
        XMLEventWriter writer = null;
        XlsFileHelper.TemporaryOutputStream outStream = null;
        InputStream inStream = null;
        // Counts inserted rows that landed on a row whose target columns held no v or is element.
        // Later rows are shifted down by rowOffset minus this count.
        int emptyRowOffset = 0;
        // Rows of the original part between rowStart and rowEnd with a value in the target
        // columns; feeds the return value.
        int nbDataRows = 0;
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        XMLEventReader reader = null;
        // Set only after the whole part was streamed and flushed. The finally block saves the
        // temporary entry only when it is set.
        boolean doSave = false;
        try {
            // save the cells ref that needs to be updated from calcChain.xml
            Map<String, String> refCellToUpdate = new HashMap<>();

            // Read the inputFactory
            inStream = workbook.getPackage().getFileHelper().getInputStreamFromZipStream(pathInsideZip);
            reader = inFactory.createXMLEventReader(inStream);

            // Write the ouputFactory
            outStream = workbook.getPackage().getFileHelper().getEntryTemporaryOutputStream(pathInsideZip);
            // Output goes to a temporary entry for the same path, which replaces the sheet only
            // when saved.
            writer = outFactory.createXMLEventWriter(outStream);

            // Writer boolean
            boolean insertStartSheetData = false;
            boolean insertEndSheetData = false;
            // rowProcessing is true only from the sheetData start tag to the first row end. While
            // it is true nothing is written, which keeps the sheetData start tag in eventStack
            // until the first flush.
            boolean rowProcessing = false;
            boolean rowParsing = false;
            boolean cellParsing = false;
            // currentRowParsing and lastRowParsed hold the r values of the current and the
            // previous row element. The range between them decides which buffered rows are flushed
            // after each row.
            int currentRowParsing = 0;
            int currentCellParsing = 0;
            int lastRowParsed = 0;
            boolean writeRows = false;
            // parsedRowIsEmpty turns false only when an in-range cell has a child element and the
            // row is not being moved. cellRangeEmpty, below, turns false only on an in-range v or
            // is element.
            boolean parsedRowIsEmpty = true;
            // updateRow marks a row being moved down to updatedRowRef; updateCell marks an
            // in-range cell of that row being moved with it.
            boolean updateRow = false;
            boolean updateCell = false;
            // Becomes true once the value queue is empty. After that no further insertion is
            // attempted.
            boolean rowsHasBeenInserted = false;
            boolean cellRangeEmpty = false;

            // Stack to write into the ouput file
            final Stack<XMLEvent> eventStack = new Stack<>();

            // Hash to hold all the row events
            final HashMap<Integer, Stack<XMLEvent>> rowsEvents = new HashMap<>();

            // Hash of Hash to hold all the cell events associated to the row indice
            final HashMap<Integer, HashMap<Integer, Stack<XMLEvent>>> cellsEvents = new HashMap<>();

            // Events are routed into three buffers. eventStack takes the sheetData tags and events
            // outside rows; rowsEvents takes each row's start and end events, keyed by the row
            // index they will be written under; cellsEvents takes each cell's events, keyed by row
            // and column. The write step at the bottom of each iteration flushes them in row
            // order.
            while (reader.hasNext()) {
                boolean isDimensionEvent = false;
                XMLEvent event = reader.nextEvent();
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:

                        // Update formula reference
                        if (event.asStartElement().getName().getLocalPart().equals("f")) {
                            // A formula in a cell that moves with its row is recorded as an old
                            // reference to new reference pair for the calc chain. For example, row
                            // 5 moving to row 7 maps the reference of row 5, column 3 to that of
                            // row 7, column 3.
                            if (updateRow && currentCellParsing >= startColumn && currentCellParsing <= endColumn) {
                                refCellToUpdate.put(XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(currentRowParsing, currentCellParsing),
                                                XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(updatedRowRef, currentCellParsing));
                            }
                        }

                        if (event.asStartElement().getName().getLocalPart().equals("v") || event.asStartElement().getName().getLocalPart().equals("is")) {
                            // Any v or is element inside the target columns marks the row's range
                            // as holding data; the row start tag resets this.
                            if (currentCellParsing >= startColumn && currentCellParsing <= endColumn) {
                                cellRangeEmpty = false;
                            }
                        }

                        // The <dimension> markup is not written back
                        if (event.asStartElement().getName().getLocalPart().equals(Constant.SHEET_DIMENSION)) {
                            isDimensionEvent = true;
                        }

                        // When reaching <sheetData> markup set rowProcessing to true
                        if (event.asStartElement().getName().getLocalPart().equals(Constant.SHEET_DATA)) {
                            // The sheetData start tag is held back in eventStack rather than
                            // written. It goes out at the first flush, ahead of the first row.
                            rowProcessing = true;
                            eventStack.push(event);
                            insertStartSheetData = true;
                        }

                        // When reaching <row> markup get the current parsed rowIndex
                        else if (event.asStartElement().getName().getLocalPart().equals("row")) {
                            rowParsing = true;
                            parsedRowIsEmpty = true;
                            cellRangeEmpty = true;
                            final Iterator<Attribute> rowAttributes = event.asStartElement().getAttributes();
                            while (rowAttributes.hasNext()) {
                                Attribute attribute = rowAttributes.next();
                                QName name = attribute.getName();
                                String value = attribute.getValue();
                                if (name.getLocalPart().equals("r")) {
                                    // The previous row index is saved before the new one is read,
                                    // so the gap check at the row end can see missing indices.
                                    lastRowParsed = currentRowParsing;
                                    currentRowParsing = Integer.valueOf(value);
                                    break;
                                }
                            }

                            final Stack<XMLEvent> rowEvents = new Stack<>();
                            // If the write method already insert one or more rows, update the line number accordingly
                            if (firstRowInsertedIdx != 0 && rowOffset > 1 && rowOffset > emptyRowOffset) {
                                updatedRowRef = currentRowParsing + rowOffset - emptyRowOffset;
                                updateRow = true;
                                // The rebuilt start tag is a bare element followed by separate
                                // attribute events, which is why a moved row's stack then holds
                                // more than two entries.
                                rowEvents.addAll(updateRowReference(event, eventFactory, updatedRowRef));
                                rowsEvents.put(updatedRowRef, rowEvents);
                            } else {
                                // An unmoved row keeps its original start event, so its stack
                                // holds just the start event and, later, the end event.
                                rowEvents.add(event);
                                rowsEvents.put(currentRowParsing, rowEvents);
                            }
                        }
                        // If currently parsing a cell, get the column number
                        else if (event.asStartElement().getName().getLocalPart().equals("c")) {
                            cellParsing = true;
                            final Iterator<Attribute> cellAttributes = event.asStartElement().getAttributes();
                            while (cellAttributes.hasNext()) {
                                Attribute attribute = cellAttributes.next();
                                QName name = attribute.getName();
                                String value = attribute.getValue();
                                if (name.getLocalPart().equals("r")) {
                                    // The column is taken from the cell reference with its first
                                    // run of digits removed, so a reference such as C5 is reduced
                                    // to C before conversion.
                                    currentCellParsing = XlsxUtils.getExcelIndexLetterToInteger(value.replaceFirst("\\d+", ""));
                                    break;
                                }
                            }
                            // Write enabled check that the current parsed cell hasn't been marked to be updated
                            if (updateRow) {
                                // In a moved row, only cells in the target columns move with it.
                                // Their events are rebuilt with the new row number and stored
                                // under updatedRowRef.
                                if (currentCellParsing >= startColumn && currentCellParsing <= endColumn) {
                                    updateCell = true;
                                    final Stack<XMLEvent> cellEventStack = updateCellReference(event, eventFactory, updatedRowRef);
                                    final HashMap<Integer, Stack<XMLEvent>> cellEvents = cellsEvents.get(updatedRowRef) == null ? new HashMap<Integer, Stack<XMLEvent>>() : cellsEvents
                                                    .get(updatedRowRef);
                                    cellEvents.put(currentCellParsing, cellEventStack);
                                    cellsEvents.put(updatedRowRef, cellEvents);
                                } else {
                                    // Cells outside the target columns stay under the original row
                                    // index. If that index has no row events yet, a synthetic row
                                    // start and end pair is created so writeRowEvents can wrap
                                    // them.
                                    final HashMap<Integer, Stack<XMLEvent>> cellEvents = cellsEvents.get(currentRowParsing) == null ? new HashMap<Integer, Stack<XMLEvent>>() : cellsEvents
                                                    .get(currentRowParsing);
                                    final Stack<XMLEvent> cellEventStack = new Stack<>();
                                    cellEventStack.push(event);
                                    cellEvents.put(currentCellParsing, cellEventStack);
                                    cellsEvents.put(currentRowParsing, cellEvents);
                                    if (!rowsEvents.containsKey(currentRowParsing)) {
                                        Stack<XMLEvent> rowEvent = new Stack<>();
                                        rowEvent.push(createRowStartElement(eventFactory, currentRowParsing));
                                        rowEvent.push(eventFactory.createEndElement(new QName("row"), null));
                                        rowsEvents.put(currentRowParsing, rowEvent);
                                    }
                                }
                            } else {
                                // Outside a moved row, every cell is buffered under its own row
                                // and column.
                                final HashMap<Integer, Stack<XMLEvent>> cellEvents = cellsEvents.get(currentRowParsing) == null ? new HashMap<Integer, Stack<XMLEvent>>() : cellsEvents
                                                .get(currentRowParsing);
                                final Stack<XMLEvent> cellEventStack = new Stack<>();
                                cellEventStack.push(event);
                                cellEvents.put(currentCellParsing, cellEventStack);
                                cellsEvents.put(currentRowParsing, cellEvents);
                            }

                        } else if (rowParsing && cellParsing) {
                            // Child events of a cell follow the same row and column key as its
                            // start tag. An in-range child in an unmoved row also marks the row as
                            // holding data for parsedRowIsEmpty.
                            if (currentCellParsing >= startColumn && currentCellParsing <= endColumn) {
                                if (updateRow && updateCell) {
                                    cellsEvents.get(updatedRowRef).get(currentCellParsing).push(event);
                                } else {
                                    cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                                    parsedRowIsEmpty = false;
                                }
                            } else {
                                cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                            }
                        }

                        break;

                    case XMLStreamConstants.END_ELEMENT:
                        if (event.asEndElement().getName().getLocalPart().equals(Constant.SHEET_DIMENSION)) {
                            isDimensionEvent = true;
                        }
                        if (event.asEndElement().getName().getLocalPart().equals("row")) {
                            // rowProcessing stays false from the first row end onward. From then
                            // on, events between rows are written as soon as they are read, and
                            // each row end triggers a flush of buffered rows.
                            rowParsing = false;
                            rowProcessing = false;
                            writeRows = true;
                            // Count the rows of the target range holding data
                            if (!cellRangeEmpty && (currentRowParsing >= rowStart && currentRowParsing <= rowEnd)) {
                                ++nbDataRows;
                            }

                            // The end tag follows the start tag into the same stack, under the
                            // moved index if the row was moved.
                            if (updateRow) {
                                rowsEvents.get(updatedRowRef).push(event);
                                updateRow = false;
                            } else {
                                rowsEvents.get(currentRowParsing).push(event);
                            }

                            // Check if there is a gap of missing rows before the current row to fill with the new rows
                            if (currentRowParsing > rowStart && (currentRowParsing > lastRowParsed + 1)) {
                                int nbRowToInsert;
                                Stack<XMLEvent> rowToUpdate = null;
                                HashMap<Integer, Stack<XMLEvent>> cellsToUpdate = new HashMap<>();
                                // When the current row has buffered cells, copies of its events
                                // and of its in-range cells are prepared with references set to
                                // lastRowParsed + 1 + rowOffset. They are used below only if the
                                // new rows reach the current index.
                                if (!rowsHasBeenInserted && rowsEvents.containsKey(currentRowParsing) && cellsEvents.containsKey(currentRowParsing)) {
                                    // Update the rows ref
                                    rowToUpdate = new Stack<XMLEvent>();
                                    rowToUpdate.addAll(rowsEvents.get(currentRowParsing));
                                    // Check if we need to update rowRef so no conflict between existing line in xlsx file and the line which would be added
                                    // If the final row idx is > current row Idx
                                    // Then update the cell reference
                                    int newRowIdx = lastRowParsed + 1 + rowOffset;
                                    for (int i = startColumn; i <= endColumn; i++) {
                                        if (cellsEvents.get(currentRowParsing).containsKey(i)) {
                                            Stack<XMLEvent> cellEventsStack = new Stack<XMLEvent>();
                                            for (final XMLEvent cellEvent : cellsEvents.get(currentRowParsing).get(i)) {
                                                if (cellEvent.isStartElement()) {
                                                    cellEventsStack.addAll(updateCellReference(cellEvent, eventFactory, newRowIdx));
                                                } else {
                                                    cellEventsStack.add(cellEvent);
                                                }
                                                cellsToUpdate.put(i, cellEventsStack);
                                            }
                                        }
                                    }
                                }

                                if (!rowsHasBeenInserted) {
                                    if (currentRowParsing > lastRowParsed + 1) {
                                        // Rows are inserted from lastRowParsed + 1, and their
                                        // count is capped by the queued values. With previous row
                                        // 3, current row 7 and two queued values, rows 4 and 5 are
                                        // inserted.
                                        nbRowToInsert = currentRowParsing - lastRowParsed;
                                        if (nbRowToInsert > cellValues.size()) {
                                            nbRowToInsert = cellValues.size();
                                        }
                                        insertRows(eventFactory, rowsEvents, cellsEvents, rowStart, lastRowParsed + 1, startColumn, endColumn, cellValues, sqlTypes, refCellToUpdate,
                                                        nbRowToInsert);

                                    } else {
                                        insertRow(eventFactory, rowsEvents, cellsEvents, rowStart, lastRowParsed + 1, startColumn, endColumn, cellValues.poll(), sqlTypes.poll(),
                                                        refCellToUpdate);
                                        if (cellRangeEmpty) {
                                            ++emptyRowOffset;
                                        }
                                    }
                                    firstRowInsertedIdx = firstRowInsertedIdx == 0 ? lastRowParsed + 1 : firstRowInsertedIdx;
                                    // The copied current row is registered under lastRowParsed + 1
                                    // + rowOffset only when that index lies past the current one.
                                    // Previous row 3, current row 7 and four values give 8, so the
                                    // row is kept as row 8 and its in-range cells go with it.
                                    if (rowToUpdate != null && (lastRowParsed + 1 + rowOffset) > currentRowParsing) {
                                        int newRowIdx = lastRowParsed + 1 + rowOffset;
                                        // The new start tag and its attribute events are inserted
                                        // right after the old start event, which is then removed,
                                        // so the end event stays last.
                                        rowToUpdate.addAll(1, updateRowReference(rowToUpdate.get(0), eventFactory, newRowIdx));
                                        rowToUpdate.remove(0);
                                        rowsEvents.put(newRowIdx, rowToUpdate);
                                        cellsEvents.put(newRowIdx, cellsToUpdate);
                                    }
                                    // Insertion stops for good once the value queue is drained.
                                    rowsHasBeenInserted = cellValues.isEmpty();
                                }
                            }
                            // If the current row is empty and we need to insert data in this row
                            else if ((currentRowParsing >= rowStart) && parsedRowIsEmpty && !rowsHasBeenInserted) {
                                // An existing row that is empty in the target columns, at or past
                                // rowStart, takes the next queued values at lastRowParsed + 1. For
                                // consecutive rows that is its own index, so the new start and end
                                // replace its buffered ones and the new cells merge into its
                                // column map. A moved row counts as empty here too, because
                                // parsedRowIsEmpty is not cleared while updateRow is set, so its
                                // old index receives the next values.
                                int rowToInsertIdx = lastRowParsed + 1;
                                insertRow(eventFactory, rowsEvents, cellsEvents, rowStart, rowToInsertIdx, startColumn, endColumn, cellValues.poll(), sqlTypes.poll(), refCellToUpdate);
                                firstRowInsertedIdx = firstRowInsertedIdx == 0 ? currentRowParsing : firstRowInsertedIdx;
                                rowsHasBeenInserted = cellValues.isEmpty();

                                // Filling a row that had nothing in the target columns shifts
                                // later rows by one less.
                                if (cellRangeEmpty) {
                                    ++emptyRowOffset;
                                }
                            }
                        }
                        // If the cell node is closed :
                        // - store it in the stack event
                        // - unmark the cell update mode
                        else if (event.asEndElement().getName().getLocalPart().equals("c")) {
                            // Closing a cell ends update mode for it, so the next cell of a moved
                            // row is checked against the column range afresh.
                            cellParsing = false;
                            if (updateCell) {
                                cellsEvents.get(updatedRowRef).get(currentCellParsing).push(event);
                                updateCell = false;
                            } else {
                                cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                            }
                        }
                        else if (event.asEndElement().getName().getLocalPart().equals(Constant.SHEET_DATA)) {
                            // If the rows are not inserted yet, insert them after the last parsed row
                            if (!rowsHasBeenInserted) {
                                // Remaining values go after the last row, or at rowStart when that
                                // lies further down. Last row 3 with rowStart 6 starts at 6; with
                                // rowStart 2 it starts at 4.
                                firstRowInsertedIdx = rowStart > currentRowParsing ? rowStart : currentRowParsing + 1; // When inserting new row, the current row is the row's insert
                                                                                                                       // reference
                                insertRows(eventFactory, rowsEvents, cellsEvents, rowStart, firstRowInsertedIdx, startColumn, endColumn, cellValues, sqlTypes, refCellToUpdate,
                                                cellValues.size());
                                // Moving currentRowParsing to the insert index makes the flush
                                // below cover the first new row. Rows after it are written by the
                                // remainder pass.
                                currentRowParsing = firstRowInsertedIdx;
                                if (cellRangeEmpty) {
                                    ++emptyRowOffset;
                                }
                            }
                            // The sheetData end tag is kept as the last entry of eventStack and
                            // written after all buffered rows.
                            eventStack.push(event);
                            rowProcessing = false;
                            writeRows = true;
                            insertEndSheetData = true;
                        } else if (rowParsing && cellParsing) {
                            // Same routing by row and column as for the child start tags above.
                            if (startColumn <= currentCellParsing && endColumn >= currentCellParsing) {
                                if (updateRow && updateCell) {
                                    cellsEvents.get(updatedRowRef).get(currentCellParsing).push(event);
                                } else {
                                    cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                                }
                            } else {
                                cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                            }
                        }
                        break;

                    default:
                        // If currently processing a cell event - not start or end cell tags event - add it to the current row/cell Stack
                        if (rowParsing && cellParsing) {
                            if (updateRow && updateCell) {
                                cellsEvents.get(updatedRowRef).get(currentCellParsing).push(event);
                            } else {
                                cellsEvents.get(currentRowParsing).get(currentCellParsing).push(event);
                            }
                        }
                }

                // Write part through the eventStack
                if (!rowProcessing) {
                    if (writeRows) {
                        if (insertStartSheetData) {
                            // On the first flush the held-back sheetData start tag is at the
                            // bottom of eventStack.
                            writer.add(eventStack.get(0));
                            insertStartSheetData = false;
                        }
                        List<Integer> rowIdx = new ArrayList<>();
                        // Flushes every buffered row from the index after the previous row through
                        // the current one, for example 4 through 7 after a gap. Rows buffered
                        // under higher, moved indices wait for a later flush.
                        for (int i = lastRowParsed + 1; i <= currentRowParsing; i++) {
                            rowIdx.add(i);
                        }
                        // Parse all the rows and write it into the buffed
                        writeRowEvents(rowIdx, rowsEvents, cellsEvents, writer);
                        writeRows = false;
                        // At the end of sheetData, every row still buffered, moved rows included,
                        // is written in ascending order before the end tag.
                        if (insertEndSheetData) {
                            // Add the rest of the rows before adding the sheetData end tag
                            if (!rowsEvents.isEmpty()) {
                                rowIdx = new ArrayList<>(rowsEvents.keySet());
                                writeRowEvents(rowIdx, rowsEvents, cellsEvents, writer);
                            }
                            writer.add(eventStack.get(eventStack.size() - 1));
                            insertEndSheetData = false;
                        }
                        eventStack.clear();
                    } else if (!rowParsing && !isDimensionEvent) {
                        // Outside sheetData and between rows, each event passes straight through
                        // in reading order.
                        eventStack.push(event);
                        for (XMLEvent stackedEvent : eventStack) {
                            writer.add(stackedEvent);
                        }
                        eventStack.clear();
                    }
                }

            }
            // end of the XLSX file parsing
            writer.flush();
            // The flag is set after flush, so a failure while streaming leaves the temporary entry
            // unsaved.
            doSave = true;
            // Update the calcChain.xml file and mark the workbook for recalculation
            if (!refCellToUpdate.isEmpty()) {
                // refCellToUpdate holds old-to-new references for moved formula cells and
                // self-mappings for formulas copied into new rows. The package rewrites its calc
                // chain with them.
                workbook.getPackage().updateCellRefFromCalcChain(refCellToUpdate);
                workbook.unsetCalcCompleted();
            }
        }
        finally {
            // Close the inputFIle
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                // The temporary entry replaces the sheet only after a complete pass. On failure
                // it is closed below without being saved.
                if (doSave) {
                    outStream.save();
                }
                //Closing the writer does not close the underlying outStream
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    // The temporary stream is closed in every case, after the save when the pass
                    // completed.
                    outStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The return value is the number of rows holding data in the range after the insert,
        // original rows plus every inserted row, beyond the range size. With rowStart 2 and rowEnd
        // 5, two data rows plus three inserted give 5 against 4, so 1 is returned; anything that
        // fits the range gives 0.
        nbDataRows += rowOffset;
        return nbDataRows > (rowEnd - rowStart + 1) ? nbDataRows - (rowEnd - rowStart + 1) : 0;
    }

    // Function to write all the events rowByRow
    private void writeRowEvents(final List<Integer> rowIdx, final HashMap<Integer, Stack<XMLEvent>> rowsEvents, final HashMap<Integer, HashMap<Integer, Stack<XMLEvent>>> cellsEvents,
                                final XMLEventWriter writer) throws XMLStreamException {
        // Writes the listed rows in ascending order and removes each from both maps, so no row is
        // written twice. Indices with no buffered row are skipped but still removed.
        Collections.sort(rowIdx);
        try {
            for (Integer row : rowIdx) {
                if (rowsEvents.containsKey(row)) {
                    // A stack of more than two entries holds a start tag followed by attribute
                    // events, all written before the cells. A two-entry stack is just a start tag
                    // and an end tag.
                    if (rowsEvents.get(row).size() > 2) { // If the row Start/End element is together in the stack
                        for (int i = 0; i < rowsEvents.get(row).size() - 1; i++) {
                            writer.add(rowsEvents.get(row).get(i));
                        }
                    } else {
                        writer.add(rowsEvents.get(row).get(0));
                    }
                    // If the cell is not null for this row
                    if (cellsEvents.containsKey(row)) {
                        List<Integer> cellIdx = new ArrayList<>(cellsEvents.get(row).keySet());
                        Collections.sort(cellIdx);
                        for (Integer cell : cellIdx) {
                            final Stack<XMLEvent> cellEvents = cellsEvents.get(row).get(cell);
                            for (XMLEvent stackedEvent : cellEvents) {
                                writer.add(stackedEvent);
                            }
                        }
                    }
                    // The last entry of the row stack is the row end tag, written after the cells.
                    writer.add(rowsEvents.get(row).get(rowsEvents.get(row).size() - 1));
                }
                rowsEvents.remove(row);
                cellsEvents.remove(row);
            }
        }
        catch (XMLStreamException ex) {
            // A write failure reaches the caller, so the incomplete part is not saved.
            throw ex;
        }
    }

    /**
     * Create a Row startTag when none found in the current xlsxFile for the row needed to be inserted
     *
     * @param eventFactory
     * @param currentRowParsing
     * @return row StartRow event Child
     */
    private XMLEvent createRowStartElement(final XMLEventFactory eventFactory, final int currentRowParsing) {
        // Builds a start tag with its attributes attached directly, unlike updateRowReference and
        // insertRow, which emit separate attribute events, so the row stack built from it has two
        // entries. The attributes come from a HashSet, so their written order is not fixed.
        final Set<Attribute> rowAttributes = new HashSet<>();
        rowAttributes.add(eventFactory.createAttribute(new QName("r"), String.valueOf(currentRowParsing)));
        if (rowSpan != null) {
            rowAttributes.add(eventFactory.createAttribute(new QName("spans"), rowSpan));
        }
        if (x14ac_dyDescentValue != null) {
            rowAttributes.add(eventFactory.createAttribute(new QName("x14ac:dyDescent"), x14ac_dyDescentValue));
        }
        // Create the new Row
        return eventFactory.createStartElement(new QName("row"), rowAttributes.iterator(), null);
    }

    /**
     * Update the row attributes reference the to newRowIndex int parameter
     *
     * @param rowToUpdate
     * @param eventFactory
     * @param newRowIndex
     * @return the updated row startTag event
     */
    private Stack<XMLEvent> updateRowReference(final XMLEvent rowToUpdate, final XMLEventFactory eventFactory, final int newRowIndex) {
        // Returns a bare start tag followed by one attribute event per original attribute, with
        // only r replaced; for example, r 5 becomes r 8 for newRowIndex 8. Added to an event
        // writer right after the start tag, these attribute events become attributes of that
        // element.
        Stack<XMLEvent> newRowEvents = new Stack<>();
        // Create the new Row
        final XMLEvent newRow = eventFactory.createStartElement(rowToUpdate.asStartElement().getName(), null, null);
        newRowEvents.push(newRow);
        final Iterator<Attribute> rowAttributes = rowToUpdate.asStartElement().getAttributes();
        // Add all the row attribute to the stack
        while (rowAttributes.hasNext()) {
            Attribute attribute = rowAttributes.next();
            // Create the new Row attributes and set its row number
            QName name = attribute.getName();
            String value = attribute.getValue();
            if (name.getLocalPart().equals("r")) {
                value = String.valueOf(newRowIndex);
            }
            newRowEvents.push(eventFactory.createAttribute(name, value));
        }
        return newRowEvents;
    }

    /**
     * Update the row number of the cell attributes reference to the newRowIndex int parameter
     *
     * @param cellToUpdate
     * @param eventFactory
     * @param newRowIndex
     * @return the updated cell startTag event
     */
    private Stack<XMLEvent> updateCellReference(final XMLEvent cellToUpdate, final XMLEventFactory eventFactory, final int newRowIndex) {
        // Replaces the first run of digits in the cell's r attribute with the new row number, so
        // C5 with newRowIndex 8 becomes C8. All other attributes are copied as separate events
        // after a bare start tag.
        Stack<XMLEvent> newCellEvents = new Stack<>();
        // Create the new cell
        final XMLEvent newCell = eventFactory.createStartElement(cellToUpdate.asStartElement().getName(), null, null);
        newCellEvents.push(newCell);
        final Iterator<Attribute> cellAttributes = cellToUpdate.asStartElement().getAttributes();
        // Add all the cell attribute to the stack
        while (cellAttributes.hasNext()) {
            Attribute attribute = cellAttributes.next();
            // Create the new cell attributes and set its row number
            QName name = attribute.getName();
            String value = attribute.getValue();
            if (name.getLocalPart().equals("r")) {
                value = value.replaceFirst("\\d+", String.valueOf(newRowIndex));
            }
            newCellEvents.push(eventFactory.createAttribute(name, value));
        }
        return newCellEvents;
    }

    /**
     * Insert a new row in the sheet from a list of cell values
     *
     * @param cellValues
     *            the new row cell values. Map is <key> = value index with first cell value index starting to 1
     * @param sqlTypes
     *            the new row cell sql values type. Map is <key> = cell index with first cell value index starting to 1
     * @param startColumn
     *            The first column to begin to insert values
     * @param endColumn
     *            The last column to insert values
     * @param rowEnd
     *            the last row of the target range
     * @throws Exception
     */
    public int insertRow(final XMLInputFactory inFactory, final XMLOutputFactory outFactory, final HashMap<Integer, Object> cellValues, final HashMap<Integer, Integer> sqlTypes,
                         final Integer rowStart, final Integer startColumn, final Integer endColumn, final int rowEnd) throws Exception {
        // Wraps the single row's maps in one-element queues and delegates, so the checks, the
        // streaming and the return value are those of insertRows with rowOffset 1.
        LinkedList<HashMap<Integer, Object>> rowsCellValues = new LinkedList<>();
        rowsCellValues.add(cellValues);
        LinkedList<HashMap<Integer, Integer>> rowsSqlTypes = new LinkedList<>();
        rowsSqlTypes.add(sqlTypes);
        return insertRows(inFactory, outFactory, rowsCellValues, rowsSqlTypes, rowStart, startColumn, endColumn, rowEnd);
    }

    private void insertRow(final XMLEventFactory eventFactory, final HashMap<Integer, Stack<XMLEvent>> rowsEvents, final HashMap<Integer, HashMap<Integer, Stack<XMLEvent>>> cellsEvents,
                           final int rowWithStyleIdx, final int rowIndex, final int startColumn, final int endColumn, final HashMap<Integer, Object> cellValues,
                           final HashMap<Integer, Integer> sqlTypes, final Map<String, String> refCellToUpdate) throws XMLStreamException {
        // Builds one new row at rowIndex into the two event maps, using the row stored under
        // rowWithStyleIdx as a template for styles and formulas when it is loaded. Both maps are
        // updated in place: the row stack under rowIndex is replaced, and the new cells go into
        // any existing column map for rowIndex, replacing cells of the same column.
        final Stack<XMLEvent> rowEvents = new Stack<>();
        List<Integer> sortedCellValues = new ArrayList<>();
        sortedCellValues.addAll(cellValues.keySet());
        // Value keys are handled in ascending order. The write step sorts columns again, so
        // formula columns appended below need not be in order.
        Collections.sort(sortedCellValues);
        // Create the new Row
        final StartElement newRow = eventFactory.createStartElement(new QName("row"), null, null);
        rowEvents.add(newRow);
        // Create the new Row attributes and set its row number
        rowEvents.add(eventFactory.createAttribute(new QName("r"), String.valueOf(rowIndex)));
        if (rowSpan != null) {
            rowEvents.add(eventFactory.createAttribute(new QName("spans"), rowSpan));
        }
        if (x14ac_dyDescentValue != null) {
            rowEvents.add(eventFactory.createAttribute(new QName("x14ac:dyDescent"), x14ac_dyDescentValue));
        }

        HashMap<Integer, List<FunctionReferenceUpdater.Bloc>> formulasToAdd = new HashMap<>();
        // Formulas are copied from the template only when it extends beyond the number of values
        // given. A template cell is skipped when its column minus startColumn plus one is already
        // a value key: with startColumn 1, a formula in column 3 is copied only if no value has
        // key 3.
        if (rows.containsKey(rowWithStyleIdx) && rows.get(rowWithStyleIdx).getLastColumnIndex() > sortedCellValues.size()) {
            for (Cell cell : rows.get(rowWithStyleIdx).getCells()) {
                if (!sortedCellValues.contains((cell.getColumnIndex() - startColumn) + 1) && cell.getFormula() != null && !cell.getFormula().isEmpty()) {
                    sortedCellValues.add(cell.getColumnIndex());
                    // The formula text is parsed together with the template's row index. The new
                    // cell is mapped to its own reference in refCellToUpdate, so the calc chain
                    // update after the pass receives it.
                    formulasToAdd.put(cell.getColumnIndex(), FunctionReferenceUpdater.INSTANCE.parse(cell.getFormula(), rowWithStyleIdx));
                    refCellToUpdate.put(XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowIndex, cell.getColumnIndex()),
                                    XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowIndex, cell.getColumnIndex()));
                }
            }
        }
        SharedString sharedString = workbook.getSharedString();

        for (Integer columnIdx : sortedCellValues) {
            final boolean is1904DateSystem = workbook.is1904DateSystem();
            final Stack<XMLEvent> cellEvents = new Stack<>();
            // Style lookup: the cols style is the default, but a loaded template replaces it with
            // its own cell's style, or with null when the template has no cell in that column,
            // even if a cols style exists.
            Integer cellStyle = colsStyle.get(columnIdx);
            Cell cell = null;
            if (rows.containsKey(rowWithStyleIdx)) {
                cell = rows.get(rowWithStyleIdx).getCell(columnIdx);
                cellStyle = cell != null ? cell.getStyle() : null;
            }
            String refCell = XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowIndex, columnIdx);
            Object cellValue = cellValues.get(columnIdx);
            if (formulasToAdd.containsKey(columnIdx)) {
                for (final XMLEvent event : CellFactory.createFormulaCell(eventFactory, cellStyle, refCell, null, formulasToAdd.get(columnIdx))) {
                    cellEvents.add(event);
                }
            } else {
                // String SQL types are stored through the shared string table: the value's text is
                // added there, and the result of addValue replaces the value handed to
                // CellFactory.
                if (sqlTypes != null) {
                    final Integer sqlType = sqlTypes.get(columnIdx);
                    if (null != sqlType) {
                        switch (sqlType) {
                            case Types.VARCHAR:
                            case Types.CHAR:
                            case Types.LONGVARCHAR:
                                cellValue = sharedString.addValue(cellValue.toString());
                                break;
                        }
                    }

                }

                // Each cell is built from its SQL type, style, reference, value and the workbook's
                // 1904 date setting; without a type map the type passed is null.
                for (final XMLEvent event : CellFactory.createCell(eventFactory, sqlTypes != null ? sqlTypes.get(columnIdx) : null, cellStyle, refCell, cellValue, is1904DateSystem)) {
                    cellEvents.add(event);
                }
            }
            // Merges into any existing column map for this row index, so cells already buffered
            // there in other columns remain.
            final HashMap<Integer, Stack<XMLEvent>> cellMap = cellsEvents.get(rowIndex) != null ? cellsEvents.get(rowIndex) : new HashMap<Integer, Stack<XMLEvent>>();
            cellMap.put(columnIdx, cellEvents);
            cellsEvents.put(rowIndex, cellMap);
        }
        // Add the rowEndElement
        rowEvents.add(eventFactory.createEndElement(new QName("row"), null));
        // The end tag goes last in the stack, which writeRowEvents relies on when it writes the
        // row end after the cells.
        rowsEvents.put(rowIndex, rowEvents);
    }

    /**
     * Insert mutiples new rows in the sheet from a list of a list of cells values
     *
     * @param rowIndex
     *            the first row index to insert
     * @param startColumn
     *            The first column to begin to insert values
     * @param endColumn
     *            The last column to insert values
     * @param rowsCellValues
     *            the new rows cell values. List is <index> = row index of Map => Map is <key> = value index with first cell value index starting to 1
     * @param nbRowsToInsert
     *            the number of rows to insert
     * @return the index of the last inserted row
     * @throws XMLStreamException
     */
    private Integer insertRows(final XMLEventFactory eventFactory, final HashMap<Integer, Stack<XMLEvent>> rowsEvents, final HashMap<Integer, HashMap<Integer, Stack<XMLEvent>>> cellsEvents,
                               final int rowWithStyleIdx, int rowIndex, final int startColumn, final int endColumn, final LinkedList<HashMap<Integer, Object>> rowsCellValues,
                               final LinkedList<HashMap<Integer, Integer>> rowsCellSqlTypes, final Map<String, String> refCellToUpdate, final int nbRowsToInsert) throws XMLStreamException {
        // Inserts nbRowsToInsert consecutive rows from rowIndex, taking one value map and one type
        // map per row from the front of the queues. Starting at 4 with 2 rows, it fills rows 4 and
        // 5 and returns 5. Every row uses the same template index.
        int lastInsertedRow = (rowIndex + nbRowsToInsert) - 1;
        for (int i = 0; i < nbRowsToInsert; i++) {
            insertRow(eventFactory, rowsEvents, cellsEvents, rowWithStyleIdx, rowIndex++, startColumn, endColumn, rowsCellValues.poll(), rowsCellSqlTypes.poll(), refCellToUpdate);
        }
        return lastInsertedRow;
    }

    /**
     * Delete a range of existing rows from the sheet.
     *
     * @param rowStart
     * @param columnStart
     * @param columnEnd
     * @param rowEnd
     * @throws Exception
     */
    public void deleteRows(final Integer rowStart, final Integer columnStart, final Integer columnEnd, final Integer rowEnd) throws Exception {
        // Streams the entry into a temporary one, clearing the content of cells in columns
        // columnStart..columnEnd of the rows after rowStart up to rowEnd. rowStart itself is kept,
        // so rowStart 1 and rowEnd 3 clear rows 2 and 3. Row elements, cell elements and other
        // cells are copied, and cleared references listed in the calc chain are removed from it
        // after saving.
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        XMLEventWriter writer = null;
        XlsFileHelper.TemporaryOutputStream outStream = null;
        InputStream inStream = null;
        XMLEventReader reader = null;
        final XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
        final XMLInputFactory inFactory = XMLInputFactory.newInstance();
        // External entities are not resolved when the entry is read.
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            inStream = workbook.getPackage().getFileHelper().getInputStreamFromZipStream(pathInsideZip);
            outStream = workbook.getPackage().getFileHelper().getEntryTemporaryOutputStream(pathInsideZip);

            // save the cells ref that need to be deleted from calcChain.xml
            Set<String> calcChainCellRef = workbook.getPackage().parseCalcChain();
            // Collects only cleared references that the calc chain lists, so the calc chain is not
            // rewritten when none match.
            Set<String> refCellToDelete = new HashSet<>();

            if ((inStream != null) && (outStream != null)) {

                reader = inFactory.createXMLEventReader(inStream);
                writer = outFactory.createXMLEventWriter(outStream);
                // Events of a row are held in eventStack from its start tag to its end tag and
                // written together; outside rows, each event is written as read.
                boolean writeStack = true;
                final Stack<XMLEvent> eventStack = new Stack<>();
                boolean deleteCell = false;
                Integer parsedRowIndex = 0;

                while (reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    switch (event.getEventType()) {
                        case XMLStreamConstants.START_ELEMENT:

                            if (event.asStartElement().getName().getLocalPart().equals("row")) {
                                writeStack = false;
                                final Iterator<Attribute> rowAttributes = event.asStartElement().getAttributes();
                                while (rowAttributes.hasNext()) {
                                    Attribute attribute = rowAttributes.next();
                                    String name = attribute.getName().getLocalPart();
                                    String value = attribute.getValue();
                                    if (name.equals("r")) {
                                        // This row index is what every cell of the row is checked
                                        // against until the next row start.
                                        parsedRowIndex = Integer.parseInt(value);
                                    }
                                }
                                eventStack.push(event);
                            } else if (event.asStartElement().getName().getLocalPart().equals("c")) {
                                deleteCell = false;
                                final Iterator<Attribute> cellAttributes = event.asStartElement().getAttributes();
                                while (cellAttributes.hasNext()) {
                                    Attribute attribute = cellAttributes.next();
                                    String name = attribute.getName().getLocalPart();
                                    String value = attribute.getValue();
                                    if (name.equals("r")) {
                                        int columnIdx = XlsxUtils.getExcelIndexLetterToInteger(value);
                                        // A cell is cleared only when all four bounds hold: column
                                        // within columnStart..columnEnd, and row above rowStart
                                        // and at most rowEnd.
                                        if (!((columnIdx < columnStart) || (columnIdx > columnEnd) || (parsedRowIndex <= rowStart) || (parsedRowIndex > rowEnd))) {
                                            deleteCell = true;
                                            if (calcChainCellRef.contains(value)) {
                                                refCellToDelete.add(value);
                                            }
                                        }
                                    }
                                }
                                // The cell start tag is kept even when its content is deleted, so
                                // the cell remains as an empty element; without its type, which
                                // would give it a value (a boolean type reads as false).
                                if (deleteCell) {
                                    final List<Attribute> keptAttributes = new ArrayList<>();
                                    final Iterator<Attribute> attributes = event.asStartElement().getAttributes();
                                    while (attributes.hasNext()) {
                                        Attribute attribute = attributes.next();
                                        if (!attribute.getName().getLocalPart().equals("t")) {
                                            keptAttributes.add(attribute);
                                        }
                                    }
                                    event = eventFactory.createStartElement(event.asStartElement().getName(), keptAttributes.iterator(),
                                                    event.asStartElement().getNamespaces());
                                }
                                eventStack.push(event);
                            } else {
                                // Any start tag inside a cleared cell, such as its value or
                                // formula, is dropped.
                                if (!deleteCell) {
                                    eventStack.push(event);
                                }
                            }
                            break;

                        case XMLStreamConstants.END_ELEMENT:
                            // Inside a cleared cell, every end tag except the cell's own is
                            // dropped, just as its text events are in the default branch.
                            if (deleteCell && !event.asEndElement().getName().getLocalPart().equals("c")) {
                                break;
                            }
                            if (event.asEndElement().getName().getLocalPart().equals("c")) {
                                // The cell end tag is always kept, to close the start tag kept
                                // above, and it ends the clearing.
                                eventStack.push(event);
                                deleteCell = false;
                            } else if (event.asEndElement().getName().getLocalPart().equals("row")) {
                                writeStack = true;
                                eventStack.push(event);
                            } else {
                                eventStack.push(event);
                            }
                            break;
                        default:
                            if (!deleteCell) {
                                eventStack.push(event);
                            }
                    }
                    // Writing happens whenever no row is open, so at each row end the whole
                    // buffered row goes out at once.
                    if (writeStack) {
                        for (XMLEvent stackedEvent : eventStack) {
                            writer.add(stackedEvent);
                        }
                        eventStack.clear();
                    }
                }
            }
            writer.flush();
            // The sheet entry is saved before the calc chain is touched.
            outStream.save();
            if (refCellToDelete.size() > 0) {
                workbook.getPackage().removeCellRefFromCalcChain(inFactory, outFactory, refCellToDelete);
            }
            // Clearing the reference marks the saved stream as handed over, so the finally block
            // does not close it.
            outStream = null;
        }
        finally {
            // Close the inputFIle
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A stream not handed over is closed; unsaved, the sheet stays as it was.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Delete all records in the sheet
     * 
     * @throws Exception
     */
    public void deleteAllRows() throws Exception {
        // Copies the entry while dropping every row element together with its cells. Everything
        // else, the dimension element included, passes through unchanged. Loaded rows in memory
        // and the calc chain are not touched.
        XMLEventWriter writer = null;
        XlsFileHelper.TemporaryOutputStream outStream = null;
        InputStream inStream = null;
        XMLEventReader reader = null;
        final XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
        final XMLInputFactory inFactory = XMLInputFactory.newInstance();
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            inStream = workbook.getPackage().getFileHelper().getInputStreamFromZipStream(pathInsideZip);
            reader = inFactory.createXMLEventReader(inStream);
            outStream = workbook.getPackage().getFileHelper().getEntryTemporaryOutputStream(pathInsideZip);
            writer = outFactory.createXMLEventWriter(outStream);
            boolean writeStack = true;
            final Stack<XMLEvent> eventStack = new Stack<>();

            // Parse the entire file
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                // Each event is pushed first; the switch then only decides whether the buffer is
                // written or discarded.
                eventStack.push(event);
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (event.asStartElement().getName().getLocalPart().equals("row")) {
                            writeStack = false;
                        }
                        break;

                    case XMLStreamConstants.END_ELEMENT:
                        if (event.asEndElement().getName().getLocalPart().equals("row")) {
                            // At a row end the buffered row, end tag included, is discarded
                            // instead of written.
                            eventStack.clear();
                            writeStack = true;
                        }
                        break;
                }
                // Outside rows the buffer holds just the current event, which is written at once.
                if (writeStack) {
                    for (XMLEvent stackedEvent : eventStack) {
                        writer.add(stackedEvent);
                    }
                    eventStack.clear();
                }
            }
            writer.flush();
            outStream.save();
            // As in deleteRows, the saved stream is no longer closed by the finally block.
            outStream = null;
        }
        // Failures reach the caller. The temporary entry is closed below without being saved.
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans loaded rows in ascending order and returns the first one for which isAnEmptyRow is
     * false. Returns null when none are loaded or all are empty.
     */
    public Row getFirstRowWithData() {
        for (Row row : rows.values()) {
            if (!row.isAnEmptyRow()) {
                return row;
            }
        }
        return null;
    }

    /**
     * The index recorded by the last parse, not recomputed here; null if no row was accepted.
     */
    public Integer getCachedLastRowIndex() {
        return lastRowIdx;
    }

    /**
     * The same path is used for reading and for rewriting the entry.
     */
    public String getPathInsideZip() {
        return pathInsideZip;
    }

}
