/*
 * Parses one SQL string with JSqlParser, sorts it into SELECT, TRUNCATE, INSERT, DELETE, UPDATE or
 * CREATE TABLE, and keeps the parsed statement. Each getter checks that type and builds the
 * matching metadata from the statement. For any other type it returns null, so callers check
 * getType or null first. Every getter call builds a new object.
 */
package com.torrimex.jdbc.common.parser;

import com.torrimex.jdbc.common.CreateMetaData;
import com.torrimex.jdbc.common.TableMetaData;

import java.io.StringReader;
import java.sql.SQLException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

public class Parser {

	String sql;

	private Statement st;

	enum TYPE {
		SELECT, TRUNCATE, INSERT, UPDATE, DELETE, CREATE;
	}

	TYPE type;

	public TYPE getType() {
		return type;
	}

	public Parser(String sql) throws SQLException {
		super();
		this.sql = sql;
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		try {

			st = parserManager.parse(new StringReader(sql));
			if (st instanceof Select) {
				type = TYPE.SELECT;
			} else if (st instanceof Truncate) {
				type = TYPE.TRUNCATE;
			} else if (st instanceof Insert) {
				type = TYPE.INSERT;
			} else if (st instanceof Delete) {
				type = TYPE.DELETE;
			} else if (st instanceof Update) {
				type = TYPE.UPDATE;
			} else if (st instanceof CreateTable) {
				type = TYPE.CREATE;
			} else {
				// Any other statement kind the parser accepts is rejected with a SQLException.
				throw new SQLException(Messages.getString("Parser.0"));
			}
		} catch (JSQLParserException e) {
			// A syntax error is wrapped in a SQLException whose message ends with the SQL text,
			// and the parser exception is kept as the cause.
			throw new SQLException(Messages.getString("Parser.1") + sql, e); //$NON-NLS-1$
		}

	}

	public TableMetaData getTruncateTable() {
		if (type == TYPE.TRUNCATE) {
			Truncate tr = (Truncate) st;
			Table tab = tr.getTable();
			return TableMetaData.toTableMetaData(tab);
		} else {
			return null;
		}
	}

	public TableMetaData getDeleteTable() {
		if (type == TYPE.DELETE) {
			Delete delete = (Delete) st;
			Table tab = delete.getTable();
			return TableMetaData.toTableMetaData(tab);
		} else {
			return null;
		}
	}

	public SelectMetaData getSelectMetaData() {
		if (type == TYPE.SELECT) {
			// Assumes the select body is a PlainSelect. A UNION body makes this cast throw
			// ClassCastException.
			return new SelectMetaData((PlainSelect) ((Select) st).getSelectBody());
		} else {
			return null;
		}
	}

	public SelectMetaData getSelectMetaData(IWhereVisitor whereVisitor) {
		if (type == TYPE.SELECT) {
			// Unlike the one-argument form, the given visitor also walks the WHERE clause, and
			// SelectMetaData then recomputes whereString with it.
			return new SelectMetaData((PlainSelect) ((Select) st).getSelectBody(), whereVisitor);
		} else {
			return null;
		}
	}

	public InsertMetaData getInsertMetaData() {
		if (type == TYPE.INSERT) {
			return new InsertMetaData((Insert) st);
		} else {
			return null;
		}
	}

	public CreateMetaData getCreateMetaData() {
		if (type == TYPE.CREATE) {
			return new CreateMetaData((CreateTable) st);
		} else {
			return null;
		}
	}

}
