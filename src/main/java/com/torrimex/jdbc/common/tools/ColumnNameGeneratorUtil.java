/*
 * Builds unique column names one at a time: addColumnName picks a routine by style, formatCase
 * sets the letter case, and each result goes into the map of counts and the ordered list that
 * getColumnNames returns. FLAT and NORMALIZE strip characters and give repeats a suffix such as
 * "_2". PRESERVE keeps the characters and appends a bare number. All state belongs to the
 * instance, so one generator numbers one set of columns.
 */
package com.torrimex.jdbc.common.tools;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColumnNameGeneratorUtil {

	public static enum Style {
		FLAT, PRESERVE, NORMALIZE
	}
	
	public static enum Case {
		UPPER, LOWER;
	}
	
	
	/**
	 * Keys are generated base names. In FLAT and NORMALIZE the value counts how often that base
	 * arrived; in PRESERVE it holds the last suffix handed out, or 0.
	 */
	private HashMap<String, Integer> map = new HashMap<>();
	private List<String> finalColumnNames = new ArrayList<>();
	private Style style = Style.FLAT;
	private Case forceColumnCase;
	
	
	/**
	 * A forced case overrides the style. Without one, FLAT lowers the name, NORMALIZE raises it
	 * and PRESERVE leaves it as given.
	 */
	private String formatCase(String baseColName){
		
		if(forceColumnCase != null){
			if(forceColumnCase.equals(Case.LOWER)){
				baseColName = baseColName.toLowerCase();
			}else if(forceColumnCase.equals(Case.UPPER)){
				baseColName = baseColName.toUpperCase();
			}
		}else if(style == Style.FLAT){
			baseColName = baseColName.toLowerCase();
		}else if(style == Style.NORMALIZE){
			baseColName = baseColName.toUpperCase();
		}else if(style == Style.PRESERVE){
			// do nothing....
		}
		return baseColName;
	}
	
	/**
	 * A null style keeps the FLAT default, and in the second constructor a null case leaves the
	 * style to decide the case.
	 */
	public ColumnNameGeneratorUtil(Style s) {
		if(s != null){
			this.style = s;
		}
	}
	
	public ColumnNameGeneratorUtil(Style s, Case forceColumnCase) {
		if(s != null){
			this.style = s;
		}
		if(forceColumnCase != null){
			this.forceColumnCase = forceColumnCase;
		}
	}




	public String addColumnName(String baseColName ){
		if(style == Style.PRESERVE)
			return addColumnNameODBC(baseColName);
		else if(style == Style.NORMALIZE)
			return addColumnNameNormalized(baseColName);
		else
			return addColumnNameGOOGLE(baseColName);
	}
	
	
	/**
	 * Normalized names hold only ASCII letters and digits, so a suffixed name such as "ID_2" can
	 * never equal a later base and need not be stored: "Id" then "id" give "ID" and "ID_2".
	 */
	private String addColumnNameNormalized(String baseColName) {
		String colName= normalizeColumnName(baseColName);
		Integer i = map.get(colName);
		if(i != null) {
			i++;
			map.put(colName,i);
			colName = colName+"_"+i;
		} else {
			map.put(colName,1);
		}
		finalColumnNames.add(colName);
		return colName;
	}
	
	
	/**
	 * The filter drops underscores from every base, so a suffixed name cannot clash with a later
	 * base: in FLAT, "Name" then "NAME" give "name" and "name_2".
	 */
	private String addColumnNameGOOGLE(String baseColName){
		String colName= formatColumnName(baseColName);
		Integer i = map.get(colName);
		if(i != null) {
			i++;
			map.put(colName,i);
			colName = colName+"_"+i;
		} else {
			map.put(colName,1);
		}
		finalColumnNames.add(colName);
		return colName;
	}
	

	
	/**
	 * Matching ignores case, so "Id" after "ID" becomes "Id1"; the suffixed name is stored with
	 * count 0 so a later clash with it gets its own suffix, and a suffix that a name already
	 * added holds is skipped: "A", "A1", "A" become A, A1, A2.
	 */
	private String addColumnNameODBC(String baseColName) {
		baseColName = formatCase(baseColName); 
		Integer i = null;
		for (String columnName : map.keySet()) {
			if (columnName != null) {
				if (columnName.equalsIgnoreCase(baseColName)) { 
					i = map.get(columnName);
				}
			}
		}

		if (i != null) {
			i++;
			while (map.keySet().stream().anyMatch((baseColName + i)::equalsIgnoreCase)) {
				i++;
			}
			map.put(baseColName, i);
			baseColName = baseColName + i;
			map.put(baseColName, 0);
		} else {
			map.put(baseColName, 0);
		}
		finalColumnNames.add(baseColName);
		return baseColName;
	}
	
	
	/**
	 * Returns the live list rather than a copy, in the order the names were added.
	 */
	public List<String> getColumnNames(){
		return finalColumnNames;
	}
	

    /**
     * In NORMALIZE, "Émile Zola" is raised, split by NFD into letters and accents, stripped of the
     * U+0300–U+036F marks and then of the space, giving "EMILEZOLA".
     */
    private String normalizeColumnName(String baseColName) {
        return Normalizer.normalize(formatCase(baseColName), Normalizer.Form.NFD)
                .replaceAll("[\u0300-\u036F]", "")
                .replaceAll("[^a-zA-Z0-9]", "");
    }
	
	private String formatColumnName(String colName){
		// The lower-case name is filtered, then given its case, so that a forced UPPER case keeps
		// the letters.
		String res =colName.toLowerCase();
		res = res.replaceAll("[^a-z0-9\\-\\.	àáâãäåçèéêëìíîïðñòóôõöøùúûüýñþÿ]","");
		return formatCase(res);
	}

	/**
	 * Static, so it needs no generator. For FLAT it removes each "_" plus digits, turning "name_2"
	 * back into "name"; names in other styles come back as they are.
	 */
	public static String unformatColumnName(Style style,String colName){
		if(style == Style.FLAT){
			if(colName.matches(".*_[0-9]*")) colName = colName.replaceAll("_[0-9]*","");
		}
		return colName;
	}
	
	/**
	 * In FLAT a name is supported only if lowering and filtering leave it unchanged: "Price"
	 * passes, while "unit_price" fails because the underscore is dropped. Other styles accept any
	 * name.
	 */
	public boolean supportColumnName(String columnName){ 
		if(style == Style.FLAT){
			String res = columnName.toLowerCase();
			res = res.replaceAll("[^a-z0-9\\-\\.	àáâãäåçèéêëìíîïðñòóôõöøùúûüýñþÿ]","");
			return res.equals(columnName.toLowerCase()); 
		}
		return true;
	}

}
