package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xlsx.XlsxUtils;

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
		// The column letters of the reference give the index, so "C12" gives 3.
		return XlsxUtils.getExcelIndexLetterToInteger(rValue);
	}
    
	
}
