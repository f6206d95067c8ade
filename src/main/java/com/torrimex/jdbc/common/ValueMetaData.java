package com.torrimex.jdbc.common;

/**
 * 
 * One Value of a PreparedStmt, that could be a parameter not yet filled as well
 *
 */
public class ValueMetaData {

    /**
     * -1 means no SQL type was given, the case for unbound parameters.
     */
    int sqlDataType=-1;
    public int getSqlDataType() {
        return sqlDataType;
    }

    boolean isParameter = false;
    public boolean isParameter() {
        return isParameter;
    }


    /**
     * Constructor used when a statement refers to a parameter that has not been bound.
     *
     */
    public ValueMetaData(){
        // Marks a placeholder whose value and type remain unset.
        this.isParameter = true;
    }
    
    /**
     * Constructor used to fill a parameter value
     *
     * @param object
     * @param sqlDataType
     */
    public ValueMetaData(Object object,int sqlDataType){
        this.sqlDataType = sqlDataType;
        value=object;
    }

    Object value;

    /**
     * Return the value.
     */
    public Object getValue() {
        return this.value;
    }

}
