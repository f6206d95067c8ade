package com.torrimex.jdbc.common.parser;

import com.torrimex.jdbc.common.TableMetaData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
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
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Visitor that walks a parsed WHERE expression and records text substitutions in
 * whereClauseReplacement; replace() then applies them to the original clause string, so visit()
 * must run on the expression before replace() is called.
 */
public class WhereVisitor implements ExpressionVisitor{

	/** A true numeric equality only: the same digits on both sides, leading zeros aside. */
	private static final Pattern TRUE_EQUALITY = Pattern.compile("\\(?+\\s*0*(\\d*)\\s*=\\s*0*\\1\\s*\\)?+");

	/**
	 * Keys are fragments of the clause as printed by the parser, values are their substitutes. A
	 * LinkedHashMap keeps insertion order, so replace() applies substitutions in visit order; a
	 * later key can match text produced by an earlier substitution.
	 */
	protected Map<String, String> whereClauseReplacement = new LinkedHashMap<String, String>();

	/**
	 * Replaces in the initial where clause Strings the columns names by the attribute names.
	 * @param baseWhereClause initial where clause
	 * @return modified where clause
	 */
	public String replace(String baseWhereClause) {
		// Substitutions use plain String.replace, so every occurrence of a key is replaced,
		// including occurrences inside string literals or longer identifiers.
		String res = baseWhereClause;
		for (String s : whereClauseReplacement.keySet()){
			String val = whereClauseReplacement.get(s);
			// Entries with a null value are skipped rather than passed to String.replace.
			if (val != null)
				res = res.replace(s, val);
		}
		return res;
	}
	
	@Override
	public void visit(NullValue nullValue) {
		// Every literal "null" in the clause text is turned into an empty quoted string, not only
		// the one this node came from.
		whereClauseReplacement.put("null", "\"\"");
	}

	@Override
	public void visit(Function function) {}

	@Override
	public void visit(InverseExpression inverseExpression) {}

	@Override
	public void visit(JdbcParameter jdbcParameter) {}

	@Override
	public void visit(DoubleValue doubleValue) {}

	@Override
	public void visit(LongValue longValue) {}

	@Override
	public void visit(DateValue dateValue) {}

	@Override
	public void visit(TimeValue timeValue) {}

	@Override
	public void visit(TimestampValue timestampValue) {}

	@Override
	public void visit(Parenthesis parenthesis) {
		String inner = parenthesis.getExpression().toString();
		// Matches a bare numeric equality such as "1 = 1" or "(0=0)", with optional parentheses;
		// the digits may be empty, so "=" alone also matches. A parenthesis holding only such an
		// equality is replaced by the bare equality, so that the clause around it stays whole; NOT
		// (...) is kept as it is.
		Pattern p = Pattern.compile("\\(?+\\s*\\d*\\s*=\\s*\\d*\\s*\\)?+");
		if (p.matcher(inner).matches() && !parenthesis.isNot())
			whereClauseReplacement.put(parenthesis.toString(), inner);
		else
			parenthesis.getExpression().accept(this);
	}

	@Override
	public void visit(StringValue stringValue) {
		whereClauseReplacement.put(stringValue.toString(), "\"" + stringValue.getValue() + "\"");
	}

	@Override
	public void visit(Addition addition) {
		visitBinaryExpression(addition);
		
	}

	@Override
	public void visit(Division division) {
		visitBinaryExpression(division);
	}

	@Override
	public void visit(Multiplication multiplication) {
		visitBinaryExpression(multiplication);
	}

	@Override
	public void visit(Subtraction subtraction) {
		visitBinaryExpression(subtraction);
	}

	@Override
	public void visit(AndExpression andExpression) {
		String left = andExpression.getLeftExpression().toString();
		// When the left side is a true numeric equality such as "1=1", the whole AND collapses to
		// its right side, e.g. "1=1 AND A = 'x'" becomes "A = 'x'"; the right side is still visited
		// so its own substitutions are recorded. A false one such as "1=0" is kept.
		if(TRUE_EQUALITY.matcher(left).matches()){
			whereClauseReplacement.put(andExpression.toString(), andExpression.getRightExpression().toString());
			andExpression.getRightExpression().accept(this);
		}
		
		else visitBinaryExpression(andExpression);
		
	}

