// Stand-in for the ActiveAndroid ORM (not served): a row of the table named by the subclass's @Table.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table classes. The primary key is the column Id; it stays null until the first save
 * inserts the row.
 */
public abstract class Model {
	private Long rowId;

	void setRowId(long id) {
		rowId = id;
	}

	/** Inserts the row when it has no Id yet, otherwise updates the row with its Id. */
	public final void save() {
		TableInfo info = TableInfo.of(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		if (rowId == null) {
			long id = db.insert(info.getName(), null, info.toValues(this));
			if (id != -1) {
				rowId = id;
				info.remember(this, id);
			}
		} else {
			db.update(info.getName(), info.toValues(this), TableInfo.ID + " = ?", new String[] { rowId.toString() });
		}
	}

	public final void delete() {
		if (rowId == null) {
			return;
		}
		TableInfo info = TableInfo.of(getClass());
		ActiveAndroid.getDatabase().delete(info.getName(), TableInfo.ID + " = ?", new String[] { rowId.toString() });
		info.forget(rowId);
	}
}
