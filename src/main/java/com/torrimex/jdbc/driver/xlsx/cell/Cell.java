package com.torrimex.jdbc.driver.xlsx.cell;

/**
 * A cell read from a sheet: its column, its value as text, its style index and its formula.
 * Instances are built by {@link CellFactory}.
 */
public class Cell {

    /** the column index of the cell, from 1 (A is 1) */
    private final int columnIndex;

    /** the value of the cell as text, or null when the cell holds no value */
    private final String cellValue;

    /** the style index of the cell (its s attribute), or null */
    private final Integer style;

    /** the formula of the cell (the text of its f element), or null */
    private final String formula;

    /**
     * Constructor
     * @param columnIndex the column index of the cell, from 1
     * @param cellValue the value of the cell as text, or null
     * @param style the style index of the cell, or null
     * @param formula the formula of the cell, or null
     */
    public Cell(int columnIndex, String cellValue, Integer style, String formula) {
        // All four fields are final and set only here, so a cell does not change once built; the
        // column index is 0 when the xml cell had no r attribute.
        this.columnIndex = columnIndex;
        this.cellValue = cellValue;
        this.style = style;
        this.formula = formula;
    }

    /**
     * @return the value of the cell as text (shared strings resolved, dates as ISO text), or null
     */
    public String getCellValue() {
        return cellValue;
    }

    /**
     * @return the column index of the cell, from 1
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * @return the style index of the cell (its s attribute), or null
     */
    public Integer getStyle() {
        return style;
    }

    /**
     * @return the formula of the cell, or null when it has none (empty for a shared formula
     *         that only refers to its master cell)
     */
    public String getFormula() {
        return formula;
    }
}
