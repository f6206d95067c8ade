/*
 * Reads one table part of an xlsx package with a StAX parser and keeps its name, display name, id,
 * cell range, column names and style settings, then writes those same fields back as a fresh table
 * document. The constructor looks only at start elements, taking attributes from table,
 * tableColumn and tableStyleInfo and skipping everything else. With no package it keeps just the
 * file name, leaving the other fields null and the column list empty. Callers may then add names
 * through the returned column list, attach a sheet and extend the end row with increment before
 * write regenerates the part from these fields alone.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represent the xml table file in the xlsx file
 * This class stores most of the useful information to offer the table capability
 * It is able to write the file too; this allow a fine grained manipulation of the table data
 *
 */
public class DefinedTable {

    /**
     * Folders and extensions of the package entries
     */
    public static final String XL_FOLDER = "xl" ;
    /**
     * Package entry paths; a table's fileName is an entry path inside the zip, such as one under
     * the tables folder.
     */
    public static final String TABLE_FOLDER = "xl/tables/" ;
    public static final String RELATION_FOLDER = "xl/worksheets/_rels/" ;
    public static final String XML_EXTENSION = ".xml" ;
    public static final String REL_EXTENSION = ".xml.rels" ;

    /**
     * Local names matched while reading and reused while writing, so a table read and written back
     * keeps the same element and attribute names.
     */
    private static final String TABLE_MARKUP = "table" ;
    private static final String NAME_MARKUP = "name" ;
    private static final String DISPLAY_NAME_MARKUP = "displayName" ;
    private static final String TABLE_COLUMN_MARKUP = "tableColumn" ;
    private static final String TABLE_COLUMNS_MARKUP = "tableColumns" ;
    public static final String RELATION_MARKUP = "Relationship" ;
    public static final String TARGET_MARKUP = "Target" ;
    public static final String REF_MARKUP = "ref" ;
    public static final String ID_MARKUP = "id" ;
    public static final String STYLE_MARKUP = "tableStyleInfo" ;
    public static final String ROW_STRIPE_MARKUP = "showRowStripes" ;
    public static final String COLUMN_STRIPE_MARKUP = "showColumnStripes" ;

    /**
     * Factories and prebuilt start and end events are static and shared by every instance; the
     * start events carry no attributes, so attributes are added as separate events right after
     * each start.
     */
    private static final XMLOutputFactory XML_FACTORY = XMLOutputFactory.newInstance();
    private static final XMLEventFactory EVENT_FACTORY = XMLEventFactory.newInstance();
    /**
     * Added right after the table start, this declares the default namespace on the root, so the
     * unprefixed child elements written below fall inside it too.
     */
    private static final Namespace NAMESPACE
        = EVENT_FACTORY.createNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * QNames have no namespace URI; the elements take their namespace only from the default
     * declaration written with the root.
     */
    private static final QName TABLE_QNAME = new QName(TABLE_MARKUP) ;
    private static final StartElement TABLE_START = EVENT_FACTORY.createStartElement(TABLE_QNAME, null, null);
    private static final EndElement TABLE_END = EVENT_FACTORY.createEndElement(TABLE_QNAME, null);
    private static final QName TABLE_COLUMNS_QNAME = new QName(TABLE_COLUMNS_MARKUP) ;
    private static final StartElement TABLE_COLUMNS_START = EVENT_FACTORY.createStartElement(TABLE_COLUMNS_QNAME, null, null);
    private static final EndElement TABLE_COLUMNS_END = EVENT_FACTORY.createEndElement(TABLE_COLUMNS_QNAME, null);
    private static final QName TABLE_COLUMN_QNAME = new QName(TABLE_COLUMN_MARKUP) ;
    private static final StartElement TABLE_COLUMN_START = EVENT_FACTORY.createStartElement(TABLE_COLUMN_QNAME, null, null);
    private static final EndElement TABLE_COLUMN_END = EVENT_FACTORY.createEndElement(TABLE_COLUMN_QNAME, null);
    private static final QName STYLE_QNAME = new QName(STYLE_MARKUP) ;
    private static final StartElement STYLE_START = EVENT_FACTORY.createStartElement(STYLE_QNAME, null, null);
    private static final EndElement STYLE_END = EVENT_FACTORY.createEndElement(STYLE_QNAME, null);


