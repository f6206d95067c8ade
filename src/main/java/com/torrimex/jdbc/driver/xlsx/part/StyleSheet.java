/*
 * Reads a workbook's style part once, in the constructor, and keeps two tables from it: custom
 * number formats keyed by id, and the number-format id of each cell style in document order. The
 * constructor streams the part with StAX. When it meets the start of a number-format or cell-style
 * section, it hands the reader to parseNumFmts or parseCellXfs. Each consumes events up to its
 * section end and returns, so the main loop resumes after that section. getCellFormat then turns a
 * cell's style index into a format string, looking in the custom formats first and in DataFormat's
 * table second.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xlsx.Constant;
import com.torrimex.jdbc.driver.xlsx.DataFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StyleSheet {

    /**
     * Custom formats map a format id to its format code; if an id repeats, the last code read is
     * kept.
     */
    private Map<Integer, String> numFmts = new HashMap<>();
    /**
     * Holds one number-format id per cell style, at the position of its xf entry, so getCellFormat
     * can index it directly with the cell's style number.
     */
    private List<Integer> cellFormat = new ArrayList<>();

    public StyleSheet(WorkBook workbook, String pathInZip) throws XMLStreamException {
        XMLStreamReader reader = null;
        InputStream stylesStream = null;
        try {
            stylesStream = workbook.getPackage().getFileHelper().getInputStreamFromZipStream(pathInZip);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities and DTDs are turned off, so the reader neither fetches nor expands
            // content declared outside the part.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            reader = factory.createXMLStreamReader(stylesStream);
            while (reader.hasNext()) {
                // Only element starts are checked, so the two sections may appear in either order,
                // and both tables are filled before the constructor returns.
                if (reader.next() == XMLStreamReader.START_ELEMENT) {
                    if (reader.getLocalName().equals(Constant.STYLE_SHEET_NUM_FMTS)) {
                        parseNumFmts(reader);
                    } else if (reader.getLocalName().equals(Constant.STYLE_SHEET_CELL_XFS)) {
                        parseCellXfs(reader);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from opening the part is rethrown as XMLStreamException, the only
            // checked exception the constructor declares.
            throw new XMLStreamException(e);
        } finally {
            // The reader is closed before the stream. XMLStreamReader.close does not close the
            // underlying input, so the stream needs its own close, and a failure there is only
            // printed.
            if (reader != null) {
                reader.close();
            }
            if (stylesStream != null) {
                try {
                    stylesStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On récupère le formatage de la cellule : balise numFmts
     * 
     * @param reader
     */
    private void parseNumFmts(XMLStreamReader reader) throws XMLStreamException {
        // Runs just after the section's start tag. Every following start element counts as one
        // format entry, whose STYLE_SHEET_NUM_FMT_ID attribute is parsed as the integer key and
        // whose STYLE_SHEET_NUM_FMT_FORMAT_CODE attribute is the value, until the section's end
        // tag.
        try {
            boolean inNumFmts = true;
            while (reader.hasNext() && inNumFmts) {
                int type = reader.next();
                switch (type) {
                    case XMLStreamReader.START_ELEMENT: {
                        int count = reader.getAttributeCount();
                        String id = null, value = null;
                        for (int i = 0; i < count; i++) {
                            String name = reader.getAttributeLocalName(i);
                            String val = reader.getAttributeValue(i);
                            if (name.equals(Constant.STYLE_SHEET_NUM_FMT_ID)) {
                                id = val;
                            } else if (name.equals(Constant.STYLE_SHEET_NUM_FMT_FORMAT_CODE)) {
                                value = val;
                            }
                        }
                        // An entry with no format-code attribute is stored with a null value, and
                        // getCellFormat then returns that null for it.
                        this.numFmts.put(Integer.parseInt(id), value);
                        break;
                    }
                    case XMLStreamReader.END_ELEMENT: {
                        if (reader.getLocalName().equals(Constant.STYLE_SHEET_NUM_FMTS)) {
                            // The loop stops with the reader just past the section end, which is
                            // where the constructor's loop picks up again.
                            inNumFmts = false;
                        }
                    }
                }
            }
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }

    }

    /**
     * On récupère la définition du style a utilisé pour la cellule
     * 
     * @param reader
     */
    private void parseCellXfs(XMLStreamReader reader) throws XMLStreamException {
        try {
            // Each xf entry is added, with the default numFmtId 0 when it has none, so positions in
            // cellFormat match the style indexes found in the cells.
            boolean inCellXfs = true;
            // Uses the same scan as parseNumFmts, but only elements named xf add an entry; the
            // attributes of other elements inside the section are read and then dropped.
            while (reader.hasNext() && inCellXfs) {
                int type = reader.next();
                switch (type) {
                    case XMLStreamReader.START_ELEMENT: {
                        int count = reader.getAttributeCount();
                        String numFmtId = null;
                        for (int i = 0; i < count; i++) {
                            String name = reader.getAttributeLocalName(i);
                            String val = reader.getAttributeValue(i);
                            if (name.equals(Constant.STYLE_SHEET_NUM_FMT_ID)) {
                                numFmtId = val;
                            }

                        }
                        if (reader.getLocalName().equals("xf")) {
                        	// For example, xf entries with numFmtId 0, then 14, then none give
                        	// cellFormat [0, 14, 0].
                        	this.cellFormat.add(numFmtId != null ? Integer.parseInt(numFmtId) : 0);
                        }
                        break;
                    }
                    case XMLStreamReader.END_ELEMENT: {
                        if (reader.getLocalName().equals(Constant.STYLE_SHEET_CELL_XFS)) {
                            inCellXfs = false;
                        }
                    }
                }
            }
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }

    }

    /**
     * @param cellStyle
     *            correspond a la clé de cellFormat
     * @return le format de la cellule
     */
    public String getCellFormat(Integer cellStyle) {
        // A null style gives null without any lookup.
        if (cellStyle != null) {
        	//permet de récupérer la clé de numFmts
            Integer numFmtId = this.cellFormat.get(cellStyle);
            // Precondition: cellStyle must be below the number of xf entries read, because
            // List.get throws for an index outside the list.
            if (numFmtId != null) {
            	//on vérifie dans la map numFmtId vers le format
                if (this.numFmts.containsKey(numFmtId)) {
                    // A custom format wins over DataFormat for the same id. For example, with
                    // cellFormat [0, 164] and numFmts holding 164, style 1 returns that custom
                    // code; with id 14 and no custom entry, the DataFormat lookup decides.
                    return this.numFmts.get(numFmtId);
                } else {
                    if (DataFormat.getFormat(numFmtId) != null) {
                        return DataFormat.getFormat(numFmtId);
                    }
                }
            }

        }
        // The result is null when the id is in neither table.
        return null;
    }

}
