// Stand-in for the ActiveAndroid ORM (not served): the table of one Model class, its columns and its loaded rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a Model class to its table. Rows already loaded are handed out as the same object while it
 * is still referenced, so a screen holding a row sees later reads of it.
 */
public final class TableInfo {
	public static final String ID = "Id";

	private static final Map<Class<?>, TableInfo> infos = new HashMap<>();

	public static TableInfo of(Class<? extends Model> type) {
		synchronized (infos) {
			TableInfo info = infos.get(type);
			if (info == null) {
				info = new TableInfo(type);
				infos.put(type, info);
			}
			return info;
		}
	}

	static void clearAllLoaded() {
		synchronized (infos) {
			for (TableInfo info : infos.values()) {
				synchronized (info.loaded) {
					info.loaded.clear();
				}
			}
		}
	}

	private final Class<? extends Model> type;
	private final String name;
	private final List<Field> fields = new ArrayList<>();
	private final Map<Long, WeakReference<Model>> loaded = new HashMap<>();

	private TableInfo(Class<? extends Model> type) {
		Table table = type.getAnnotation(Table.class);
		if (table == null) {
			throw new IllegalArgumentException(type.getName() + " has no @Table");
		}
		this.type = type;
		this.name = table.name();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getAnnotation(Column.class) != null && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	private static String sqlType(Class<?> c) {
		if (c == Long.class || c == Integer.class || c == Boolean.class
				|| c == long.class || c == int.class || c == boolean.class) {
			return "INTEGER";
		}
		if (c == Double.class || c == double.class) {
			return "REAL";
		}
		if (c == String.class) {
			return "TEXT";
		}
		throw new IllegalArgumentException("unsupported column type " + c.getName());
	}

	/** Creates the table and its indexes when they are missing. */
	void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
				.append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
			if (column.notNull()) {
				sql.append(" NOT NULL");
			}
		}
		db.execSQL(sql.append(')').toString());
		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			if (column.index()) {
				db.execSQL("CREATE INDEX IF NOT EXISTS index_" + name + "_" + column.name()
						+ " ON " + name + " (" + column.name() + ")");
			}
		}
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : fields) {
				String column = field.getAnnotation(Column.class).name();
				Object value = field.get(model);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof Boolean) {
					values.put(column, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Long) {
					values.put(column, (Long) value);
				} else if (value instanceof Integer) {
					values.put(column, (Integer) value);
				} else if (value instanceof Double) {
					values.put(column, (Double) value);
				} else {
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	void remember(Model model, long id) {
		synchronized (loaded) {
			loaded.put(id, new WeakReference<>(model));
		}
	}

	void forget(long id) {
		synchronized (loaded) {
			loaded.remove(id);
		}
	}

	/** Reads every row of the cursor into objects of this table's class. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> load(Cursor cursor) {
		List<T> list = new ArrayList<>();
		int idIndex = cursor.getColumnIndexOrThrow(ID);
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idIndex);
				Model model;
				synchronized (loaded) {
					WeakReference<Model> ref = loaded.get(id);
					model = ref == null ? null : ref.get();
					if (model == null) {
						model = type.getDeclaredConstructor().newInstance();
						model.setRowId(id);
						loaded.put(id, new WeakReference<>(model));
					}
				}
				for (Field field : fields) {
					int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
					if (i >= 0) {
						field.set(model, read(cursor, i, field.getType()));
					}
				}
				list.add((T) model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private static Object read(Cursor cursor, int i, Class<?> c) {
		if (cursor.isNull(i)) {
			return null;
		}
		if (c == Long.class) {
			return cursor.getLong(i);
		}
		if (c == Integer.class) {
			return cursor.getInt(i);
		}
		if (c == Boolean.class) {
			return cursor.getInt(i) != 0;
		}
		if (c == Double.class) {
			return cursor.getDouble(i);
		}
		return cursor.getString(i);
	}
}
