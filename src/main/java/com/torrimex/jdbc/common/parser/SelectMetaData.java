/*
 * Gathers what a plain SELECT needs: the selected columns with their aliases and SQL types, the
 * FROM tables, and a rewritten WHERE string. The constructor first reads the select list, typing
 * plain columns as VARCHAR and conversion functions through FunctionDataTypeVisitor. It then
 * visits the whole statement with itself to collect tables. It rewrites the WHERE text only after
 * that, because stripping table-name prefixes needs the table list. lstColumns, lstStringColumns
 * and aliasesColumn are filled together by addColumn.
 */
package com.torrimex.jdbc.common.parser;

import com.torrimex.jdbc.common.ColumnMetaData;
import com.torrimex.jdbc.common.TableMetaData;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

public class SelectMetaData extends MetadataStandardVisitor {
	List<ColumnMetaData> lstColumns = new ArrayList<ColumnMetaData>();

	public List<ColumnMetaData> getSelectedColumns() {
		return lstColumns;
	}

	public List<String> getLstStringColumns() {
		return lstStringColumns;
	}

	List<String> functionColumns = new ArrayList<String>();

	List<String> lstStringColumns = new ArrayList<String>();

	public Map<String, String> getAliasesColumn() {
		return aliasesColumn;
	}

	Map<String, String> aliasesColumn = new HashMap<String, String>();

	List<TableMetaData> lstFromItems = new ArrayList<TableMetaData>();

	IWhereVisitor whereVisitor;

	public IWhereVisitor getWhereVisitor() {
		return whereVisitor;
	}

	boolean allColumns = false;

	PlainSelect plainSelect;

	String whereString;

	public boolean isAllColumns() {
		return allColumns;
	}

	/**
	 * Changes the parsed Column in place by removing double quotes and square brackets. Example:
	 * "[Price]" with no alias is stored with name Price and alias Price. Plain columns come in as
	 * VARCHAR and get length 255, while function columns get 0. A repeated alias replaces the
	 * earlier aliasesColumn entry, but both list entries remain.
	 */
	private void addColumn(Column tableColumn, String columnAlias, int typeSql) {
		tableColumn.setColumnName(tableColumn.getColumnName().replace("\"", "").replace("[", "").replace("]", ""));

		String alias = columnAlias == null ? tableColumn.getColumnName() : columnAlias;

		ColumnMetaData cmd = new ColumnMetaData(tableColumn.getColumnName(), alias, typeSql,
				typeSql == Types.VARCHAR ? 255 : 0);

		cmd.setTableName(tableColumn.getTable().getName());
		cmd.setCatalogName(tableColumn.getTable().getSchemaName());

		lstColumns.add(cmd);
		lstStringColumns.add(alias);
		aliasesColumn.put(alias, tableColumn.getColumnName());
	}

	public SelectMetaData(PlainSelect plainSelect) {

		this.plainSelect = plainSelect;

		// a lone "*" selects every column
		if (plainSelect.getSelectItems().size() == 1
				&& PlainSelect.getStringList(plainSelect.getSelectItems()).equals("*")) {
			allColumns = true;
		}

		if (!allColumns) {
			// get ordered columns
			Iterator it = plainSelect.getSelectItems().iterator();
			while (it.hasNext()) {

				// Any item that is not a SelectExpressionItem makes this cast throw
				// ClassCastException. Expressions other than columns and functions add nothing.
				SelectExpressionItem sel = (SelectExpressionItem) it.next();
				// A column or a function with no alias is labelled by its column's name, so that
				// each label leads to its own column.
				String alias = sel.getAlias();

				if (sel.getExpression() instanceof Column) {
					addColumn((Column) sel.getExpression(), alias, Types.VARCHAR);
					continue;
				} else if (sel.getExpression() instanceof Function) {
					Function function = (Function) sel.getExpression();
					function.accept(new FunctionDataTypeVisitor(alias) {

						@Override
						public void addColumn(Column column, String alias, int typeSql) {
							SelectMetaData.this.addColumn(column, alias, typeSql);

						}
					});

				}
			}
		}

		// Runs after the select list has been read. The empty visit(Column) override ignores any
		// column reached in this walk, while visit(Table) fills lstFromItems.
		plainSelect.accept(this);

		if (plainSelect.getWhere() != null) {
			whereString = plainSelect.getWhere() + "";
			WhereVisitor visitor = new WhereVisitor();
			plainSelect.getWhere().accept(visitor);
			whereString = visitor.replace(whereString);
			// Reads lstFromItems through getTableFrom, so this step must come after the accept
			// call above.
			whereString = visitor.removeTableNamePrefix(whereString, getTableFrom());
		} else {
			whereString = "";
		}

	}

	public SelectMetaData(PlainSelect plainSelect, IWhereVisitor whereVisitor) {
		// Runs the whole one-argument constructor first, including its default WhereVisitor
		// rewrite. whereString is then rebuilt from the raw WHERE text, so that earlier rewrite
		// and its prefix stripping are dropped. Only a WhereVisitor gets the replace step here,
		// and any other IWhereVisitor leaves the raw text.
		this(plainSelect);

		if (plainSelect.getWhere() != null) {
			whereString = plainSelect.getWhere() + "";

			this.whereVisitor = whereVisitor;
			// The visitor receives this object before the walk, so it can read the columns and
			// tables already gathered.
			this.whereVisitor.setSelectMetaData(this);
			plainSelect.getWhere().accept(this.whereVisitor);

			if (whereVisitor instanceof WhereVisitor) {
				whereString = ((WhereVisitor) whereVisitor).replace(whereString);
			}
		} else {
			whereString = "";
		}

	}

	public List getOrderByElements() {
		// Returns the shared empty list when there is no ORDER BY, so the result is never null.
		return plainSelect.getOrderByElements() == null ? Collections.EMPTY_LIST : plainSelect.getOrderByElements();
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		super.visit(selectExpressionItem);
	}

	@Override
	public void visit(Column tableColumn) {
	}

	public String getWhereString() {
		return whereString;
	}

	public List<TableMetaData> getTableFrom() {
		return lstFromItems;
	}

	@Override
	public void visit(Table table) {
		lstFromItems.add(TableMetaData.toTableMetaData(table));
	}

	public List<String> getFunctions() {
		return functionColumns;
	}

}
