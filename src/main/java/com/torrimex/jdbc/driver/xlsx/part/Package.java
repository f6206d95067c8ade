/*
 * Reads an xlsx zip through an XlsFileHelper and keeps its package-level data: the
 * part-name-to-content-type map, the relations, and the WorkBook found through the officeDocument
 * relation. The constructor calls computeMetaData. That calls refreshPackageParts, which parses
 * [Content_Types].xml and _rels/.rels, then builds the WorkBook and asks it to compute its
 * metadata with the defined names. The calc chain methods find the calc chain part by looking up
 * its content type in contentTypes, so they depend on that map having been filled by a refresh
 * first. parseCalcChain reads the calc chain, while updateCellRefFromCalcChain and
 * removeCellRefFromCalcChain rewrite it event by event into a temporary stream for the same entry.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xlsx.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * An object representation of the zip package (an xlsx file)
 */
public class Package {

    /**
     * The relations read from _rels/.rels, by relation id
     */
    private Map<String, RelationShip> relations = new HashMap<String, RelationShip>();

    /**
     * The map of content types
     * The key of the map is the part name of the file in the zip
     */
    private Map<String, String> contentTypes = new HashMap<String, String>();

    /**
     * Replaced by refreshPackageParts only when workbookPathInZip is set, so a refresh that finds
     * no workbook path keeps the previous WorkBook, or null on the first read.
     */
    private WorkBook workBook;
    /**
     * Target of the last officeDocument relation read; it is never reset, so a later refresh whose
     * rels lack that relation keeps the earlier path.
     */
    private String workbookPathInZip;
    /**
     * Handed unchanged to WorkBook.computeMetaData each time computeMetaData runs.
     */
    private Map<String, Map<String, CustomDefinedName>> definedNames;

    /**
     * The bare file name with every ".xlsx" removed, so "/data/report.xlsx" gives "report".
     */
    private String catalog;

    /**
     * Source of every zip entry stream read here and target of the calc chain rewrites and
     * deletion.
     */
    private XlsFileHelper xlsFileHelper;

    /**
     * Constructor
     * @param xlsFileHelper the helper giving access to the zip entries
     * @param filename the xlsx file name, used to build the catalog name
     * @param definedNames the defined names
     */
    public Package(XlsFileHelper xlsFileHelper, String filename, Map<String, Map<String, CustomDefinedName>> definedNames) throws Exception {
        // Fields are assigned before computeMetaData because the refresh and the workbook metadata
        // read xlsFileHelper and definedNames.
        this.definedNames = definedNames;
        // File.getName drops the directory part before the extension is stripped.
        this.catalog = new File(filename).getName().replace(".xlsx", "");
        this.xlsFileHelper = xlsFileHelper;
        // Errors while reading the package reach the caller through computeMetaData, so no
        // package is built from a zip that cannot be read.
        computeMetaData();
    }

    /**
     * Creates an input factory that does not resolve external entities
     * @return the input factory
     */
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Every reader created in this class goes through this factory, except in
        // removeCellRefFromCalcChain, which uses the factory its caller passes.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /**
     * 
     * @return the instance of XlsFileHelper linked to the package
     */
    public XlsFileHelper getFileHelper() {
        return xlsFileHelper;
    }

    /**
     * Re-read the Content Type map and the _rels/.rels Zip file entry
     * @throws IOException 
     */
    public void refreshPackageParts() throws IOException {
        // The content types stream is parsed before the WorkBook is created, because the WorkBook
        // receives the contentTypes map.
        InputStream contentTypeInputStream = xlsFileHelper.getInputStreamFromZipStream("[Content_Types].xml");
        InputStream relationsInputStream = xlsFileHelper.getInputStreamFromZipStream("_rels/.rels");
        try {
            parseContentType(contentTypeInputStream);
            parseRelationFile(relationsInputStream);
            // Neither map is cleared before parsing, so a refresh merges into earlier entries:
            // keys read again are overwritten, others remain.
            if (workbookPathInZip != null) {
                workBook = new WorkBook(this, contentTypes, workbookPathInZip);
            }
        } catch (Exception e) {
            // Checked parse and workbook errors leave this IOException-declaring method as
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            // The nested finally still closes the content types stream when closing the relations
            // stream throws.
            try {
                if (relationsInputStream != null) relationsInputStream.close();
            } finally {
                if (contentTypeInputStream != null) contentTypeInputStream.close();
            }
        }
    }