    private String name ;
    private String displayName ;
    private String fileName ;
    /** You need to add the column names to create the table in the processing mode */
    private List<String> columnNames = new ArrayList<>() ;
    private Sheet sheet;
    /**
     * Boxed so they stay null until a ref attribute is read; a table built without a package never
     * gets a range.
     */
    private Integer rowStart ;
    private Integer rowEnd ;
    private Integer columnStart ;
    private Integer columnEnd ;
    /**
     * id and the style strings are kept exactly as read and written back unchanged.
     */
    private String id ;
    private String style ;
    /**
     * Stripe flags stay as the attribute text, not parsed to booleans, so they round-trip as
     * written.
     */
    private String rowStripe ;
    private String columnStripe ;

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * constructor reads the xml file of the package including information about the table
     * @param zipPackage
     * @param fileName
     */
    public DefinedTable(Package zipPackage, String fileName) throws Exception {
        // Set before the null check, so even a table made without a package knows which entry
        // write must replace.
        this.fileName = fileName ;
        if (null != zipPackage) {
            XMLStreamReader sr = null;
            InputStream fileStream = null;
            try {
                fileStream = zipPackage.getFileHelper().getInputStreamFromZipStream(fileName) ;
                XMLInputFactory factory = XMLInputFactory.newInstance();
                //Set some factory properties
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                // With DTD support and external entities both off, the parser does not resolve a
                // DOCTYPE or entity references to outside content while reading the table part.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                sr = factory.createXMLStreamReader(fileStream);
                // Only start elements matter; text, end elements and other events are skipped, and
                // a second table element would overwrite the fields the first one set.
                while (sr.hasNext()) {
                    int event = sr.next();
                    if (XMLStreamConstants.START_ELEMENT == event) {
                        String markup = sr.getLocalName() ;
                        final int attributesNumber = sr.getAttributeCount();
                        // Elements other than the three handled below fall to the default case, so
                        // write does not reproduce them.
                        if (null != markup) {
                            switch (markup) {
                            case TABLE_MARKUP :
                                for (int i = 0; i < attributesNumber; i++) {
                                    String attributeName = sr.getAttributeLocalName(i);
                                    if (null != attributeName) {
                                        switch (attributeName) {
                                        case NAME_MARKUP :
                                            this.name = sr.getAttributeValue(i) ;
                                            break ;
                                        case DISPLAY_NAME_MARKUP :
                                            this.displayName = sr.getAttributeValue(i) ;
                                            break ;
                                        // The ref holds the table's two corners; XlsxUtils splits
                                        // it into start and end column and row, which write later
                                        // turns back into a range.
                                        case REF_MARKUP :
                                            String ref = sr.getAttributeValue(i) ;
                                            this.columnStart = XlsxUtils.getColumnStartFromTableDelimiter(ref);
                                            this.columnEnd = XlsxUtils.getColumnEndFromTableDelimiter(ref);
                                            this.rowStart = XlsxUtils.getRowStartFromTableDelimiter(ref);
                                            this.rowEnd = XlsxUtils.getRowEndFromTableDelimiter(ref);
                                            break ;
                                        case ID_MARKUP :
                                            this.id = sr.getAttributeValue(i) ;
                                            break ;
                                        //there exists several other attributes that we will not consider for now
                                        }
                                    }
                                }
                                break;
                            case TABLE_COLUMN_MARKUP :
                                // Names are appended in document order, so list index i matches
                                // the i-th column; a tableColumn with no name attribute adds
                                // nothing and shifts the later indexes.
                                for (int i = 0; i < attributesNumber; i++) {
                                    String attributeName = sr.getAttributeLocalName(i);
                                    // equals on the constant also copes with a null attribute
                                    // name; the break stops at the first name found.
                                    if (NAME_MARKUP.equals(attributeName)) {
                                        columnNames.add(sr.getAttributeValue(i));
                                        break ;
                                    }
                                }
                                break;
                            case STYLE_MARKUP :
                                for (int i = 0; i < attributesNumber; i++) {
                                    String attributeName = sr.getAttributeLocalName(i);
                                    if (null != attributeName) {
                                        switch (attributeName) {
                                        case NAME_MARKUP :
                                            this.style = sr.getAttributeValue(i) ;
                                            break ;
                                        case COLUMN_STRIPE_MARKUP :
                                            this.columnStripe = sr.getAttributeValue(i) ;
                                            break ;
                                        case ROW_STRIPE_MARKUP :
                                            this.rowStripe = sr.getAttributeValue(i) ;
                                            break ;
                                        //there exists several other attributes that we will not consider for now
                                        }
                                    }
                                }
                                break;
                            default :
                                break ;
                            }
                        }
                    }
                }
            } finally {
                // Close failures are logged as warnings rather than thrown, so they cannot hide an
                // exception raised while parsing; the reader closes before the stream it reads
                // from.
                if (sr!=null) try { sr.close(); } catch (Exception e) { logger.warn("Unexpected", e) ;}
                if (fileStream!=null) try { fileStream.close(); } catch (Exception e) { logger.warn("Unexpected", e) ;}
            }
        }
    }

