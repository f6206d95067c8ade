package com.torrimex.jdbc.common.parser;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.schema.Column;

/**
 * Cette classe implémente IWhereVisitor. 
 * Lors du parse d'une where clause elle récupère les expressions
 * gauche et droite des expressions binaires.
 * 
 */
public class XLSXWhereVisitor extends AbstractVisitor implements IWhereVisitor{
	
	/**
	 * Interface Evaluateur de string.  
	 * 
	 */
	public interface IEvaluator{
	
		/**
		 * Evalue le tableau de string
		 * @param row Ligne de la feuille de calcul
		 * @return Le tableau est valide pour la condition
		 */
		public abstract boolean isValid(String[] row);
	}
	
	/**
	 * Evaluateur node
	 * Il a des enfants et n'est valide que si tout les enfants sont valides.
	 * 
	 */
	public class EvaluatorNode implements IEvaluator{
		
		/** Enfants */
		private List<IEvaluator> children = new ArrayList<IEvaluator>();
		
		/**
		 * Ajout d'un enfant
		 * Permet de construire un arbre AST
		 * @param e Enfant a ajouter
		 */
		public void addChild(IEvaluator e){
			children.add(e);
		}
		
		/**
		 * Permet de récuperer les enfants
		 * @return enfants
		 */
		public List<IEvaluator> getChildren() {
			return children;
		}
		
