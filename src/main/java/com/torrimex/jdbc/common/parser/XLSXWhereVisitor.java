package com.torrimex.jdbc.common.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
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
		 * @param string Ligne de la feuille de calcul
		 * @return Le tableau est valide pour la condition
		 */
		public abstract boolean isValid(String[] string);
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
				if(e.isValid(row) == false){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Evaluateur d'égalité
	 */
	public class EqualsEval extends EvaluatorNode{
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
	 * literal.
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
	
	// Arbre AST
	private EvaluatorNode evalTree = new EvaluatorNode(); 
	/**
	 * Current chain of enclosing evaluator nodes while the AND tree is built; the parent of a new
	 * node is read with peek.
	 */
	private Stack<EvaluatorNode> stack = new Stack<EvaluatorNode>();
	
	public XLSXWhereVisitor(){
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
		visitBinaryExpression(equalsTo);
	}
	
	@Override
	public void visit(Column column) {
		String columnName = column.getColumnName();
		// The words true and false, bare or double-quoted, are parsed as columns; they are turned
		// into the literals "1" and "0" and do not set the column flags.
		if(columnName.equals("true") == false && columnName.equals("false") == false && columnName.equals("\"true\"") == false && columnName.equals("\"false\"") == false){
			if(parsingLeft){
		    	leftExpression = columnName;
		    	isLeftCol = true;
		    }else{
		    	rightExpression = columnName; 
		    	isRightCol = true;
			}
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
		visitBinaryExpression(matches);
	}
	
	@Override
	public void visit(Parenthesis parenthesis) {
	}
	

	/**
	 * Pushes a node for this AND under the current stack top, visits its operand, then pops so
	 * that later siblings attach to the parent. The stack must not be empty on entry, or peek
	 * throws EmptyStackException.
	 */
	@Override
	public void visit(AndExpression andExpression) {
		EvaluatorNode newAnd = null;
		stack.peek().addChild(newAnd);
		stack.push(newAnd);
		andExpression.getLeftExpression().accept(this);
		andExpression.getLeftExpression().accept(this);
		stack.pop();
	}
	
	public void visitBinaryExpression(BinaryExpression binaryExpression){	
		// Left operand is visited with parsingLeft true and right with it false, so each literal
		// or column lands in the matching field; on return parsingLeft is always false.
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
