package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil;
import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.Constant;
import com.torrimex.jdbc.driver.xlsx.XlsxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * This class contains all informations relative to a workbook
 *
 */
public class WorkBook {
    /**
     * Package for the WorkBook
     */
    private Package zipPackage;
    /**
     * Container of Sheets informations
     */
    private Map<String, Sheet> sheets;
    /**
     * Status for all the sheets
     * false means the data are not review
     * on the sheet
     */
    private HashMap<String, Boolean> sheetsComputingStatus;
    /**
     * The shared string data
     */
    private SharedString sharedString;
    /**
     * Container of RelationShip informations
     */
    private Map<String, RelationShip> relations;
    /**
     * Defined names data
     */
    private Map<String, DefinedName> definedNames;
    /**
     * Container of customs defined name informations
     */
    private HashMap<String, CustomDefinedName> customDefinedNames;
    /**
     * Container of all defined tables in a workbook
     */
    private Map<String, DefinedTable> definedTables;
    /**
     * The style of the WorkBook
     */
    private StyleSheet style;
    /**
     * The path inside the zip
     * to the current workbook relevant folder
     */
    private String workbookFolder;
    /**
     * The boolean to indicate if we have the 1904 dates System for the workBook
     *
     * The date system is specified in the workbook.xml file as an
     * attribute to the workbookPr element. The function
     * is1904DateSystem() can be used to determine which date system is
     * used by the current workbook.
     */
    private boolean is1904DateSystem;
    /**
     * WorkBook Path in Zip
     */
    private String workbookPathInZip;
    /**
     * the defined names name generator
     */
    private ColumnNameGeneratorUtil definedNameGenerator;

    /**
     * Constructor for the WorkBook
     *
     * @param zipPackage
     * @param contentTypes
     * @param workbookPathInZip
     */
    public WorkBook(Package zipPackage, Map<String, String> contentTypes, String workbookPathInZip) {
        this.zipPackage = zipPackage;
        sheets = new HashMap<String, Sheet>();
        // An empty shared string table stands in until the relations name a shared strings part.
        sharedString = new SharedString(0, 0, new HashMap<Integer, String>(), this);
        relations = new HashMap<String, RelationShip>();
        definedNames = new HashMap<String, DefinedName>();
        definedTables = new HashMap<>();
        customDefinedNames = new HashMap<String, CustomDefinedName>();
        sheetsComputingStatus = new HashMap<String, Boolean>();
        is1904DateSystem = false;
        this.workbookPathInZip = workbookPathInZip;
        this.definedNameGenerator = new ColumnNameGeneratorUtil(ColumnNameGeneratorUtil.Style.PRESERVE);
    }

