// Stand-in for Google Play services (not on this device): reports them present unless the system property standin.gms.available is "false".
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.lang.reflect.Method;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		boolean available = !"false".equals(System.getProperty("standin.gms.available", "true"));
		return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** A dialog naming the error; closing it returns RESULT_CANCELED to the activity's onActivityResult. */
	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage(new ConnectionResult(errorCode).getErrorMessage())
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						deliverActivityResult(activity, requestCode, Activity.RESULT_CANCELED);
					}
				})
				.create();
	}

	private static void deliverActivityResult(Activity activity, int requestCode, int resultCode) {
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, requestCode, resultCode, null);
		} catch (Exception e) {
			throw new IllegalStateException("Could not deliver the dialog result", e);
		}
	}
}