    /**
     * The calc chain file is parsed in order to know the cells used in excel formulas
     * @return the references of the cells found in the calc chain
     */
    public Set<String> parseCalcChain() {
        // A set, so a reference listed twice in the calc chain is counted once;
        // removeCellRefFromCalcChain compares against this size.
        Set<String> calcChainCellRef = new HashSet<String>();
        for (String path : contentTypes.keySet()) {
            // Every Override part whose type is the calc chain type is read, and their references
            // are merged into one set.
            if (contentTypes.get(path).equals(Constant.CALC_CHAIN_CONTENT_TYPE)) {
                InputStream calcChainInputStream = null;
                XMLStreamReader reader = null;
                try {
                    // Part names keep their leading slash in the map, while zip entry names do
                    // not, so substring(1) turns "/xl/calcChain.xml" into "xl/calcChain.xml".
                    calcChainInputStream = xlsFileHelper.getInputStreamFromZipStream(path.substring(1));
                    reader = createInputFactory().createXMLStreamReader(calcChainInputStream);
                    while (reader.hasNext()) {
                        int type = reader.next();
                        switch (type) {
                        case XMLStreamReader.START_ELEMENT:
                            // Only the local name is compared, so the element's namespace prefix
                            // does not matter.
                            if ("c".equals(reader.getLocalName())) {
                                int count = reader.getAttributeCount();
                                String name = null;
                                String value = null;
                                for (int i = 0; i < count; i++) {
                                    name = reader.getAttributeLocalName(i);
                                    value = reader.getAttributeValue(i);
                                    if (name.equals("r")) {
                                        calcChainCellRef.add(value);
                                    }
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // a calc chain that cannot be read gives the references read so far
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (calcChainInputStream != null) {
                        try {
                            calcChainInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return calcChainCellRef;
    }

    /**
     * Only Override elements are recorded, keyed by their PartName; Default elements, which map
     * extensions rather than parts, are skipped.
     */
    private void parseContentType(InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = null;
        try {
            reader = createInputFactory().createXMLStreamReader(stream);
            while (reader.hasNext()) {
                int type = reader.next();
                switch (type) {
                case XMLStreamReader.START_ELEMENT:
                    if ( Constant.CONTENT_TYPES_OVERRIDE.equals( reader.getLocalName())) {
                        int count = reader.getAttributeCount();
                        String name;
                        String value;
                        String partName = null;
                        String partType = null;
                        for ( int i = 0; i < count; i++ ) {
                            name = reader.getAttributeLocalName(i);
                            value = reader.getAttributeValue(i);
                            if ( name.equals( Constant.CONTENT_TYPES_PART_NAME)) {
                                partName = value;
                            }
                            if ( name.equals( Constant.CONTENT_TYPES_TYPE)) {
                                partType = value;
                            }
                        }
                        // An Override without a PartName attribute is stored under a null key, and
                        // one without a Type attribute is stored with a null value.
                        contentTypes.put(partName, partType);
                    }
                    break;
                }
            }
        } catch (XMLStreamException e) {
            // A malformed content types part reaches the caller.
            throw e;
        } catch (FactoryConfigurationError e) {
            // Factory configuration errors are rethrown unchanged as well, and the finally still
            // closes the reader.
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Each Relationship start element is handed to processRelationship while the reader still sits
     * on it, so its attributes can be read there.
     */
    private void parseRelationFile(InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = null;
        try {
            reader = createInputFactory().createXMLStreamReader(stream);
            while (reader.hasNext()) {
                int type = reader.next();
                switch (type) {
                case XMLStreamReader.START_ELEMENT:
                    if (Constant.RELATIONSHIP_ELEMENT_NAME.equals( reader.getLocalName())) {
                        processRelationship(reader);
                    }
                    break;
                }
            }
        } finally {
            if (reader != null) {
                // Closing the stream reader leaves the underlying input stream open;
                // refreshPackageParts closes that stream itself.
                reader.close();
            }
        }

    }

    /**
     * Collects one relation's attributes and records it in relations, and also remembers the
     * workbook path when the type ends with officeDocument.
     */
    private void processRelationship(XMLStreamReader reader) {
        String name;
        String value;
        String id = null;
        String relationType = null;
        String target = null;
        String targetMode = null;
        boolean isOfficeDocument = false;
        int count = reader.getAttributeCount();
        for ( int i = 0; i < count; i++ ) {
            name = reader.getAttributeLocalName(i);
            value = reader.getAttributeValue(i);
            if ( name.equals( Constant.RELATIONSHIP_ID )) {
                id = value;
            } else if ( name.equals( Constant.RELATIONSHIP_TYPE )) {
                relationType = value;
                // Only the end of the type URI is tested, so any namespace variant of the
                // officeDocument type matches.
                if ( relationType.endsWith("officeDocument") ) {
                    isOfficeDocument = true;
                }
            } else if ( name.equals( Constant.RELATIONSHIP_TARGET )) {
                target = value;
            } else if ( name.equals( Constant.RELATIONSHIP_TARGET_MODE )) {
                targetMode = value;
            }
            // Applied after each attribute, so without a TargetMode attribute the mode ends as
            // INTERNAL_TARGET, while a TargetMode attribute overwrites that default whatever its
            // position; an element with no attributes keeps null.
            if ( targetMode == null ) {
                targetMode = Constant.INTERNAL_TARGET;
            }
        }
        // When several officeDocument relations exist, the last one read wins.
        if (isOfficeDocument && target != null) {
            workbookPathInZip = target;
        }
        // Keyed by id, so a duplicate id replaces the earlier relation.
        relations.put(id, new RelationShip(id, relationType, target, targetMode));
    }

    public WorkBook getWorkBook() {
        return workBook;
    }

    public void computeMetaData() throws Exception {
        // The order matters: the package parts must be read before the WorkBook exists to receive
        // the defined names.
        refreshPackageParts();
        // If no workbook was ever found, workBook is null here and the failure reaches the
        // caller.
        workBook.computeMetaData(definedNames);
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * Rewrites the r attribute of each calc chain c element through refCellToUpdate, so a map of
     * {"B2"->"B3"} turns <c r="B2" i="1"/> into <c r="B3" i="1"/>, while references not in the map
     * are kept.
     */
    public void updateCellRefFromCalcChain(Map<String, String> refCellToUpdate) throws Exception {
        // Replace the old cell references by the new ones
        for (String path : contentTypes.keySet()) {
            if (contentTypes.get(path).equals(Constant.CALC_CHAIN_CONTENT_TYPE)) {
                InputStream calcChainInputStream = null;
                XMLEventWriter writer = null;
                XMLEventReader reader = null;
                XlsFileHelper.TemporaryOutputStream outStream = null;
                // Fresh factories are created for each matching part; only the input one refuses
                // external entities.
                XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
                XMLInputFactory inFactory = createInputFactory();
                XMLEventFactory eventFactory = XMLEventFactory.newInstance();
                try {
                    calcChainInputStream = xlsFileHelper.getInputStreamFromZipStream(path.substring(1));
                    reader = inFactory.createXMLEventReader(calcChainInputStream);
                    // The rewritten part goes to a temporary stream for the same entry name, and
                    // save is called on it only after the whole document has been copied and
                    // flushed.
                    outStream = xlsFileHelper.getEntryTemporaryOutputStream(path.substring(1));
                    writer = outFactory.createXMLEventWriter(outStream);
                    Stack<XMLEvent> eventStack = new Stack<XMLEvent>();
                    Stack<XMLEvent> newLineEvents = new Stack<XMLEvent>();
                    // False from a c start tag until the next end tag; while false, events are
                    // held back rather than written.
                    boolean write = true;
                    while (reader.hasNext()) {
                        XMLEvent event = reader.nextEvent();
                        switch (event.getEventType()) {
                        case XMLEvent.START_ELEMENT:
                            if ("c".equals(event.asStartElement().getName().getLocalPart())) {
                                // The copy of the c start tag gets no attributes or namespaces of
                                // its own; the attribute events pushed after it supply the
                                // attributes, rebuilt with the local name only, so any attribute
                                // prefix is dropped.
                                XMLEvent newLine = eventFactory.createStartElement(event.asStartElement().getName(), null, null);
                                newLineEvents.push(newLine);
                                write = false;
                                Iterator<Attribute> calcChainAttr = event.asStartElement().getAttributes(); 
                                while (calcChainAttr.hasNext()) {
                                    Attribute attribute = calcChainAttr.next();
                                    String name = attribute.getName().getLocalPart();
                                    String value = attribute.getValue();
                                    if (name.equals("r")) {
                                        if (refCellToUpdate.containsKey(value)) {
                                            newLineEvents.push(eventFactory.createAttribute(name, refCellToUpdate.get(value)));
                                        } else {
                                            newLineEvents.push(eventFactory.createAttribute(name, value));
                                        }
                                    }
                                    else {
                                        newLineEvents.push(eventFactory.createAttribute(name, value));
                                    }
                                }
                            }
                            else {
                                // Non-c start tags are buffered and written at once, because write
                                // is still true when they arrive outside a c element.
                                eventStack.push(event);
                            }
                            break;
                        case XMLEvent.END_ELEMENT:
                            write = true;
                            if ("c".equals(event.asEndElement().getName().getLocalPart())) {
                                // The c end tag closes the copy, so newLineEvents holds the start
                                // tag, its attributes and the end tag in document order.
                                newLineEvents.push(event);
                            }
                            else {
                                eventStack.push(event);
                            }
                            break;
                        default:
                            eventStack.push(event);
                            break;
                        }
                        if (write) {
                            // Events buffered while a c was open, such as text inside it, are
                            // written ahead of the rebuilt c element, and both buffers are emptied
                            // after each flush.
                            eventStack.addAll(newLineEvents);
                            for (XMLEvent stackedEvent : eventStack) {
                                writer.add(stackedEvent);
                            }
                            eventStack.clear();
                            newLineEvents.clear();
                        }
                    }
                    // Flushing before save makes sure events still held by the writer reach
                    // outStream.
                    writer.flush();
                    outStream.save();
                    // Clearing outStream after save keeps the finally block from closing it a
                    // second time.
                    outStream = null;
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (calcChainInputStream != null) {
                        try {
                            calcChainInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Closing the writer does not close outStream, which is still set only when
                    // the rewrite failed.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete all references to the cells in parameter from the calcchain xml file
     * @param inFactory the factory used to read the calc chain
     * @param outFactory the factory used to write the calc chain
     * @param refCellToDelete the set with the cells reference to delete
     */
    public void removeCellRefFromCalcChain(XMLInputFactory inFactory, XMLOutputFactory outFactory, Set<String> refCellToDelete) throws Exception {
        // Takes the factories from the caller, so entity handling for this read depends on how the
        // caller configured inFactory.
        for (String path : contentTypes.keySet()) {
            if (contentTypes.get(path).equals(Constant.CALC_CHAIN_CONTENT_TYPE)) {
                // The decision is made by count only: when refCellToDelete has as many entries as
                // parseCalcChain finds distinct references, for example 3 and 3, the whole entry
                // is deleted instead of rewritten.
                if (refCellToDelete.size() == parseCalcChain().size()) {
                    // all refcell have to be deleted, so there is only to remove the entry
                    xlsFileHelper.deleteEntryInsideZip(path.substring(1));
                } else {
                    InputStream calcChainInputStream = null;
                    XMLEventWriter writer = null;
                    XMLEventReader reader = null;
                    XlsFileHelper.TemporaryOutputStream outStream = null;
                    try {
                        calcChainInputStream = xlsFileHelper.getInputStreamFromZipStream(path.substring(1));
                        reader = inFactory.createXMLEventReader(calcChainInputStream);
                        outStream = xlsFileHelper.getEntryTemporaryOutputStream(path.substring(1));
                        writer = outFactory.createXMLEventWriter(outStream);
                        // Set on each c start tag when its r value is in refCellToDelete, then
                        // consulted at the matching end tag.
                        boolean deleteRef = false;
                        Stack<XMLEvent> eventStack = new Stack<XMLEvent>();
                        boolean write = true;
                        while (reader.hasNext()) {
                            XMLEvent event = reader.nextEvent();
                            // Every event is buffered first, so a c element stays in eventStack
                            // from its start tag to its end tag and can still be dropped.
                            eventStack.push(event);
                            switch (event.getEventType()) {
                            case XMLEvent.START_ELEMENT:
                                if ("c".equals(event.asStartElement().getName().getLocalPart())) {
                                    write = false;
                                    // Reset for each c element, so one deleted reference does not
                                    // carry over to the next element.
                                    deleteRef = false;
                                    Iterator<Attribute> calcChainAttr = event.asStartElement().getAttributes(); 
                                    while (calcChainAttr.hasNext()) {
                                        Attribute attribute = calcChainAttr.next();
                                        String name = attribute.getName().getLocalPart();
                                        String value = attribute.getValue();
                                        if (name.equals("r")) {
                                            if (refCellToDelete.contains(value)) {
                                                deleteRef = true;
                                            }
                                        }
                                    }
                                }
                                break;
                            case XMLEvent.END_ELEMENT:
                                write = true;
                                if (event.asEndElement().getName().getLocalPart().equals("c")) {
                                    if (deleteRef) {
                                        // Only the current c element's events are in the stack
                                        // here, because everything before it was written while
                                        // write was true, so <c r="A1"/> with A1 to delete leaves
                                        // no trace.
                                        eventStack.clear();
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                            if (write) {
                                // Written events are cleared right after, so each event reaches
                                // the writer once.
                                for (XMLEvent stackedEvent : eventStack) {
                                    writer.add(stackedEvent);
                                }
                                eventStack.clear();
                            }
                        }
                        writer.flush();
                        outStream.save();
                        outStream = null;
                        // Returns after the first calc chain part that is rewritten, so later
                        // matching parts in contentTypes are not visited.
                        return;
                    } finally {
                        // Reader close failures are only printed, so they never hide an exception
                        // from the rewrite.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (calcChainInputStream != null) {
                            try {
                                calcChainInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closing the writer does not close outStream, which is still set only
                        // when the rewrite failed.
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Non-null only when the method failed before save, since a successful
                        // rewrite clears outStream before returning.
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } 
                }
            }
        }       
    }

}
