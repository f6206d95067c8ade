/*
 * Gives a JSqlParser visitor that takes on all five visitor roles (select bodies, FROM items,
 * expressions, item lists and select items) and by default rejects every node it is handed. Each
 * visit method passes its node to one private helper that throws a RuntimeException naming the
 * node's runtime class. Subclasses override only the node types they understand. A query that
 * reaches any other node type therefore stops with that exception instead of being skipped. The
 * class holds no fields.
 */
package com.torrimex.jdbc.common.parser;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * The class is not declared abstract, but an instance used directly throws on the first node it
 * visits, so all useful behaviour comes from subclasses.
 */
public class AbstractVisitor implements SelectVisitor, FromItemVisitor, ExpressionVisitor, ItemsListVisitor, SelectItemVisitor {

	/**
	 * Always throws and never returns normally. The message is the text Messages gives for key
	 * AbstractVisitor.0, followed by the fully qualified class name of the node. Because the
	 * helper is private, a subclass reaches it only by calling super.visit for a type it does not
	 * override. A null node makes getClass throw NullPointerException instead.
	 */
	private void throwException(Object node) {
		throw new RuntimeException(
				Messages.getString("AbstractVisitor.0") + node.getClass().getName());
	}

	/**
	 * Of the three select-item callbacks, the subclasses here override only
	 * visit(SelectExpressionItem), in SelectMetaData. A "*" or "t.*" item dispatched to them still
	 * throws.
	 */
	public void visit(AllColumns node) {
		throwException(node);

	}

	public void visit(AllTableColumns node) {
		throwException(node);
	}

	public void visit(SelectExpressionItem node) {
		throwException(node);

	}

	/**
	 * This is the only ItemsListVisitor callback. FunctionDataTypeVisitor overrides it to read a
	 * function's single argument. An IN list, or any other list visited by a visitor that does not
	 * override it, throws here.
	 */
	public void visit(ExpressionList node) {
		throwException(node);

	}

	/**
	 * The expression callbacks from here through BitwiseXor cover literals, parameters,
	 * arithmetic, logic and comparisons. A subclass that walks conditions must override every
	 * operator it may meet, because one missing override aborts the whole walk.
	 */
	public void visit(NullValue node) {
		throwException(node);

	}

	/**
	 * FunctionDataTypeVisitor overrides this to record the function name before it visits the
	 * arguments.
	 */
	public void visit(Function node) {
		throwException(node);

	}

	public void visit(InverseExpression node) {
		throwException(node);

	}

	public void visit(JdbcParameter node) {
		throwException(node);

	}

	public void visit(DoubleValue node) {
		throwException(node);

	}

	public void visit(LongValue node) {
		throwException(node);

	}

	public void visit(DateValue node) {
		throwException(node);

	}

	public void visit(TimeValue node) {
		throwException(node);

	}

	public void visit(TimestampValue node) {
		throwException(node);

	}

	/**
	 * Parenthesis has its own callback. A visitor that handles EqualsTo but not this still fails
	 * on "(a = 1)".
	 */
	public void visit(Parenthesis node) {
		throwException(node);

	}

	public void visit(StringValue node) {
		throwException(node);

	}

	public void visit(Addition node) {
		throwException(node);

	}

	public void visit(Division node) {
		throwException(node);

	}

	public void visit(Multiplication node) {
		throwException(node);

	}

	public void visit(Subtraction node) {
		throwException(node);

	}

	public void visit(AndExpression node) {
		throwException(node);

	}

	public void visit(OrExpression node) {
		throwException(node);

	}

	public void visit(Between node) {
		throwException(node);

	}

	public void visit(EqualsTo node) {
		throwException(node);

	}

	public void visit(GreaterThan node) {
		throwException(node);

	}

	public void visit(GreaterThanEquals node) {
		throwException(node);

	}

	public void visit(InExpression node) {
		throwException(node);

	}

	public void visit(IsNullExpression node) {
		throwException(node);

	}

	public void visit(LikeExpression node) {
		throwException(node);

	}

	public void visit(MinorThan node) {
		throwException(node);

	}

	public void visit(MinorThanEquals node) {
		throwException(node);

	}

	public void visit(NotEqualsTo node) {
		throwException(node);

	}

	/**
	 * SelectMetaData overrides this with an empty body. FunctionDataTypeVisitor overrides it to
	 * assign a type to a function's argument column.
	 */
	public void visit(Column node) {
		throwException(node);

	}

	public void visit(CaseExpression node) {
		throwException(node);

	}

	public void visit(WhenClause node) {
		throwException(node);

	}

	public void visit(ExistsExpression node) {
		throwException(node);

	}

	public void visit(AllComparisonExpression node) {
		throwException(node);

	}

	public void visit(AnyComparisonExpression node) {
		throwException(node);

	}

	public void visit(Concat node) {
		throwException(node);

	}

	public void visit(Matches node) {
		throwException(node);

	}

	public void visit(BitwiseAnd node) {
		throwException(node);

	}

	public void visit(BitwiseOr node) {
		throwException(node);

	}

	public void visit(BitwiseXor node) {
		throwException(node);

	}

	/**
	 * SelectMetaData overrides visit(Table) to collect FROM tables. Subqueries and parenthesised
	 * joins in FROM throw here unless a subclass handles them.
	 */
	public void visit(Table node) {
		throwException(node);

	}

	public void visit(SubSelect node) {
		throwException(node);

	}

	public void visit(SubJoin node) {
		throwException(node);

	}

	/**
	 * SelectMetaData's constructor calls plainSelect.accept(this), which dispatches here. That
	 * call throws unless a class between this one and SelectMetaData overrides visit(PlainSelect).
	 */
	public void visit(PlainSelect node) {
		throwException(node);

	}

	public void visit(Union node) {
		throwException(node);

	}

}
