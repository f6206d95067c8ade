package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xlsx.XlsxUtils;
import com.torrimex.jdbc.driver.xlsx.cell.Cell;
import com.torrimex.jdbc.driver.xlsx.cell.CellFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * A row is cell collection that contains value (text, date, boolean, ...) of xlsx sheet
 */
public class Row {

	/**
	 * the cells (values) of the row, by column index
	 */
	private Map<Integer, Cell> cells;
	
	/**
	 * the index of the row in the xlsx sheet
	 */
	private int rowIndex;
	
	private WorkBook workbook;

	/** the highest column index read in the row */
	private int lastColumnIndex;
	
	/**
	 * Starts true and turns false only when a parsed cell within the column range yields a
	 * non-null value.
	 */
	private boolean isAnEmptyRow = true;
		
	/**
	 * 
	 * Constructor
	 * @param workbook the workbook
	 * @param reader the reader
	 * @param rowIndex the row index
	 * @param startColumn the column to start to extract value
	 * @param endColumn the column to end to extract value, -1 for no limit
	 * @param parseRow indicate if the row is parsed
	 * @param propertyFieldsNumber not used
	 */
	public Row(WorkBook workbook, XMLStreamReader reader, int rowIndex, int startColumn, int endColumn, boolean parseRow, int propertyFieldsNumber) throws XMLStreamException {
		this.workbook = workbook;
		cells = new HashMap<Integer, Cell>();
		this.rowIndex = rowIndex;
		if (parseRow) {
			// When parseRow is false the reader is left unmoved and the row holds no cells.
			parseRow(reader, startColumn, endColumn);
		}
	}

	/**
	 * Constructor
	 * @param rowIndex the row index
	 */
	public Row(int rowIndex) {
		cells = new HashMap<Integer, Cell>();
		this.rowIndex = rowIndex;
	}

	/**
	 * @return the lastColumnIndex
	 */
	public int getLastColumnIndex() {
		return lastColumnIndex;
	}
	
	private void parseRow(XMLStreamReader reader, int startColumn, int endColumn) throws XMLStreamException{
		try{
			boolean rowParsing = true;
			// Reading stops at the row's end tag, or at the first cell to the left of startColumn
			// when an end limit is set and that column is past it.
			while(reader.hasNext()  && rowParsing) {
				int type = reader.next();
				switch (type){
				case XMLStreamReader.START_ELEMENT:					
					if(reader.getLocalName().equals("c")) {
						String cellRef = null;
						Integer style = null;
						String t = null;
						int count = reader.getAttributeCount();
						for (int i = 0; i < count; i++){
							String name = reader.getAttributeLocalName(i);
							String value = reader.getAttributeValue(i);
							
							if(name.equals("r"))
								cellRef = value;
							else if(name.equals("s"))
								style = Integer.parseInt(value);
							else if(name.equals("t"))
								t = value;							
						}
						// The column index comes from the cell reference "r"; a cell with no "r"
						// attribute passes null to the conversion.
						int columnIndex = XlsxUtils.getExcelIndexLetterToInteger(cellRef);
						if(startColumn <= columnIndex) {							
							if(endColumn == -1 || columnIndex <= endColumn)
							{
								// The factory reads the cell's content from the same reader, so
								// the stream keeps moving forward past the cell.
								Cell cell = CellFactory.createCellFromXml( workbook, reader, cellRef, style, t);
								
								cells.put(columnIndex, cell);
								// A cell with a null value is still stored, so getCell can return
								// a cell whose value is null.
								if(cell.getCellValue() != null)
									this.isAnEmptyRow = false;
								
								// lastColumnIndex holds the highest column index read, not a count, so
								// cells in columns 2 and 7 give 7.
								if(lastColumnIndex < columnIndex) {
									lastColumnIndex =  columnIndex;
								}
							}							
						}
						else {
							if(endColumn != -1 && columnIndex > endColumn) {
								rowParsing = false;								
							}
						}
					}
					continue;
				case XMLStreamReader.END_ELEMENT:
					if(reader.getLocalName().equals("row")) {
						rowParsing = false;
					}
					continue;
				}
			}

		}catch(XMLStreamException e){
			throw e;
		}

	}
	public Cell getCell(int columnIndex){
		return cells.get(columnIndex);
	}
	
	public void addCell(){
		
	}

	/**
	 * @return the rowIndex
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Removes all the cells of the row
	 */
	public void clear(){
		cells.clear();
	}
	
	/**
	 * @return the cells
	 */
	public Collection<Cell> getCells() {
		return cells.values();
	}

	/**
	 * @return the isAnEmptyRow
	 */
	public boolean isAnEmptyRow() {
		
		// A row without any stored cell counts as empty even when it was never parsed.
		return cells.isEmpty() || isAnEmptyRow;

	}

	/**
	 * Reads the events up to the end of the row to know if one of its cells holds a value element.
	 * The values are not parsed, so a row reported as not empty may still hold no value.
	 * @param eventReader the reader
	 * @param startColumn not used
	 * @param endColumn not used
	 * @return true if the row is empty, false in other case
	 */
	public static boolean isAnEmptyRow(XMLEventReader eventReader, int startColumn, int endColumn) throws XMLStreamException {
		boolean isAnEmptyRow = true;
		try {
			boolean rowParsing = true;
			// The events up to the row end tag are read, so a row is judged by all its cells.
			while(eventReader.hasNext() && rowParsing) {
				XMLEvent event =  eventReader.nextEvent();
				switch (event.getEventType()) {	
				case XMLEvent.START_ELEMENT:
					if(event.asStartElement().getName().getLocalPart().equals("v")) {
						isAnEmptyRow = false;
						continue;
					}
					// An inline string "is" element counts as a value just like "v".
					if(event.asStartElement().getName().getLocalPart().equals("is")) {
						isAnEmptyRow = false;
					}
					continue;
				case XMLEvent.END_ELEMENT:
					if(event.asEndElement().getName().getLocalPart().equals("row")) {
						rowParsing = false;
						continue;
					}

				}
			}
		} catch (XMLStreamException e) {
			throw e;
		}
		
		return isAnEmptyRow;
	}

	public Cell getFirstCell() {
		// Column indexes are sorted since the HashMap has no order; an empty row throws
		// IndexOutOfBoundsException here.
		List<Integer> cellIdx = new ArrayList<Integer>(cells.keySet());
		Collections.sort(cellIdx);
		return cells.get(cellIdx.get(0));
	}
}
