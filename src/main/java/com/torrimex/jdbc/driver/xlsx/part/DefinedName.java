package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xlsx.XlsxUtils;

public class DefinedName {


    private int rowStart ;
    private int rowEnd ;
    private int columnStart ;
    private int columnEnd ;
    protected String name ;
    private String sheetName ;

    /**
     * this method build the object DefinedName.
     * @param name
     * @param sheetNameAndRange
     */
    public DefinedName(String name, String sheetNameAndRange) {
    	// The name is stored before parsing, so it is already set if the range turns out to be
    	// malformed and the constructor throws.
    	this.name = name;
        this.parseSheetNameAndRange(sheetNameAndRange);
    }

    /**
     * Splits "sheet!range" into the sheet name and the bounds of the range.
     * @param sheetNameAndRange
     */
    private void parseSheetNameAndRange(String sheetNameAndRange) {
        // Only the first two pieces around "!" are read. Input without "!" makes split[1] throw
        // ArrayIndexOutOfBoundsException, and anything after a second "!" is ignored.
        String[] split = sheetNameAndRange.split("!");
        // A sheet name that Excel quotes, such as 'Sales 2024', is read without its quotes, and a
        // doubled quote inside it stands for one.
        this.sheetName = split[0].matches("'.+'") ? split[0].substring(1, split[0].length() - 1).replace("''", "'") : split[0] ;
        // All four bounds are parsed from the same range text, so they always describe one
        // rectangle.
        this.columnStart = XlsxUtils.getColumnStartFromTableDelimiter(split[1]);
        this.columnEnd = XlsxUtils.getColumnEndFromTableDelimiter(split[1]);
        this.rowStart = XlsxUtils.getRowStartFromTableDelimiter(split[1]);
        this.rowEnd = XlsxUtils.getRowEndFromTableDelimiter(split[1]);
    }

    /**
     * this method get the name
     * @return name
     */
    public String getName( ) {
        return this.name ;
    }

    /**
     * this method returns the colum end (ddefined name) as integer
     * @return column end of the defined name
     */
    public int getColumnEnd() {
        return this.columnEnd;
    }

    /**
     * this method returns the coulum start (ddefined name) as integer
     * @return column start of the defined name
     */
    public int getColumnStart() {
        return this.columnStart;
    }

    /**
     * this method returns the row end (ddefined name) as integer
     * @return row end of the defined name
     */
    public int getRowEnd() {
        return this.rowEnd;
    }

    /**
     * this method returns the row start (ddefined name) as integer
     * @return row start of the defined name
     */
    public int getRowStart() {
        return this.rowStart;
    }

    /**
     * @return the sheetName
     */
    public String getSheetName() {
        return this.sheetName;
    }
}
