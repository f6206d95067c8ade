package com.torrimex.jdbc.driver.xlsx.part;

class RowAttribute {
	private String rValue;
	private String sValue;
	private String tValue;
	
	public RowAttribute(String rValue, String sValue,String tValue) {
		this.rValue = rValue;
		this.sValue = sValue;
		this.tValue = tValue;
	}
	/**
	 * @return the rValue
	 */
	public String getrValue() {
		return rValue;
	}
	/**
	 * @return the sValue
	 */
	public String getsValue() {
		return sValue;
	}
	/**
	 * @return the tValue
	 */
	public String gettValue() {
		return tValue;
	}
	
	public Integer getColumnIdx() {
		// Everything but digits and dots is removed, so "C12" gives 12, the row number of the
		// reference rather than its column.
		return Integer.valueOf(rValue.replaceAll("[^\\d.]", ""));
	}
    
	
}
