// Stand-in for the ActiveAndroid ORM (not served): opens the app's SQLite database and runs its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * One database per process. Tables of the configured model classes are created when missing.
 */
public final class ActiveAndroid {
	private static SQLiteOpenHelper helper;

	private ActiveAndroid() { }

	public static void initialize(Context context) {
		initialize(new Configuration.Builder(context).create());
	}

	public static synchronized void initialize(Configuration configuration) {
		dispose();
		final List<Class<? extends Model>> classes = configuration.modelClasses;
		SQLiteOpenHelper openHelper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, configuration.databaseVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db, classes);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				createTables(db, classes);
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				if (!db.isReadOnly()) {
					createTables(db, classes);
				}
			}
		};
		// Opened now, so a database that cannot be opened fails here and not at the first query.
		openHelper.getWritableDatabase();
		helper = openHelper;
	}

	private static void createTables(SQLiteDatabase db, List<Class<? extends Model>> classes) {
		for (Class<? extends Model> c : classes) {
			TableInfo.of(c).create(db);
		}
	}

	public static synchronized void dispose() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
		TableInfo.clearAllLoaded();
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		return helper.getWritableDatabase();
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}
}