    /**
     * Writes the table definition back to its entry in the package
     * @param fileHelper
     * @throws XlsException
     */
    public void write(XlsFileHelper fileHelper) throws XlsException {
        // The document is written to a temporary entry stream for fileName, saved once the writer
        // has been flushed and closed; try-with-resources then finds it closed already.
        try (XlsFileHelper.TemporaryOutputStream outStream = fileHelper.getEntryTemporaryOutputStream(fileName)) {
            XMLEventWriter writer = XML_FACTORY.createXMLEventWriter(outStream);
            try {
                // Order matters to the event writer: the namespace and the table attributes must
                // follow the table start before any child element starts.
                writer.add(TABLE_START) ;
                writer.add(NAMESPACE);
                writer.add(EVENT_FACTORY.createAttribute(ID_MARKUP, id));
                writer.add(EVENT_FACTORY.createAttribute(NAME_MARKUP, name));
                writer.add(EVENT_FACTORY.createAttribute(DISPLAY_NAME_MARKUP, displayName));
                // The two corners are joined with a colon back into the same range form the ref
                // attribute was read from.
                String cellStart = XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowStart, columnStart);
                String cellEnd = XlsxUtils.getExcelIndexStrFromRowNumberAndCellIdx(rowEnd, columnEnd);
                writer.add(EVENT_FACTORY.createAttribute(REF_MARKUP, cellStart + ":" + cellEnd));
                writer.add(TABLE_COLUMNS_START) ;
                // Now columns
                for (int i = 0 ; i < columnNames.size() ; i ++) {
                    writer.add(TABLE_COLUMN_START) ;
                    writer.add(EVENT_FACTORY.createAttribute(ID_MARKUP, String.valueOf(i+1)));
                    writer.add(EVENT_FACTORY.createAttribute(NAME_MARKUP, columnNames.get(i)));
                    writer.add(TABLE_COLUMN_END) ;
                }
                writer.add(TABLE_COLUMNS_END) ;
                //table style, written only where the table had one, with the attributes it had
                if (null != style || null != rowStripe || null != columnStripe) {
                    writer.add(STYLE_START) ;
                    addAttribute(writer, NAME_MARKUP, style);
                    addAttribute(writer, ROW_STRIPE_MARKUP, rowStripe);
                    addAttribute(writer, COLUMN_STRIPE_MARKUP, columnStripe);
                    writer.add(STYLE_END) ;
                }
                writer.add(TABLE_END) ;
            } finally {
                // The finally flushes and closes even when an add fails; the exception then skips
                // the save below, so the entry keeps its earlier content.
                writer.flush();
                writer.close();
            }
            // Only a saved stream replaces the table's entry; closing alone drops what was written.
            outStream.save();
        } catch (Exception e) {
            // Any failure, from the XML writer, the temporary stream or save, reaches callers
            // wrapped as an XlsException.
            throw new XlsException(e) ;
        }
    }

    /**
     * Writes an attribute that the table has; one it has not is left out
     */
    private static void addAttribute(XMLEventWriter writer, String name, String value) throws Exception {
        if (null != value) {
            writer.add(EVENT_FACTORY.createAttribute(name, value));
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the columnNames
     */
    public List<String> getColumnNames() {
        // Returns the list field itself, not a copy, so names a caller adds here are the ones
        // write emits.
        return columnNames;
    }

    /**
     * @return the sheet
     */
    public Sheet getSheet() {
        // The sheet is never read from the table part; it stays null until setSheet is called.
        return sheet;
    }


    /**
     * @param sheet to set
     */
    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }


    /**
     * @return the columnEnd
     */
    public Integer getColumnEnd() {
        return columnEnd;
    }

    /**
     * @return the columnStart
     */
    public Integer getColumnStart() {
        return columnStart;
    }

    /**
     * @return the rowEnd
     */
    public Integer getRowEnd() {
        return rowEnd;
    }

    /**
     * @return the rowStart
     */
    public Integer getRowStart() {
        return rowStart;
    }

    /**
     * Increments the end row of the table
     * @param offset
     */
    public void increment(int offset) {
        // Unboxes rowEnd, so it needs a table whose ref was read; only the end row moves: with
        // rowEnd 10 and offset 3 it becomes 13, and the next write widens the ref by three rows
        // while row start and columns stay the same.
        this.rowEnd += offset ;
    }

}
