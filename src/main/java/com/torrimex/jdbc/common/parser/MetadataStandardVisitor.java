package com.torrimex.jdbc.common.parser;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Walks a plain select: each select item down to its columns, then its FROM item and joined
 * tables, so that a subclass receives visit(Column) and visit(Table). Anything else the walk meets
 * (a literal, a sub-select) is refused as AbstractVisitor refuses it.
 */
public class MetadataStandardVisitor extends AbstractVisitor {

	@Override
	public void visit(PlainSelect plainSelect) {
		// Select items are walked before the FROM item and the joins, so a subclass sees every
		// column before any table.
		for (Object item : plainSelect.getSelectItems()) {
			((SelectItem) item).accept(this);
		}
		// A select without FROM has a null FROM item. getJoins is null when nothing is joined.
		if (plainSelect.getFromItem() != null) {
			plainSelect.getFromItem().accept(this);
		}
		if (plainSelect.getJoins() != null) {
			for (Object join : plainSelect.getJoins()) {
				((Join) join).getRightItem().accept(this);
			}
		}
	}

	/**
	 * * and table.* name no single column, so there is nothing to visit.
	 */
	@Override
	public void visit(AllColumns allColumns) {
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		selectExpressionItem.getExpression().accept(this);
	}

	@Override
	public void visit(Function function) {
		// A call written with no arguments has null parameters.
		if (function.getParameters() != null) {
			function.getParameters().accept(this);
		}
	}

	@Override
	public void visit(ExpressionList expressionList) {
		for (Object expression : expressionList.getExpressions()) {
			((Expression) expression).accept(this);
		}
	}

	/**
	 * Left empty for subclasses that collect the columns and tables.
	 */
	@Override
	public void visit(Column column) {
	}

	@Override
	public void visit(Table table) {
	}
}