	@Override
	public void visit(OrExpression orExpression) {
		String left = orExpression.getLeftExpression().toString();
		Pattern p = Pattern.compile("\\(?+\\s*\\d*\\s*=\\s*\\d*\\s*\\)?+");
		// The OR collapses when its left side is a false numeric equality: "1=0 OR A = 'x'" becomes
		// "A = 'x'"; a true one such as "1=1" is kept.
		if(p.matcher(left).matches() && !TRUE_EQUALITY.matcher(left).matches()){
			whereClauseReplacement.put(orExpression.toString(), orExpression.getRightExpression().toString());
			orExpression.getRightExpression().accept(this);
		}
		
		else visitBinaryExpression(orExpression);
		
	}

	@Override
	public void visit(Between between) {
		// BETWEEN is rewritten as two comparisons, e.g. "X BETWEEN 1 AND 5" becomes "X >= 1 and X
		// <= 5", and "X NOT BETWEEN 1 AND 5" becomes "(X < 1 or X > 5)". Only the bounds are
		// visited; the tested expression is not.
		String s = between.getLeftExpression() + " >= " + between.getBetweenExpressionStart() + " and " + between.getLeftExpression() + " <= " + between.getBetweenExpressionEnd();
		if (between.isNot())
			s = "(" + between.getLeftExpression() + " < " + between.getBetweenExpressionStart() + " or " + between.getLeftExpression() + " > " + between.getBetweenExpressionEnd() + ")";
		whereClauseReplacement.put(between.toString(), s);
		between.getBetweenExpressionStart().accept(this);
		between.getBetweenExpressionEnd().accept(this);
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		visitBinaryExpression(equalsTo);
		
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		visitBinaryExpression(greaterThan);
		
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		visitBinaryExpression(greaterThanEquals);
		
	}

	@Override
	public void visit(InExpression inExpression) {}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		String left = isNullExpression.getLeftExpression().toString();
		// IS NULL becomes an equality with an empty quoted string, consistent with the rewrite of
		// the null literal; IS NOT NULL becomes an inequality with it.
		left += (isNullExpression.isNot() ? "<>" : "=") + "\"\"";
		whereClauseReplacement.put(isNullExpression.toString(), left);
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		// The right side must be a StringValue; any other pattern expression throws
		// ClassCastException. The pattern is written without quotes.
		whereClauseReplacement.put(likeExpression.toString(), likeExpression.getLeftExpression()+ (likeExpression.isNot() ? " not like " : " like ") + ((StringValue)likeExpression.getRightExpression()).getValue());
	}

	@Override
	public void visit(MinorThan minorThan) {
		visitBinaryExpression(minorThan);
		
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		visitBinaryExpression(minorThanEquals);
		
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		visitBinaryExpression(notEqualsTo);
	}

	public void visitBinaryExpression(BinaryExpression binaryExpression){
		binaryExpression.getLeftExpression().accept(this);
		binaryExpression.getRightExpression().accept(this);
	}
	
	@Override
	public void visit(Column column) {
		// Strips the qualifier, e.g. "T.COL" becomes "COL".
		whereClauseReplacement.put(column.getWholeColumnName(), column.getColumnName());
	}

	@Override
	public void visit(SubSelect subSelect) {}

	@Override
	public void visit(CaseExpression caseExpression) {}

	@Override
	public void visit(WhenClause whenClause) {}

	@Override
	public void visit(ExistsExpression existsExpression) {}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		// Visits the subquery, which adds no substitution.
		anyComparisonExpression.GetSubSelect().accept(this);
	}

	@Override
	public void visit(Concat concat) {
		visitBinaryExpression(concat);
		
	}

	@Override
	public void visit(Matches matches) {
		visitBinaryExpression(matches);
	}

	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
		visitBinaryExpression(bitwiseAnd);
		
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
		visitBinaryExpression(bitwiseOr);
		
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
		visitBinaryExpression(bitwiseXor);
	}
	
	/**
	 * Removes the table name prefixes in the initial where clause String
	 * @param whereString initial where clause
	 * @param tables tables whose quoted name prefixes are removed
	 * @return where clause without table name prefixes
	 */
	public String removeTableNamePrefix(String whereString, List<TableMetaData> tables){
		String s = whereString;
		for (TableMetaData t : tables){
			String tableName = t.getTableName();
			if (tableName != null){
				// Only prefixes written as a quoted table name followed by a dot are removed, e.g.
				// "\"T\".COL" becomes "COL"; unquoted prefixes stay. Tables with a null name are
				// skipped.
				s = s.replace("\"" + tableName + "\".", "");
			}
		}
		return s;
	}
}
