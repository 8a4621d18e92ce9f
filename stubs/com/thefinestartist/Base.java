// Stand-in for TheFinestArtist's AndroidBaseUtils (not served): keeps the application context for the utils.
package com.thefinestartist;

import android.content.Context;

public final class Base {
	private static Context context;

	private Base() { }

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static Context getContext() {
		if (context == null) {
			throw new IllegalStateException("Base.initialize(Context) has not been called");
		}
		return context;
	}
}