		/**
		 * Node a tous ses enfants valides
		 */
		public boolean isValid(String[] row){
			for(IEvaluator e : getChildren()){
				if(!e.isValid(row)){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Evaluateur d'égalité
	 * Each side is a column of the row, a literal or a parameter. Two values are equal when both
	 * are null, when their texts are equal, or when both are numbers of equal value.
	 */
	public class EqualsEval extends EvaluatorNode{
		private final String left;
		private final boolean leftCol;
		private final int leftParameter;
		private final String right;
		private final boolean rightCol;
		private final int rightParameter;

		/**
		 * Takes the sides of the binary expression just visited.
		 */
		EqualsEval(){
			left = getLeftExpression();
			leftCol = isLeftCol;
			leftParameter = XLSXWhereVisitor.this.leftParameter;
			right = getRightExpression();
			rightCol = isRightCol;
			rightParameter = XLSXWhereVisitor.this.rightParameter;
		}

		private String value(String expression, boolean isCol, int parameter, String[] row){
			if(parameter >= 0){
				return parameters.get(parameter);
			}
			return isCol ? row[indexOf(expression)] : expression;
		}

		@Override
		public boolean isValid(String[] row){
			String l = value(left, leftCol, leftParameter, row);
			String r = value(right, rightCol, rightParameter, row);
			if(l == null || r == null){
				return l == r;
			}
			if(l.equals(r)){
				return true;
			}
			try{
				return new BigDecimal(l.trim()).compareTo(new BigDecimal(r.trim())) == 0;
			}catch(NumberFormatException e){
				return false;
			}
		}
	}
	
	/**
	 * Evaluateur Like
	 */
	public class LikeEval extends EvaluatorNode{
	}
	
	/**
	 * Evaluateur ET
	 */
	public class AndEval extends EvaluatorNode{
	}
	
	/**
	 * Evaluateur ISNULL
	 */
	public class IsNullEval extends EvaluatorNode{
	}
	
	/**
	 * Set when the corresponding side of the last binary expression was a column rather than a
	 * literal; reset for each binary expression.
	 */
	private boolean isLeftCol 	= false;
	private boolean isRightCol 	= false;
	/**
	 * Tells the literal and column visitors which side they are filling; visitBinaryExpression
	 * sets it before each operand is visited.
	 */
	private boolean parsingLeft 	= false;

	private String leftExpression;
	private String rightExpression;
	/**
	 * The index of the parameter ('?') on each side of the last binary expression, -1 for none.
	 */
	private int leftParameter = -1;
	private int rightParameter = -1;
	private int parameterCount = 0;

	/** The columns that the condition names. */
	private List<String> conditionColumns = new ArrayList<String>();
	/** The names of the values of the rows to evaluate, in their order. */
	private List<String> columnNames = new ArrayList<String>();
	/** The values of the parameters, as cells read them. */
	private List<String> parameters = new ArrayList<String>();
	
	// Arbre AST
	private EvaluatorNode evalTree = new EvaluatorNode(); 
	/**
	 * Current chain of enclosing evaluator nodes while the AND tree is built; the parent of a new
	 * node is read with peek.
	 */
	private Stack<EvaluatorNode> stack = new Stack<EvaluatorNode>();
	
	public XLSXWhereVisitor(){
		stack.push(evalTree);
	}

	/**
	 * @return the condition, valid for every row when there is none
	 */
	public IEvaluator getEvaluator(){
		return evalTree;
	}

	/**
	 * @return how many parameters ('?') the condition holds
	 */
	public int getParameterCount(){
		return parameterCount;
	}

	/**
	 * Gives the names of the values of the rows to evaluate, in their order, ignoring case.
	 * @throws SQLException when the condition names a column that is none of them
	 */
	public void setColumnNames(List<String> columnNames) throws SQLException{
		this.columnNames = columnNames;
		for(String column : conditionColumns){
			if(indexOf(column) < 0){
				throw new SQLException("Unknown column in the WHERE clause: " + column);
			}
		}
	}

	/**
	 * Gives the values of the parameters, in their order, as cells read them.
	 */
	public void setParameters(List<String> parameters){
		this.parameters = parameters;
	}

	private int indexOf(String column){
		for(int i = 0; i < columnNames.size(); i++){
			if(columnNames.get(i).equalsIgnoreCase(column)){
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setSelectMetaData(SelectMetaData selectMd) {
	}
	
	@Override
	public void visit(NullValue nullValue){	
		if (parsingLeft){
			leftExpression = null;
		}else{
			rightExpression = null;
		}
	}
	
	@Override
	public void visit(DoubleValue doubleValue) {
	    if(parsingLeft){
	    	leftExpression = doubleValue.toString();
	    }else{
	    	rightExpression = doubleValue.toString(); 
	    }
	}
	
	@Override
	public void visit(LongValue longValue) {
		if(parsingLeft){
	    	leftExpression = longValue.toString();
	    }else{
	    	rightExpression = longValue.toString(); 
		}
	}

	@Override
	public void visit(TimeValue timeValue) {
	    if(parsingLeft){
	    	leftExpression = timeValue.toString();
	    }else{
	    	rightExpression = timeValue.toString(); 
		}
	}	

	@Override
	public void visit(TimestampValue timestampValue) {
	    if(parsingLeft){
	    	leftExpression = timestampValue.toString();
	    }else{
	    	rightExpression = timestampValue.toString(); 
		}
	}
	
	@Override
	public void visit(StringValue stringValue) {
		if(parsingLeft){
	    	// Drops the first and last characters of the printed literal, i.e. its surrounding
	    	// quotes: 'abc' gives abc.
	    	leftExpression = stringValue.toString().substring(1, stringValue.toString().length()-1);
	    }else{
	    	rightExpression = stringValue.toString().substring(1, stringValue.toString().length()-1); 
		}
	}
	@Override
	public void visit(EqualsTo equalsTo) {
		visitEquality(equalsTo);
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		if(parsingLeft){
			leftExpression = null;
			leftParameter = parameterCount++;
		}else{
			rightExpression = null;
			rightParameter = parameterCount++;
		}
	}
	
	@Override
	public void visit(Column column) {
		String columnName = column.getColumnName();
		// The words true and false, bare or double-quoted, are parsed as columns; they are turned
		// into the literals "1" and "0" and do not set the column flags.
		if(!columnName.equals("true") && !columnName.equals("false") && !columnName.equals("\"true\"") && !columnName.equals("\"false\"")){
			if(parsingLeft){
		    	leftExpression = columnName;
		    	isLeftCol = true;
		    }else{
		    	rightExpression = columnName; 
		    	isRightCol = true;
			}
			conditionColumns.add(parsingLeft ? getLeftExpression() : getRightExpression());
		}else{
			// Removes the quotes so "\"true\"" compares equal to "true".
			columnName = columnName.replace("\"", "");
			if(parsingLeft){
					leftExpression = (columnName.equals("true") ? "1" : "0");
		    }else{
		    	rightExpression =  (columnName.equals("true") ? "1" : "0");
			}
		}
	}
	
	@Override
	public void visit(Matches matches) {
		visitEquality(matches);
	}
	
	/**
	 * A condition in parentheses is read as its content; NOT (...) is refused.
	 */
	@Override
	public void visit(Parenthesis parenthesis) {
		if(parenthesis.isNot()){
			super.visit(parenthesis);
		}
		parenthesis.getExpression().accept(this);
	}
	

	/**
	 * Pushes a node for this AND under the current stack top, visits its operands, then pops so
	 * that later siblings attach to the parent. The stack starts with the root of the tree.
	 */
	@Override
	public void visit(AndExpression andExpression) {
		if(andExpression.isNot()){
			super.visit(andExpression);
		}
		EvaluatorNode newAnd = new AndEval();
		stack.peek().addChild(newAnd);
		stack.push(newAnd);
		andExpression.getLeftExpression().accept(this);
		andExpression.getRightExpression().accept(this);
		stack.pop();
	}

	/**
	 * Reads both sides of an equality and adds it under the current stack top; NOT a = b is
	 * refused.
	 */
	private void visitEquality(BinaryExpression binaryExpression){
		if(binaryExpression.isNot()){
			throw new RuntimeException(Messages.getString("AbstractVisitor.0") + binaryExpression.getClass().getName());
		}
		visitBinaryExpression(binaryExpression);
		stack.peek().addChild(new EqualsEval());
	}
	
	public void visitBinaryExpression(BinaryExpression binaryExpression){	
		// Left operand is visited with parsingLeft true and right with it false, so each literal
		// or column lands in the matching field; on return parsingLeft is always false.
		isLeftCol = false;
		isRightCol = false;
		leftParameter = -1;
		rightParameter = -1;
		parsingLeft = true;
		binaryExpression.getLeftExpression().accept(this);
		parsingLeft = false;
		binaryExpression.getRightExpression().accept(this);
	}

	public boolean isLeftCol(){
		return isLeftCol;
	}
	public boolean isRightCol(){
		return isRightCol;
	}
	public String getLeftExpression(){
		// Column names quoted in the clause are returned without the quotes; literal values are
		// returned unchanged.
		if(isLeftCol && leftExpression.startsWith("\"") && leftExpression.endsWith("\"")){
			return leftExpression.substring(1, leftExpression.length()-1);
		}
		return leftExpression;
	}		
	public String getRightExpression(){
		if(isRightCol && rightExpression.startsWith("\"") && rightExpression.endsWith("\"")){
			return rightExpression.substring(1, rightExpression.length()-1);
		}
		return rightExpression;
	}

}
