package com.torrimex.jdbc.driver.xlsx.part;

/**
 * A defined name given on the connection URL rather than in the workbook.
 */
public class CustomDefinedName extends DefinedName {

    /**
     * @param name the name
     * @param sheetNameAndRange the sheet and its range, such as Sheet1!$A$1:$B$3
     */
    public CustomDefinedName(String name, String sheetNameAndRange) {
        super(name, sheetNameAndRange);
    }

    /**
     * The workbook renames a custom name that clashes with a name it already has.
     */
    public void setName(String name) {
        // This writes the inherited field directly, so DefinedName must keep name non-final and
        // visible to this subclass.
        this.name = name;
    }
}
