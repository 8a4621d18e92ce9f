// Stand-in for the ActiveAndroid ORM (not served): the table, where-clause and order of a SELECT or DELETE.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The where-clause is plain SQL over the column names; each '?' takes the next argument as a SQL
 * parameter (Boolean as 1/0, whole numbers as INTEGER, Float/Double as REAL, null as NULL, anything
 * else as its text).
 */
public final class From<T extends Model> {
	private final Class<T> table;
	private final boolean delete;
	private String where;
	private final List<Object> arguments = new ArrayList<>();
	private String orderBy;

	From(Class<T> table, boolean delete) {
		this.table = table;
		this.delete = delete;
	}

	public From<T> where(String clause) {
		where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
		return this;
	}

	public From<T> where(String clause, Object... args) {
		where(clause);
		if (args != null) {
			Collections.addAll(arguments, args);
		}
		return this;
	}

	public From<T> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/** Rows of a SELECT, in order; a DELETE removes its rows and gives an empty list. */
	public List<T> execute() {
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		TableInfo info = TableInfo.of(table);
		if (delete) {
			SQLiteStatement statement = db.compileStatement("DELETE FROM " + info.getName() + clauses());
			try {
				bind(statement);
				statement.executeUpdateDelete();
			} finally {
				statement.close();
			}
			return new ArrayList<>();
		}
		return query(db, info, "");
	}

	/** The first row of a SELECT, or null when none matches. */
	public T executeSingle() {
		if (delete) {
			execute();
			return null;
		}
		List<T> rows = query(ActiveAndroid.getDatabase(), TableInfo.of(table), " LIMIT 1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	private String clauses() {
		StringBuilder sql = new StringBuilder();
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return sql.toString();
	}

	private List<T> query(SQLiteDatabase db, TableInfo info, String limit) {
		SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				bind(query);
				return new SQLiteCursor(driver, editTable, query);
			}
		};
		Cursor cursor = db.rawQueryWithFactory(factory, "SELECT * FROM " + info.getName() + clauses() + limit, null, info.getName());
		try {
			return info.load(cursor);
		} finally {
			cursor.close();
		}
	}

	private void bind(SQLiteProgram program) {
		for (int i = 0; i < arguments.size(); i++) {
			Object arg = arguments.get(i);
			int index = i + 1;
			if (arg == null) {
				program.bindNull(index);
			} else if (arg instanceof Boolean) {
				program.bindLong(index, ((Boolean) arg) ? 1 : 0);
			} else if (arg instanceof Float || arg instanceof Double) {
				program.bindDouble(index, ((Number) arg).doubleValue());
			} else if (arg instanceof Number) {
				program.bindLong(index, ((Number) arg).longValue());
			} else {
				program.bindString(index, arg.toString());
			}
		}
	}
}
