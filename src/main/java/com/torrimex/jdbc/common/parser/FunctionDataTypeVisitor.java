/*
 * Finds the SQL type of a one-column conversion call such as to_date(col) and reports it through
 * addColumn. visit(Function) stores the function name and then visits the argument list, which
 * must hold exactly one Column. visit(Column) compares the stored name against the enum labels,
 * ignoring case, and calls addColumn once with the column, the alias given at construction and the
 * matching java.sql.Types code.
 */
package com.torrimex.jdbc.common.parser;

import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;

public abstract class FunctionDataTypeVisitor extends AbstractVisitor {
	/**
	 * Both the NUMERIC and NUMBER labels map to Types.NUMERIC. A function name that matches no
	 * label adds no column.
	 */
	public enum FUNCTION_DATA_TYPE {
		TIMESTAMP("to_timestamp"), DATE("to_date"), TIME("to_time"), BOOLEAN("to_boolean"), NUMERIC("to_numeric"), NUMBER("to_number");

		public String dataTypeLabel;

		private FUNCTION_DATA_TYPE(String dataTypeLabel) {
			this.dataTypeLabel = dataTypeLabel;
		}

		public String getDataTypeLabel() {
			return dataTypeLabel;
		}
	}

	private String functionName;
	private String alias;

	public FunctionDataTypeVisitor(String alias) {
		this.alias = alias;
	}

	/**
	 * More than one argument throws. An empty list makes get(0) throw IndexOutOfBoundsException,
	 * and an argument that is not a plain Column, such as a string literal, fails the cast with
	 * ClassCastException.
	 */
	public void visit(ExpressionList expressionList) {
		if (expressionList.getExpressions().size() > 1) {
			throw new RuntimeException(Messages.getString("FunctionDataTypeVisitor.0"));
		} else {
			((Column) expressionList.getExpressions().get(0)).accept(this);
		}

	}

	public void visit(Function function) {
		functionName = function.getName();
		function.getParameters().accept(this);

	}

	/**
	 * Depends on visit(Function) having set functionName first; if it is reached another way,
	 * functionName is null and equalsIgnoreCase throws. Example: TO_DATE(created) AS d gives
	 * addColumn(created, "d", Types.DATE).
	 */
	public void visit(Column tableColumn) {
		if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.TIMESTAMP.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.TIMESTAMP);
		} else if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.BOOLEAN.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.BOOLEAN);
		} else if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.DATE.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.DATE);
		} else if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.TIME.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.TIME);
		} else if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.NUMERIC.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.NUMERIC);
		} else if (functionName.equalsIgnoreCase(FUNCTION_DATA_TYPE.NUMBER.getDataTypeLabel())) {
			addColumn(tableColumn, alias, java.sql.Types.NUMERIC);
		}

	}

	public abstract void addColumn(Column tableColumn, String alias, int typeSql);
}
