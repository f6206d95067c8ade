package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xls.xls.XlsException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;

/**
 * Keeps the shared strings of an xlsx workbook as two matching maps, index to value and value to
 * index, so a cell can go from index to text and a new value can be looked up or given the next
 * index.
 */
public class SharedString {
    /**
     * Total number of string references added, duplicates included; written out as the count
     * attribute.
     */
    private int count;

    /**
     * Number of distinct values and also the next free index, so indexes run from 0 to uniqueCount
     * - 1 when it is written out.
     */
    private int uniqueCount;

    /** Ensemble de toutes les valeurs connues. Permet de gagner du temps pour savoir rapidement si une valeur existe déjà */
    private Set<String> knownValues = new HashSet<>();

    /** Mapping indexe -> valeur */
    private Map<Integer, String> sharedStringIndexToValue = new LinkedHashMap<>();

    /** Mapping valeur -> index */
    private Map<String, Integer> sharedStringValueToIndex = new LinkedHashMap<>();

    public static final String ROOT_TAG = "sst";
    public static final String ENTRY_TAG = "si";
    public static final String COUNT_TAG = "count";
    public static final String UNIQUE_COUNT_TAG = "uniqueCount";

    private static final String PATH_INSIDE_ZIP = "xl/sharedStrings.xml";

    private static final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
    private static final XMLOutputFactory xmlFactory = XMLOutputFactory.newInstance();

    private static final QName ROOT_QNAME = new QName(ROOT_TAG);
    private static final QName ENTRY_QNAME = new QName(ENTRY_TAG);
    private static final QName VALUE_QNAME = new QName("t");

    private static final StartElement ROOT_START = eventFactory.createStartElement(ROOT_QNAME, null, null);
    private static final Namespace NAMESPACE = eventFactory.createNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final StartElement ENTRY_START = eventFactory.createStartElement(ENTRY_QNAME, null, null);
    private static final StartElement VALUE_START = eventFactory.createStartElement(VALUE_QNAME, null, null);

    private static final EndElement ROOT_END = eventFactory.createEndElement(ROOT_QNAME, null);
    private static final EndElement ENTRY_END = eventFactory.createEndElement(ENTRY_QNAME, null);
    private static final EndElement VALUE_END = eventFactory.createEndElement(VALUE_QNAME, null);

    /**
     * When the given map holds the same value at several indexes, putIfAbsent keeps the first
     * index met, so addValue hands back that index for the value. The next free index is the
     * number of strings read, whatever uniqueCount the part gives (the attribute is optional).
     */
    SharedString(int count, int uniqueCount, Map<Integer, String> sharedString, WorkBook workbook) {
        this.count = count;
        this.uniqueCount = sharedString.size();
        this.sharedStringIndexToValue.putAll(sharedString);
        this.knownValues.addAll(sharedString.values());
        for (Map.Entry<Integer, String> entry : sharedString.entrySet()) {
            Integer index = entry.getKey();
            String value = entry.getValue();
            this.sharedStringValueToIndex.putIfAbsent(value, index);
        }
    }

    /**
     * Renvoie la valeur associée à l'index donné
     * 
     * @param index
     * @return
     */
    public String getValue(Integer index) {
        return this.sharedStringIndexToValue.get(index);
    }

    /**
     * Permet d'ajouter une nouvelle valeur à la liste des valeurs partagées. Si la valeur existe déjà, son index est retourné. Sinon à l'index unique de la
     * valeur sera retourné.
     * 
     * @param value
     * @return
     */
    public int addValue(String value) {
        // Every call is counted, even for a value already stored, so adding "a", "b", "a" gives
        // count 3 and uniqueCount 2.
        this.count++;
        int index;

        // A new value takes index uniqueCount before the counter moves on, so the first value
        // added to an empty table gets 0 and the next one 1.
        if (!this.knownValues.contains(value)) {
            this.knownValues.add(value);
            this.sharedStringIndexToValue.put(this.uniqueCount, value);
            this.sharedStringValueToIndex.put(value, this.uniqueCount);
            index = this.uniqueCount;
            this.uniqueCount++;
        } else {
            // Only reached for a value already in knownValues, which means it was put in the
            // value-to-index map by the constructor or by an earlier call.
            index = this.sharedStringValueToIndex.get(value);
        }
        return index;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return this.count;
    }

    /**
     * @return the uniqueCount
     */
    public int getUniqueCount() {
        return this.uniqueCount;
    }

    /**
     * Writes the sst root with the count and uniqueCount attributes, followed by one si/t entry
     * per index, into a temporary copy of xl/sharedStrings.xml.
     */
    public void write(XlsFileHelper fileHelper) throws XlsException {
        XlsFileHelper.TemporaryOutputStream outStream = null;
        XMLEventWriter writer = null;
        boolean written = false;
        try {
            try {
                outStream = fileHelper.getEntryTemporaryOutputStream(PATH_INSIDE_ZIP);
                writer = xmlFactory.createXMLEventWriter(outStream);
                writer.add(ROOT_START);
                writer.add(NAMESPACE);
                writer.add(eventFactory.createAttribute(COUNT_TAG, String.valueOf(this.count)));
                writer.add(eventFactory.createAttribute(UNIQUE_COUNT_TAG, String.valueOf(this.uniqueCount)));
                // Indexes are written in order from 0 to uniqueCount - 1, because a cell points to
                // a shared string by its position in the list.
                for (int index = 0; index < this.uniqueCount; index++) {
                    writer.add(ENTRY_START);
                    writer.add(VALUE_START);
                    writer.add(eventFactory.createCharacters(getValue(index)));
                    writer.add(VALUE_END);
                    writer.add(ENTRY_END);
                }
                writer.add(ROOT_END);
                written = true;
            } catch (Exception e) {
                throw new XlsException(e);
            }
        } finally {
            // The writer is flushed and closed before the stream, so all buffered XML reaches the
            // file before save() closes it and registers it as the entry's new content. A part
            // left unfinished by a failure is closed without being saved.
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (outStream != null) {
                    outStream.flush();
                    if (written) {
                        outStream.save();
                    }
                    outStream.close();
                }
            } catch (Exception e) {
                throw new XlsException(e);
            }
        }
    }

}
