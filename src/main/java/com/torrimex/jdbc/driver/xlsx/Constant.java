/*
 * Holds, as string constants, the local names and fixed values used in the xml of xlsx parts:
 * content types, relationships, workbook, worksheets and styles.
 */
package com.torrimex.jdbc.driver.xlsx;

/**
 * The names of the parts, elements, attributes, relations and content types of the xlsx format
 * that the part classes read.
 */
public final class Constant {

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private Constant() {
    }

    // [Content_Types].xml
    public static final String CONTENT_TYPES_OVERRIDE = "Override";
    public static final String CONTENT_TYPES_PART_NAME = "PartName";
    public static final String CONTENT_TYPES_TYPE = "ContentType";
    public static final String CALC_CHAIN_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml";

    // Relations files
    public static final String RELATION_FOLDER = "_rels";
    /**
     * A part's relationships sit in the _rels folder beside it, in a file named after the part
     * plus .rels, such as xl/_rels/workbook.xml.rels.
     */
    public static final String RELATION_FILE_EXT = ".rels";
    public static final String RELATIONSHIP_ELEMENT_NAME = "Relationship";
    public static final String RELATIONSHIP_ID = "Id";
    public static final String RELATIONSHIP_TYPE = "Type";
    public static final String RELATIONSHIP_TARGET = "Target";
    public static final String RELATIONSHIP_TARGET_MODE = "TargetMode";
    /**
     * A relationship without a TargetMode attribute is Internal, its Target being a path relative
     * to the source part.
     */
    public static final String INTERNAL_TARGET = "Internal";
    public static final String SHARED_STRING_RELATIONS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings";
    public static final String STYLES_RELATIONS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";

    // workbook.xml
    public static final String WORKBOOK_SHEETS = "sheets";
    public static final String SHEET_ID = "sheetId";
    public static final String SHEET_NAME = "name";
    /**
     * A local name only: in workbook.xml it carries the relationships namespace prefix (r:id) and
     * matches a Relationship Id.
     */
    public static final String SHEET_RELATION_ID = "id";
    public static final String WORKBOOK_DEFINED_NAMES = "definedNames";
    public static final String WORKBOOK_DEFINED_NAME = "definedName";
    public static final String WORKBOOK_DEFINED_NAMES_NAME = "name";
    public static final String WORKBOOK_PR = "workbookPr";
    /**
     * When true, serials count from 1904-01-01 instead of the 1900 system.
     */
    public static final String WORKBOOK_PR_DATE_1904 = "date1904";
    public static final String WORKBOOK_CALCPR = "calcPr";
    public static final String WORKBOOK_CALCPR_ID = "calcId";

    // Worksheets
    public static final String SHEET_COLS = "cols";
    public static final String SHEET_DIMENSION = "dimension";
    public static final String SHEET_DATA = "sheetData";
    public static final String REF = "ref";

    // styles.xml
    public static final String STYLE_SHEET_NUM_FMTS = "numFmts";
    public static final String STYLE_SHEET_NUM_FMT_ID = "numFmtId";
    public static final String STYLE_SHEET_NUM_FMT_FORMAT_CODE = "formatCode";
    /**
     * A cell's s attribute indexes the xf entries of cellXfs, each giving a numFmtId found in
     * numFmts or among the built-in formats.
     */
    public static final String STYLE_SHEET_CELL_XFS = "cellXfs";
}
