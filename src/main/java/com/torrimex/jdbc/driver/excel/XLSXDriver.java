/*
 * JDBC driver that registers itself with DriverManager when the class loads and opens spreadsheet
 * connections for URLs carrying its prefix. connect rewrites the legacy prefix, turns the rest
 * into a file URL and checks the path against the chosen path type. It then derives the catalog
 * and folder, reads options from the query string, and passes everything to XlsConnection. Any
 * failure along the way is rethrown as an XlsException that names the URL.
 */
package com.torrimex.jdbc.driver.excel;

import com.torrimex.jdbc.common.tools.ColumnNameGeneratorUtil;
import com.torrimex.jdbc.driver.xls.internal.IWorkbookControler;
import com.torrimex.jdbc.driver.xls.xls.XlsConnection;
import com.torrimex.jdbc.driver.xls.xls.XlsException;
import com.torrimex.jdbc.driver.xlsx.part.CustomDefinedName;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class XLSXDriver implements Driver {
	
	/**
	 * Both prefixes are accepted, but connect rewrites the legacy one to this form first, so only
	 * this prefix is stripped later.
	 */
	static final String urlFormat = "jdbc:drarara:excel://";
	static final String legacyUrlFormat = "jdbc:torrimex:excel://";

	
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 111;

	
	 
	/**
	 * connect reads P_COMPUTE_FORMULA, P_COLUMN_NAMING_STYLE, P_FORCE_OBJECT_CASE and
	 * P_FORCE_COLUMN_SIZE from the URL query as key=value, and P_DEFINED_NAME as key:value.
	 */
	public final static String P_COMPUTE_FORMULA = "recomputeFormula";
	public final static String P_COLUMN_NAMING_STYLE = "columnNameStyle";
	
	public final static String P_METADATA_SHEET_NAME = "metaSheetName";
	public final static String P_METADATA_FILE_PATH = "metaFilePath";
	
	public final static String P_FORCE_COLUMN_SIZE = "forceColumnSize";
	public final static String P_DEFINED_NAME = "definedNamed";
	public static final String P_FORCE_OBJECT_CASE = "forceColumnCase";
	public final static String P_USER = "user";
	public final static String P_PASSWORD = "password";

	
	
	static {
		// Registration runs once, when the class is initialised, so loading the class is enough
		// for DriverManager to offer this driver. A failure becomes a RuntimeException that aborts
		// class initialisation.
		try {
			// Register the driver.
			DriverManager.registerDriver(new XLSXDriver());
		} catch (SQLException e) {
			throw new RuntimeException(Messages.getString("XLSXDriver.0")); //$NON-NLS-1$
		}
	}
	
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		try {
			
			// Generate the connection 
			if(url.startsWith(legacyUrlFormat)) url = url.replace(legacyUrlFormat, urlFormat);
			// A URL of another driver is no concern of this one: null lets DriverManager try the others.
			if(!url.startsWith(urlFormat)) return null;

			
			
			url = "file:"+url.replace("\\", "/").replace(urlFormat,"");
			
			URL netUrl = new URL(url);

			String pathString = netUrl.getPath();
		
			if(pathString==null || pathString.isEmpty()) 
				throw new Exception(Messages.getString("XLSXDriver.2")+Messages.getString("XLSXDriver.3")+Messages.getString("XLSXDriver.4")+urlFormat+Messages.getString("XLSXDriver.5")+P_COMPUTE_FORMULA+Messages.getString("XLSXDriver.6")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

			
        
			// pathType comes from the Properties, not the URL, and must name a PATH_TYPE constant
			// exactly, or valueOf throws and connect fails. Without it, a path ending in ".xlsx"
			// in any case is a FILE and anything else a FOLDER.
			String pathTypeStr = info.getProperty("pathType",null);
			IWorkbookControler.PATH_TYPE pathType = null;
			if(null != pathTypeStr) {
				pathType = IWorkbookControler.PATH_TYPE.valueOf(pathTypeStr);
			}
			else {
				pathType = pathString.toUpperCase().endsWith(".XLSX") ? IWorkbookControler.PATH_TYPE.FILE : IWorkbookControler.PATH_TYPE.FOLDER;
			}

			// Every type requires the path to exist. FOLDER also requires a directory and FILE a
			// regular file, while LEGACY is checked only for existence.
			File pathFile = new File(pathString);
			if(!pathFile.exists()) {
				throw new XlsException(
						Messages.getString("XLSXDriver.pathError0")
						+pathString
						+Messages.getString("XLSXDriver.pathError4")
						);
			}
			if(pathType == IWorkbookControler.PATH_TYPE.FOLDER) {
				if(!pathFile.isDirectory()) {			
					throw new XlsException(
							Messages.getString("XLSXDriver.pathError0")
							+pathString
							+Messages.getString("XLSXDriver.pathError1")
							+Messages.getString("XLSXDriver.pathError2.0")
							+Messages.getString("XLSXDriver.pathError3")
							);
				}
			}
			else if(pathType == IWorkbookControler.PATH_TYPE.FILE) {
				if(!pathFile.isFile()) {
					throw new XlsException(
							Messages.getString("XLSXDriver.pathError0")
							+pathString
							+Messages.getString("XLSXDriver.pathError1")
							+Messages.getString("XLSXDriver.pathError2.1")
							+Messages.getString("XLSXDriver.pathError3")
							);
				}
			}
			
    
			String catalog = null;
			File catalogsFolder = null;
			
			// FILE uses the workbook's name as the catalog and its parent as the folder. FOLDER
			// and LEGACY leave the catalog null; LEGACY picks file or folder by the ".xlsx"
			// ending, as the default above does.
			if(null != pathType) {
				switch(pathType) {
				case FILE:
					catalog = pathFile.getName();
					catalogsFolder = pathFile.getParentFile();
					
					break;
				case FOLDER:
					catalogsFolder = pathFile;
					break;
				case LEGACY:
					boolean isFile = pathString.toUpperCase().endsWith(".XLSX");
					catalogsFolder = isFile ? pathFile.getParentFile() : pathFile;
					break;
				}
			}
			
			
			
			
			
			// Defaults for keys the query omits: formulas are recomputed, column size is not
			// forced, and style and case stay null. No key sets lockUntilConnectionIsClose, so it
			// stays false.
			boolean recomputeFormula = true;
			Integer columnSize = null;
			String columnNameStyle = null;
			ColumnNameGeneratorUtil.Case forceColumnCase = null;
			boolean lockUntilConnectionIsClose = false;
			Map<String,Map<String,CustomDefinedName>> definedNames = new HashMap<String,Map<String,CustomDefinedName>>();


			String query = netUrl.getQuery();
			// A null query becomes one empty segment that matches no key. Each segment is tested
			// against every key, so a repeated key overwrites the earlier value.
			for(String s : (query == null ? "" : query).split("&")){ //$NON-NLS-1$
				// parseBoolean never throws: any value other than "true", ignoring case, turns
				// recomputation off.
				if(s.startsWith(P_COMPUTE_FORMULA+"=")) recomputeFormula = Boolean.parseBoolean(s.replace(P_COMPUTE_FORMULA+"=","")); //$NON-NLS-1$ //$NON-NLS-2$
				if(s.startsWith(P_COLUMN_NAMING_STYLE+"=")) columnNameStyle = s.replace(P_COLUMN_NAMING_STYLE+"=",""); //$NON-NLS-1$ //$NON-NLS-2$
				// valueOf needs exactly UPPER or LOWER. Any other value throws and is reported by
				// the outer catch, as is a non-numeric column size.
				if(s.startsWith(P_FORCE_OBJECT_CASE+"=")) forceColumnCase = ColumnNameGeneratorUtil.Case.valueOf(s.replace(P_FORCE_OBJECT_CASE+"=","")); //$NON-NLS-1$ //$NON-NLS-2$
				if(s.startsWith(P_FORCE_COLUMN_SIZE+"=")) columnSize = Integer.parseInt(s.replace(P_FORCE_COLUMN_SIZE+"=","")); //$NON-NLS-1$ //$NON-NLS-2$
				// The entry has the form NAME=CATALOG.RANGE, and each part may be in double
				// quotes. For example, definedNamed:Totals="book.xlsx".Sheet1$!$A$1:$B$3 gives
				// name "Totals", catalog "book.xlsx", sheet "Sheet1$" and stored range
				// "Sheet1!$A$1:$B$3". The quotes matter here, since an unquoted catalog ends at
				// its first dot.
				if(s.startsWith(P_DEFINED_NAME+":")) {	//$NON-NLS-1$
					String definedNameToParse = s.replace(P_DEFINED_NAME+":",""); //$NON-NLS-1$ // Get rid of the defined name key
					String sheetName = ""; //$NON-NLS-1$
					String definedName = ""; //$NON-NLS-1$
					String definedNameCatalog = ""; //$NON-NLS-1$
					String definedNameRange = ""; //$NON-NLS-1$
					try {
						// Get the defined name first
						if(definedNameToParse.startsWith("\"")) { // Name between quotes //$NON-NLS-1$
							// The closing quote is searched for after the opening one, so +1 maps
							// its index back. With no closing quote the end index is 0, below the
							// start, so substring throws and the catch reports an invalid defined
							// name.
							definedName = definedNameToParse.substring(1,definedNameToParse.substring(1).indexOf("\"")+1); // Get rid of quotes //$NON-NLS-1$
							definedNameToParse = definedNameToParse.substring(definedName.length()+3); // 2 quotes + the equals separator
						} else { // Unquoted defined name
							definedName=definedNameToParse.substring(0,definedNameToParse.indexOf("=")); //$NON-NLS-1$
							definedNameToParse=definedNameToParse.substring(definedName.length()+1); // +1 for equals separator
						}
						
						// Then get the Catalog
						if(definedNameToParse.startsWith("\"")) { // Catalog between quotes //$NON-NLS-1$
							definedNameCatalog = definedNameToParse.substring(1,definedNameToParse.substring(1).indexOf("\"")+1); // Get rid of quotes //$NON-NLS-1$
							definedNameToParse = definedNameToParse.substring(definedNameCatalog.length()+3); // 2 quotes + the dot separator
						} else { // Unquoted catalog
							definedNameCatalog=definedNameToParse.substring(0,definedNameToParse.indexOf(".")); //$NON-NLS-1$
							definedNameToParse=definedNameToParse.substring(definedNameCatalog.length()+1); // +1 for dot separator
						}
						
						// Then get the definition
						
						if(definedNameToParse.startsWith("\"")) { // Ref between quotes //$NON-NLS-1$
							definedNameRange = definedNameToParse.substring(1,definedNameToParse.length()-1); // Get rid of quotes //$NON-NLS-1$
						} else { // Unquoted ref
							definedNameRange = definedNameToParse;
						}
						
					} catch (Exception e) {
						// The message shows what was left of the text when parsing stopped, which
						// is not always the whole entry.
						throw new XlsException("Invalid defined name: "+definedNameToParse); //$NON-NLS-1$
					}
					
					/*** Extract the table name and Generates the table range ***/
					// Sheet names (--> tables) are the part of the reference before the last exclamation mark
					// Ex: definedName=Sheet1$!$A$1:$B$3
					// The sheet name must end with '$', which is cut from the range
					sheetName = definedNameRange.substring(0, definedNameRange.lastIndexOf("!")); //$NON-NLS-1$
					// Reaching this check needs a '!' in the range. Without one, lastIndexOf gives
					// -1, the substring above throws, and the outer catch reports the URL as
					// invalid.
					if(!sheetName.endsWith("$")) throw new XlsException("Invalid table name: "+sheetName); //$NON-NLS-1$ //$NON-NLS-2$
					definedNameRange = definedNameRange.substring(0, definedNameRange.lastIndexOf("!")-1)+definedNameRange.substring(definedNameRange.lastIndexOf("!"), definedNameRange.length()); //$NON-NLS-1$ //$NON-NLS-2$

					// Defined names are grouped by catalog, and a repeated name in the same
					// catalog replaces the earlier one.
					if(definedNames.containsKey(definedNameCatalog)) {
						definedNames.get(definedNameCatalog).put(definedName, new CustomDefinedName(definedName, definedNameRange));
					} else {
						HashMap<String,CustomDefinedName> catalogDefinedNameMap = new HashMap<>();
						catalogDefinedNameMap.put(definedName, new CustomDefinedName(definedName, definedNameRange));
						definedNames.put(definedNameCatalog, catalogDefinedNameMap);
					}
				}
			}

			// valueOf needs exactly FLAT, PRESERVE or NORMALIZE. Without the key, a null style is
			// passed on.
			ColumnNameGeneratorUtil.Style style = (columnNameStyle != null) ? ColumnNameGeneratorUtil.Style.valueOf(columnNameStyle) : null;

			// info is passed on whole, so properties such as user and password reach the
			// connection although connect does not read them.
			return new XlsConnection(
					catalog, 
					catalogsFolder, 
					info, 
					recomputeFormula, 
					style, 
					forceColumnCase, 
					null, 
					null, 
					columnSize, 
					lockUntilConnectionIsClose,
					definedNames,
					pathType
				);
			
			
		} catch (Exception e) {
			// By this point url may already be the rewritten "file:" form, depending on how far
			// parsing got.
			throw new XlsException("The url "+url+" is not valid : "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		DriverManager.println("TorrimexXLSDriver.acceptURL: " + url); //$NON-NLS-1$
		// Only the prefix is checked, so an accepted URL can still fail in connect.
		return (url.startsWith(urlFormat) || url.startsWith(legacyUrlFormat));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return null;
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
