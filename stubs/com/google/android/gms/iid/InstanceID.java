// Stand-in for Google Play services instance IDs (not on this device): a stable per-install id, kept in the app's SharedPreferences, serves as the push token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFS = "standin_iid";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getId() {
		synchronized (InstanceID.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString("id", null);
			if (id == null) {
				id = "iid-" + UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("id", id).commit();
			}
			return id;
		}
	}

	/** The token is the install's id whatever the scope; handing it out starts the push poll. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String token = getId();
		GcmListenerService.startPolling(context, authorizedEntity);
		return token;
	}
}
