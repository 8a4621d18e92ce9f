// Stand-in for the ActiveAndroid ORM (not served): the database name, version and model classes to open.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Name and version come from the manifest meta-data AA_DB_NAME and AA_DB_VERSION. The model
 * classes are the ones added to the builder or, when none are added, the comma-separated class
 * names in the meta-data AA_MODELS.
 */
public class Configuration {
	final Context context;
	final String databaseName;
	final int databaseVersion;
	final List<Class<? extends Model>> modelClasses;

	private Configuration(Context context, String databaseName, int databaseVersion, List<Class<? extends Model>> modelClasses) {
		this.context = context;
		this.databaseName = databaseName;
		this.databaseVersion = databaseVersion;
		this.modelClasses = Collections.unmodifiableList(modelClasses);
	}

	public static class Builder {
		private final Context context;
		private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		@SafeVarargs
		public final Builder addModelClasses(Class<? extends Model>... classes) {
			for (Class<? extends Model> c : classes) {
				if (!modelClasses.contains(c)) {
					modelClasses.add(c);
				}
			}
			return this;
		}

		public Configuration create() {
			Bundle metaData = null;
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				metaData = appInfo.metaData;
			} catch (PackageManager.NameNotFoundException e) {
				// no meta-data: the defaults below apply
			}
			if (metaData == null) {
				metaData = new Bundle();
			}
			String name = metaData.getString("AA_DB_NAME", "Application.db");
			int version = metaData.getInt("AA_DB_VERSION", 1);
			List<Class<? extends Model>> classes = new ArrayList<>(modelClasses);
			String models = metaData.getString("AA_MODELS");
			if (classes.isEmpty() && models != null) {
				for (String className : models.split(",")) {
					className = className.trim();
					if (className.isEmpty()) {
						continue;
					}
					try {
						classes.add(Class.forName(className, true, context.getClassLoader()).asSubclass(Model.class));
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException("AA_MODELS names a missing class: " + className, e);
					}
				}
			}
			return new Configuration(context, name, version, classes);
		}
	}
}
