/*
 * Exposes the inherited XLSX driver under this package, adding no behavior.
 */
package com.drarara.xdi.jdbc.excel;

public class XLSXDriver extends com.torrimex.jdbc.driver.excel.XLSXDriver {

}
