package com.torrimex.jdbc.common.parser;

import com.torrimex.jdbc.common.TableMetaData;
import com.torrimex.jdbc.common.ValueMetaData;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.insert.Insert;

/**
 * The table, the column names and the values of an INSERT ... VALUES statement: one ValueMetaData
 * per value, a typed literal or a parameter for '?'. Any other value (an expression, a
 * sub-select) is refused as AbstractVisitor refuses it.
 */
public class InsertMetaData extends AbstractVisitor {

	private TableMetaData tableMetaData;

	private List<String> columnNames = new ArrayList<String>();

	private List<ValueMetaData> values = new ArrayList<ValueMetaData>();

	/** Set while the operand of a minus sign is read. */
	private boolean negate = false;

	public InsertMetaData(Insert insert) {
		tableMetaData = TableMetaData.toTableMetaData(insert.getTable());
		if (insert.getColumns() != null) {
			for (Object column : insert.getColumns()) {
				// Quote and bracket characters are dropped anywhere in the name, so "Name" and
				// [Name] both give Name.
				columnNames.add(((Column) column).getColumnName().replace("\"", "").replace("[", "").replace("]", ""));
			}
		}
		// Values are added in the order written, so the value at index i belongs to the column
		// name at index i when columns are listed.
		insert.getItemsList().accept(this);
	}

	public TableMetaData getTableMetaData() {
		return tableMetaData;
	}

	/**
	 * @return the column names as written, empty when the statement lists none
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<ValueMetaData> getValues() {
		return values;
	}

	@Override
	public void visit(ExpressionList expressionList) {
		for (Object expression : expressionList.getExpressions()) {
			((Expression) expression).accept(this);
		}
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		// A '?' takes its place in the list like a literal, so there is still one entry for each
		// written value.
		values.add(new ValueMetaData());
	}

	@Override
	public void visit(NullValue nullValue) {
		values.add(new ValueMetaData(null, Types.NULL));
	}

	@Override
	public void visit(StringValue stringValue) {
		values.add(new ValueMetaData(stringValue.getNotExcapedValue(), Types.VARCHAR));
	}

	@Override
	public void visit(LongValue longValue) {
		// Built from the literal's text, so the value keeps the digits as written.
		BigDecimal value = new BigDecimal(longValue.getStringValue());
		values.add(new ValueMetaData(negate ? value.negate() : value, Types.NUMERIC));
	}

	@Override
	public void visit(DoubleValue doubleValue) {
		BigDecimal value = new BigDecimal(doubleValue.toString());
		values.add(new ValueMetaData(negate ? value.negate() : value, Types.NUMERIC));
	}

	@Override
	public void visit(InverseExpression inverseExpression) {
		// Toggled rather than set, so nested signs cancel and - -5 reads as 5. Toggling back
		// afterwards keeps later values unaffected.
		negate = !negate;
		inverseExpression.getExpression().accept(this);
		negate = !negate;
	}

	@Override
	public void visit(DateValue dateValue) {
		values.add(new ValueMetaData(dateValue.getValue(), Types.DATE));
	}

	@Override
	public void visit(TimeValue timeValue) {
		values.add(new ValueMetaData(timeValue.getValue(), Types.TIME));
	}

	@Override
	public void visit(TimestampValue timestampValue) {
		values.add(new ValueMetaData(timestampValue.getValue(), Types.TIMESTAMP));
	}

	/**
	 * The parser reads the words true and false as columns; they are the boolean literals here.
	 */
	@Override
	public void visit(Column column) {
		String name = column.getColumnName();
		// Only these two words are values here. Any other column name goes to AbstractVisitor.
		if (!name.equalsIgnoreCase("true") && !name.equalsIgnoreCase("false")) {
			super.visit(column);
		}
		// Boolean.valueOf ignores case, so TRUE gives true and False gives false.
		values.add(new ValueMetaData(Boolean.valueOf(name), Types.BOOLEAN));
	}
}