    /**
     * Creates an input factory that does not resolve DTDs nor external entities
     *
     * @return XMLInputFactory
     */
    private static XMLInputFactory newInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities and DTDs are turned off on every reader made here, so parsing never
        // fetches outside content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return factory;
    }

    /**
     * Getter for zipPackage
     *
     * @return Package zipPackage
     */
    public Package getPackage() {
        return zipPackage;
    }

    /**
     * Initializes the workbook folder and parses
     * the relations file of the workbook
     */
    public void refreshWorkbookParts() throws Exception {
        InputStream relationStream = null;
        try {

            initWorkbookFolder();
            relationStream = zipPackage.getFileHelper().getInputStreamFromZipStream(getWorkBookRelFile(workbookPathInZip));
            parseRelations(relationStream);
        } finally {
            if (relationStream != null) {
                try {
                    relationStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Initialize the WorkBookFolder
     */
    private void initWorkbookFolder() {
        // With no separator lastSeparator is -1 and substring throws, so the workbook path must
        // contain a folder.
        int lastSeparator = Math.max(workbookPathInZip.lastIndexOf('/'), workbookPathInZip.lastIndexOf('\\'));
        workbookFolder = workbookPathInZip.substring(0, lastSeparator);
    }

    /**
     * Gives the path of the rels file of the workbook
     */
    private String getWorkBookRelFile(String workbookPathInZip) {
        //Path to the rels file excluded filename
        int lastSeparator = Math.max(workbookPathInZip.lastIndexOf('/'), workbookPathInZip.lastIndexOf('\\'));
        // For "xl/workbook.xml" this gives the folder, the relations folder, then "workbook.xml"
        // plus the relations file extension.
        return workbookFolder + '/' + Constant.RELATION_FOLDER + '/' + workbookPathInZip.substring(lastSeparator
                + 1) + Constant.RELATION_FILE_EXT;
    }

    /**
     * To get all the data from the workbook.xml file
     *
     * @throws Exception
     */
    public void parseWorkBook() throws Exception {
        XMLStreamReader reader = null;
        InputStream workbookStream = null;
        try {
            workbookStream = zipPackage.getFileHelper().getInputStreamFromZipStream(workbookPathInZip);
            reader = newInputFactory().createXMLStreamReader(workbookStream);
            while (reader.hasNext()) {
                int type = reader.next();
                switch (type) {
                case XMLStreamConstants.START_ELEMENT:
                    if (Constant.WORKBOOK_SHEETS.equals(reader.getLocalName())) {
                        processSheets(reader);
                    } else if (Constant.WORKBOOK_DEFINED_NAMES.equals(reader.getLocalName())) {
                        processDefinedNames(reader);
                    } else if (Constant.WORKBOOK_PR.equals(reader.getLocalName())) {
                        processWorkbookPr(reader);
                    }
                    break;
                }
            }

            parseDefinedTables();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (workbookStream != null) {
                try {
                    workbookStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gives the file name of a path, without its folder and extension
     */
    private String getTemporaryFileName(final String tempFilePath) {
        String temporaryFileName = tempFilePath;
        if (temporaryFileName.contains("/")) {
            int index = temporaryFileName.lastIndexOf("/");
            temporaryFileName = temporaryFileName.substring(index + 1);
        }
        if (temporaryFileName.contains(".")) {
            // The name is cut at the first dot, so "sheet1.xml.rels" and "sheet1.xml" both give
            // "sheet1"; this is what lets sheet, rels and table files be matched.
            int index = temporaryFileName.indexOf(".");
            temporaryFileName = temporaryFileName.substring(0, index);
        }
        return temporaryFileName;
    }

    /**
     * Loads the defined tables of the package and links each one to its sheet
     */
    private void parseDefinedTables() throws Exception {
        Set<String> temporaryFilesNames = zipPackage.getFileHelper().getTemporaryFilesNames();
        if (temporaryFilesNames != null) {
            Map<String, Set<String>> tableRelations = new HashMap<>();
            Map<String, DefinedTable> definedTablePerFiles = new HashMap<>();

            for (String temporaryFile : temporaryFilesNames) {
                // Tables are found by their fixed folder in the package rather than through the
                // workbook relations.
                if (temporaryFile.startsWith(DefinedTable.TABLE_FOLDER) && temporaryFile.endsWith(DefinedTable.XML_EXTENSION)) {
                    DefinedTable definedTable = new DefinedTable(zipPackage, temporaryFile);
                    if (null != definedTable) {
                        this.definedTables.put(definedTable.getName(), definedTable);
                        String temporaryFileName = getTemporaryFileName(temporaryFile);
                        definedTablePerFiles.put(temporaryFileName, definedTable);
                    }

                } else if (temporaryFile.startsWith(DefinedTable.RELATION_FOLDER) && temporaryFile.endsWith(DefinedTable.REL_EXTENSION)) {
                    memoizeTableRelations(temporaryFile, tableRelations);
                }
            }
            Map<String, Sheet> sheetsPerFile = new HashMap<>();
            for (Sheet sheet : getSheets().values()) {
                String pathInZip = sheet.getPathInsideZip();
                // get temporary file name (file name without folder and extension)
                String temporaryFileName = getTemporaryFileName(pathInZip);
                sheetsPerFile.put(temporaryFileName, sheet);
            }

            // A rels file with no matching sheet yields a null sheet, which is then set on its
            // tables.
            for (Entry<String, Set<String>> tableRelation : tableRelations.entrySet()) {
                final String sheetFileName = tableRelation.getKey();
                final Sheet sheet = sheetsPerFile.get(sheetFileName);
                final Set<String> tableFiles = tableRelation.getValue();
                for (final String tableFile : tableFiles) {
                    final DefinedTable table = definedTablePerFiles.get(tableFile);
                    if (null != table) {
                        table.setSheet(sheet);
                    }
                }
            }
        }
    }

    /**
     * Reads a sheet rels file and stores the names of its relation targets
     * under the sheet file name
     */
    private void memoizeTableRelations(final String relationFile, final Map<String, Set<String>> tableRelations) throws Exception {
        if (null != relationFile) {
            String sheetFileName = getTemporaryFileName(relationFile);
            Set<String> tables = new HashSet<>();
            tableRelations.put(sheetFileName, tables);
            XMLStreamReader reader = null;
            InputStream stream = null;
            try {
                stream = zipPackage.getFileHelper().getInputStreamFromZipStream(relationFile);
                reader = newInputFactory().createXMLStreamReader(stream);
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (XMLStreamConstants.START_ELEMENT == event) {
                        String markup = reader.getLocalName();
                        int attributesNumber = reader.getAttributeCount();
                        if (Constant.RELATIONSHIP_ELEMENT_NAME.equals(markup)) {
                            String fileName = null;
                            for (int index = 0; index < attributesNumber; index++) {
                                String attributeName = reader.getAttributeLocalName(index);
                                if (Constant.RELATIONSHIP_TARGET.equals(attributeName)) {
                                    fileName = reader.getAttributeValue(index);
                                    break;
                                }
                            }
                            if (null != fileName) {
                                fileName = getTemporaryFileName(fileName);
                            }

                            // Every relationship target is added, not only tables; a Relationship
                            // with no Target adds null to the set.
                            tables.add(fileName);
                        }
                    }
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * To process all the Defined Names
     *
     * @param reader
     */
    private void processDefinedNames(XMLStreamReader reader) {
        boolean insideDefinedNames = true;
        try {
            StringBuilder builder = new StringBuilder(100);
            String definedName = null;
            while (reader.hasNext() && insideDefinedNames) {
                int type = reader.next();
                switch (type) {
                case XMLStreamConstants.START_ELEMENT:
                    int count = reader.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String name = reader.getAttributeLocalName(i);
                        String value = reader.getAttributeValue(i);
                        if (name.equals(Constant.WORKBOOK_DEFINED_NAMES_NAME)) {
                            // The builder is reset when a new definedName starts, so text between
                            // names does not leak into the next range.
                            builder.setLength(0);
                            definedName = value;
                        }
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                    builder.append(reader.getText());
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if (reader.getLocalName().equals(Constant.WORKBOOK_DEFINED_NAME)) {
                        String sheetNameAndRange = builder.toString();
                        String[] split = sheetNameAndRange.split("!");
                        // Names with broken references or without a range separator are skipped,
                        // so a single-cell name is never kept; so are names that are no cell
                        // range of one sheet (print titles, whole columns, formulas, several areas).
                        if (!sheetNameAndRange.contains("#REF") && sheetNameAndRange.contains(":") && split.length == 2
                                && XlsxUtils.getColumnStartFromTableDelimiter(split[1]) != null) {
                            // The generator makes the key unique among names already added, so a
                            // repeated name gets a new key while the DefinedName keeps the name
                            // from the file.
                            definedNames.put(definedNameGenerator.addColumnName(definedName), new DefinedName(definedName, sheetNameAndRange));
                        }
                    } else if (reader.getLocalName().equals(Constant.WORKBOOK_DEFINED_NAMES)) {
                        insideDefinedNames = false;
                    }
                    break;
                }
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    /**
     * To process all the tag with local name workbookPr in workbook.xml
     *
     * @param reader
     */
    private void processWorkbookPr(XMLStreamReader reader) {
        // The reader stands on the workbookPr start element, whose attributes hold the settings.
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            // The attribute is an XML boolean: "1" or "true" turns on the 1904 date system, and
            // false stays the default.
            if (name.equals(Constant.WORKBOOK_PR_DATE_1904) && (value.equals("1") || value.equals("true"))) {
                is1904DateSystem = true;
            }
        }
    }

    /**
     * To process all the tag with local name sheets in workbook.xml
     * and put all the informations of Sheets under WorkBook
     *
     * @param reader
     */
    private void processSheets(XMLStreamReader reader) {
        boolean insideSheets = true;
        try {
            while (reader.hasNext() && insideSheets) {
                int type = reader.next();
                switch (type) {
                case XMLStreamConstants.START_ELEMENT:
                    String sheetId = null;
                    String sheetName = null;
                    String sheetRelationId = null;
                    int count = reader.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String name = reader.getAttributeLocalName(i);
                        String value = reader.getAttributeValue(i);
                        if (name.equals(Constant.SHEET_ID)) {
                            sheetId = value;
                        } else if (name.equals(Constant.SHEET_NAME)) {
                            sheetName = value;
                        } else if (name.equals(Constant.SHEET_RELATION_ID)) {
                            sheetRelationId = value;
                        }
                    }
                    // Relations must already be loaded, as refreshWorkbookParts does before
                    // parseWorkBook; a sheet whose relation id is absent from relations fails with
                    // a NullPointerException.
                    sheets.put(sheetName,
                            new Sheet(this, sheetId, sheetName, sheetRelationId, getWorkBookDependencyFilePath(relations.get(sheetRelationId).getTarget())));
                    // Each sheet starts as not computed so computeSheetData parses its data only
                    // once.
                    sheetsComputingStatus.put(sheetName, false);
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if (reader.getLocalName().equals(Constant.WORKBOOK_SHEETS)) {
                        insideSheets = false;
                    }
                    break;
                }
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    /**
     * To read the relations of the specified rels file
     *
     * @param stream
     * @throws Exception
     */
    private void parseRelations(InputStream stream) throws Exception {
        XMLStreamReader reader = null;
        try {
            reader = newInputFactory().createXMLStreamReader(stream);
            while (reader.hasNext()) {
                int type = reader.next();
                switch (type) {
                case XMLStreamConstants.START_ELEMENT:
                    if (Constant.RELATIONSHIP_ELEMENT_NAME.equals(reader.getLocalName())) {
                        processRelationship(reader);
                    }
                    break;
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * To process a Relationship of the workbook rels file
     *
     * @param reader
     * @throws Exception
     */
    private void processRelationship(XMLStreamReader reader) throws Exception {
        int count = reader.getAttributeCount();
        String id = null;
        String relationType = null;
        String target = null;
        String targetMode = null;
        boolean isSharedString = false;
        boolean isStyle = false;
        for (int i = 0; i < count; i++) {
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            if (name.equals(Constant.RELATIONSHIP_ID)) {
                id = value;
            } else if (name.equals(Constant.RELATIONSHIP_TYPE)) {
                relationType = value;
                if (relationType.equals(Constant.SHARED_STRING_RELATIONS)) {
                    isSharedString = true;
                } else if (relationType.equals(Constant.STYLES_RELATIONS)) {
                    isStyle = true;
                }
            } else if (name.equals(Constant.RELATIONSHIP_TARGET)) {
                target = value;
            } else if (name.equals(Constant.RELATIONSHIP_TARGET_MODE)) {
                targetMode = value;
            }
            // This check runs inside the attribute loop, so targetMode is fixed to the internal
            // default from the first attribute on unless TargetMode is the first attribute read.
            if (targetMode == null) {
                targetMode = Constant.INTERNAL_TARGET;
            }
            // Because this sits inside the attribute loop, the shared strings file may be parsed
            // again for each attribute read after both Type and Target are known.
            if (isSharedString && target != null) {
                parseSharedString(target);
            }
            if (isStyle && target != null) {
                style = new StyleSheet(this, getWorkBookDependencyFilePath(target));
            }
            // The relation is stored once per attribute, so only the entry written after the last
            // attribute holds all values; an id still unset at that point is stored under a null
            // key.
            relations.put(id, new RelationShip(id, relationType, target, targetMode));
        }
    }

    /**
     * Get the Path to Workbook Dependent File
     *
     * @param filePath
     * @return
     */
    private String getWorkBookDependencyFilePath(String filePath) {
        return workbookFolder + '/' + filePath;
    }

    /**
     * To get all the shared string data from the sharedStrings.xml file
     * and set the sharedString attribute
     *
     * @param target
     * @throws Exception
     */
    private void parseSharedString(String target) throws Exception {
        InputStream sharedStringStream = null;
        XMLStreamReader reader = null;
        try {
            sharedStringStream = zipPackage.getFileHelper().getInputStreamFromZipStream(getWorkBookDependencyFilePath(target));
            reader = newInputFactory().createXMLStreamReader(sharedStringStream);
            boolean insideSi = false;
            StringBuilder builder = new StringBuilder(100);
            // Shared strings are indexed from 0 in document order, the index cells use to refer to
            // them.
            Integer i = 0;
            int count = 0;
            int uniqueCount = 0;

            Map<Integer, String> sharedStringMap = new LinkedHashMap<>();
            while (reader.hasNext()) {
                int type = reader.next();

                switch (type) {
                case XMLStreamConstants.START_ELEMENT:
                    String tagName = reader.getLocalName();
                    switch (tagName) {
                    case SharedString.ENTRY_TAG:
                        builder.setLength(0);
                        insideSi = true;
                        break;
                    case SharedString.ROOT_TAG:
                        int attributesNumber = reader.getAttributeCount();
                        for (int attributeIndex = 0; attributeIndex < attributesNumber; attributeIndex++) {
                            String attributeName = reader.getAttributeLocalName(attributeIndex);
                            String attributeValue = reader.getAttributeValue(attributeIndex);
                            switch (attributeName) {
                            case SharedString.COUNT_TAG:
                                count = Integer.valueOf(attributeValue);
                                break;
                            case SharedString.UNIQUE_COUNT_TAG:
                                uniqueCount = Integer.valueOf(attributeValue);
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    break;
                case XMLStreamConstants.CHARACTERS:
                    // Only text inside si is collected; all text runs of one si are joined into a
                    // single string.
                    if (insideSi) {
                        builder.append(reader.getText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if (SharedString.ENTRY_TAG.equals(reader.getLocalName())) {
                        sharedStringMap.put(i++, builder.toString());
                        insideSi = false;
                    }
                    break;
                }
            }
            // The counts read from the sst element are passed through as given and are not checked
            // against the number of strings read.
            sharedString = new SharedString(count, uniqueCount, sharedStringMap, this);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // sharedStringStream is not null-checked; if opening it failed, the resulting
                // NullPointerException is caught and printed.
                sharedStringStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the name of the WorkBook Folder
     *
     * @return String
     */
    public String getWorkbookFolder() {
        return workbookFolder;
    }

    /**
     * Gives the list of all sheet names
     *
     * @return List<String>
     */
    public List<String> getSheetNames() {
        // The list is a copy, so changing it does not change the sheets of the workbook.
        return new ArrayList<String>(sheets.keySet());
    }

    /**
     * Gives the sheet with the specified sheetName
     *
     * @param sheetName
     * @return Sheet
     */
    public Sheet getSheet(String sheetName) {
        // A name in brackets such as "[3]" selects the sheet whose relation id is "rId3", not the
        // third sheet by position; a non-numeric value throws NumberFormatException.
        if (sheetName.startsWith("[") && sheetName.endsWith("]")) {
            Integer idx = Integer.valueOf(sheetName.substring(1, sheetName.length() - 1));
            for (String str : sheets.keySet()) {
                Sheet sheet = sheets.get(str);
                if (sheet.getRelationId().replace("rId", "").equals(String.valueOf(idx))) {
                    return sheet;
                }
            }
        } else {
            for (String str : sheets.keySet()) {
                if (str.equalsIgnoreCase(sheetName)) {
                    return sheets.get(str);
                }
            }
        }
        return null;
    }

    /**
     * To get the sharedStrings
     *
     * @return SharedString
     */
    public SharedString getSharedString() {
        return sharedString;
    }

    /**
     * To get the style of the WorkBook
     *
     * @return StyleSheet
     */
    public StyleSheet getStyle() {
        return style;
    }

    /**
     * To know whether the date System is 1904
     *
     * @return boolean (true for 1904 date system)
     */
    public boolean is1904DateSystem() {
        return is1904DateSystem;
    }

    /**
     * Loads the relations, sheets and defined names of the workbook,
     * then adds the custom defined names.
     *
     * @param definedNames
     *
     * @throws Exception
     */

    public void computeMetaData(Map<String, Map<String, CustomDefinedName>> definedNames) throws Exception {
        // Order matters: relations must be read before the workbook so sheets can resolve their
        // targets, and custom names come last so the generator gives file names their keys first.
        refreshWorkbookParts();
        parseWorkBook();
        addCustomDefinedNames(definedNames);

    }

    /**
     * Adds the custom defined names of the package catalog
     *
     * @param definedNames
     */
    private void addCustomDefinedNames(Map<String, Map<String, CustomDefinedName>> definedNames) {
        if (definedNames != null) {
            for (String catalog : definedNames.keySet()) {
                // Only custom names registered under this package catalog are added; they share
                // the generator with file names, so a clash gets a new name.
                if (catalog.equals(getPackage().getCatalog())) {
                    for (CustomDefinedName customDefinedName : definedNames.get(catalog).values()) {
                        String definedName = definedNameGenerator.addColumnName(customDefinedName.getName());
                        // The custom name object itself is renamed, so the caller sees the
                        // generated name too.
                        customDefinedName.setName(definedName);
                        customDefinedNames.put(definedName, customDefinedName);
                        // Custom names are also stored with the defined names so getDefinedName
                        // finds both kinds.
                        this.definedNames.put(definedName, customDefinedName);
                    }
                }
            }
        }
    }

    /**
     * To compute all SheetData corresponding to
     * the specified sheet name
     *
     * @param sheetName
     */
    public void computeSheetData(String sheetName) throws XlsException {
        // Sheet names are matched exactly here, unlike getSheet which ignores case.
        if (sheets.containsKey(sheetName) && !sheetsComputingStatus.get(sheetName)) {
            sheets.get(sheetName).parseSheet(false, false, true);
            sheetsComputingStatus.put(sheetName, true);
        }
    }

    /**
     * To get the custom defined name with the specified defined name
     *
     * @param definedName
     * @return CustomDefinedName
     */
    public CustomDefinedName getCustomDefinedName(String definedName) {
        for (String str : customDefinedNames.keySet()) {
            if (str.equalsIgnoreCase(definedName)) {
                return customDefinedNames.get(str);
            }
        }
        return null;
    }

    /**
     * The liste of all Custom definedName
     */
    public Set<String> getCustomDefinedNames() {
        return customDefinedNames.keySet();
    }

    /**
     * To get the defined name with the specified defined
     *
     * @param definedName
     * @return DefinedName
     */
    public DefinedName getDefinedName(String definedName) {
        for (String str : definedNames.keySet()) {
            if (str.equalsIgnoreCase(definedName)) {
                return definedNames.get(str);
            }
        }
        return null;
    }

    /**
     * To get the defined table with the specified name
     *
     * @param definedTableName
     * @return DefinedTable, or null if not found
     */
    public DefinedTable getDefinedTable(String definedTableName) {
        DefinedTable definedTable = null;
        if (null != this.definedTables) {
            // Lookup by table name is exact and case-sensitive, unlike defined name lookup.
            definedTable = this.definedTables.get(definedTableName);
        }
        return definedTable;
    }

    /**
     * To get the defined name List
     *
     * @return Set<String>
     */
    public Set<String> getDefinedNames() {
        // The returned set is the live key set of the map, not a copy.
        return definedNames.keySet();
    }

    /**
     * To increment the definedName that must be updated after inserting rows
     *
     * @param inFactory
     * @param outFactory
     * @param nameToUpdate
     * @param offset
     * @throws Exception
     */
    public void incrementDefinedName(XMLInputFactory inFactory, XMLOutputFactory outFactory, String nameToUpdate, int offset) throws Exception {
        DefinedName definedName = getDefinedName(nameToUpdate);
        // A name whose range starts and ends on the same row is left unchanged; only multi-row
        // ranges grow when rows are inserted.
        if (definedName != null && definedName.getRowStart() != definedName.getRowEnd()) {
            XMLEventWriter writer = null;
            XMLEventReader reader = null;
            XlsFileHelper.TemporaryOutputStream outStream = null;
            InputStream workbookStream = null;

            // Creating an event factory
            final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
            try {

                workbookStream = zipPackage.getFileHelper().getInputStreamFromZipStream(workbookPathInZip);

                // Opening the InputStream in a EventReader
                reader = inFactory.createXMLEventReader(workbookStream);
                outStream = zipPackage.getFileHelper().getEntryTemporaryOutputStream(workbookPathInZip);

                // Opening a XML Event writer over the temporary output stream
                writer = outFactory.createXMLEventWriter(outStream);

                boolean updatingDefinedName = false;
                Stack<XMLEvent> eventStack = new Stack<XMLEvent>();

                StringBuilder builder = new StringBuilder(100);
                // Iterating over XML nodes
                while (reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (Constant.WORKBOOK_DEFINED_NAME.equals(event.asStartElement().getName().getLocalPart())) {
                            Iterator<Attribute> definedNameAttr = event.asStartElement().getAttributes();
                            while (definedNameAttr.hasNext()) {
                                Attribute attribute = definedNameAttr.next();
                                String name = attribute.getName().getLocalPart();
                                String value = attribute.getValue();
                                // Matching on the name attribute is exact and case-sensitive here,
                                // whereas getDefinedName matches ignoring case.
                                if (name.equals(Constant.WORKBOOK_DEFINED_NAMES_NAME) && value.equals(nameToUpdate)) {
                                    builder.setLength(0);
                                    updatingDefinedName = true;
                                }
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (Constant.WORKBOOK_DEFINED_NAME.equals(event.asEndElement().getName().getLocalPart()) && updatingDefinedName) {
                            String sheetNameAndRange = builder.toString();
                            builder.setLength(0);
                            if (!sheetNameAndRange.contains("#REF")) {
                                if (!eventStack.isEmpty()) {
                                    // The stack holds at most the held-back CHARACTERS event of
                                    // the range text; it is popped so the rewritten text replaces
                                    // it instead of being written as well.
                                    eventStack.pop();
                                }

                                // Creating a pattern
                                Pattern p = Pattern.compile("[0-9]+$");
                                // Creating a matcher with an input string
                                Matcher m = p.matcher(sheetNameAndRange);
                                Integer definedNameRowNumber = 0;
                                if (m.find()) {
                                    definedNameRowNumber = Integer.parseInt(m.group());
                                }

                                // The digits are cut by the length of the parsed number, so
                                // leading zeros such as "010" would leave a "0" behind; with no
                                // trailing digits the number is 0 and nothing is cut.
                                sheetNameAndRange = sheetNameAndRange.substring(0, sheetNameAndRange.length() - String.valueOf(definedNameRowNumber).length());
                                sheetNameAndRange = sheetNameAndRange + (definedNameRowNumber + offset);
                                eventStack.push(eventFactory.createCharacters(sheetNameAndRange));
                            }
                            // A name of the same name with a broken reference is written back as it
                            // was read, and the events after it are written again.
                            updatingDefinedName = false;
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        builder.append(event.asCharacters().getData());
                        break;
                    }
                    // Events are held back while the defined name is being updated
                    eventStack.push(event);
                    if (!updatingDefinedName) {
                        // Stack iteration runs from bottom to top, so the held-back events are
                        // written in the order they were read.
                        for (XMLEvent stackedEvent : eventStack) {
                            writer.add(stackedEvent);
                        }
                        eventStack.clear();
                    }
                }

                // Flush the XML writer
                writer.flush();
                // save() runs only after a full pass without error; setting outStream to null
                // afterwards keeps the finally block from closing it again.
                outStream.save();
                outStream = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (workbookStream != null) {
                    try {
                        workbookStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Closing the writer does not close outStream, which is still set only when the
                // rewrite failed.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rewrites the calcPr element of the workbook with its calcId set to 0
     *
     * @throws Exception
     */
    public void unsetCalcCompleted() throws Exception {
        XMLEventWriter writer = null;
        XMLEventReader reader = null;
        XlsFileHelper.TemporaryOutputStream outStream = null;
        InputStream workbookStream = null;

        XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
        XMLInputFactory inFactory = newInputFactory();

        // Creating an event factory
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        try {

            workbookStream = zipPackage.getFileHelper().getInputStreamFromZipStream(workbookPathInZip);

            // Opening the InputStream in a EventReader
            reader = inFactory.createXMLEventReader(workbookStream);
            outStream = zipPackage.getFileHelper().getEntryTemporaryOutputStream(workbookPathInZip);

            // Opening a XML Event writer over the temporary output stream
            writer = outFactory.createXMLEventWriter(outStream);

            Stack<XMLEvent> eventStack = new Stack<XMLEvent>();

            // Iterating over XML nodes
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                switch (event.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if (Constant.WORKBOOK_CALCPR.equals(event.asStartElement().getName().getLocalPart())) {
                        boolean isCalcId = false;

                        Iterator<Attribute> calcPr = event.asStartElement().getAttributes();
                        XMLEvent newEvent = null;
                        List<Attribute> attributes = new ArrayList<Attribute>();
                        while (calcPr.hasNext()) {
                            Attribute attribute = calcPr.next();
                            String name = attribute.getName().getLocalPart();

                            // When calcId is present the start element is rebuilt with that
                            // attribute set to "0"; every other attribute of calcPr is kept.
                            if (name.equals(Constant.WORKBOOK_CALCPR_ID)) {
                                attributes.add(eventFactory.createAttribute(name, "0"));
                                isCalcId = true;
                            } else {
                                attributes.add(attribute);
                            }
                        }
                        newEvent = eventFactory.createStartElement(event.asStartElement().getName(), attributes.iterator(), null);

                        if (!isCalcId) {
                            eventStack.push(event);
                        } else {
                            eventStack.push(newEvent);
                        }

                    } else {
                        eventStack.push(event);
                    }
                    break;
                default:
                    eventStack.push(event);
                    break;
                }
                // Each event is written as soon as it is read; the stack never holds more than one
                // event between flushes.
                for (XMLEvent stackedEvent : eventStack) {
                    writer.add(stackedEvent);
                }
                eventStack.clear();
            }

            // Flush the XML writer
            writer.flush();
            outStream.save();
            outStream = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (workbookStream != null) {
                try {
                    workbookStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Closing the writer does not close outStream, which is still set only when the rewrite
            // failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * @return the sheets
     */
    public Map<String, Sheet> getSheets() {
        return this.sheets;
    }

    /**
     * @return the definedTables
     */
    public Map<String, DefinedTable> getDefinedTables() {
        return this.definedTables;
    }

}
