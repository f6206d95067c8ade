/*
 * Expression visitor for a WHERE clause. SelectMetaData passes itself in through setSelectMetaData
 * before the clause is walked.
 */
package com.torrimex.jdbc.common.parser;

import net.sf.jsqlparser.expression.ExpressionVisitor;

public interface IWhereVisitor extends ExpressionVisitor {
	public boolean isLeftCol();

	public boolean isRightCol();

	public String getLeftExpression();

	public String getRightExpression();

	public void setSelectMetaData(SelectMetaData selectMetaData);
}
