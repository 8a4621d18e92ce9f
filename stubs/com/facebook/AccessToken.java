// Stand-in for the Facebook SDK (a sign-in service not reachable here): the signed-in account's token, kept in the app's SharedPreferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {
	private static final String PREFS = "standin_facebook";
	private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

	public interface AccessTokenRefreshCallback {
		void OnTokenRefreshed(AccessToken accessToken);

		void OnTokenRefreshFailed(FacebookException exception);
	}

	private final String token;
	private final String userId;
	private final Date expires;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, Date expires, Collection<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
		this.permissions = new HashSet<String>(permissions);
	}

	/** A new token for the account: "standin:facebook:<account>:<nonce>", valid for 60 days. */
	public static AccessToken newToken(String account, Collection<String> permissions) {
		String nonce = UUID.randomUUID().toString().replace("-", "");
		return new AccessToken("standin:facebook:" + account + ":" + nonce, account,
				new Date(System.currentTimeMillis() + LIFETIME), permissions);
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	private static SharedPreferences prefs() {
		Context context = FacebookSdk.getApplicationContext();
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static AccessToken getCurrentAccessToken() {
		SharedPreferences prefs = prefs();
		if (prefs == null || prefs.getString("token", null) == null) {
			return null;
		}
		String permissions = prefs.getString("permissions", "");
		return new AccessToken(prefs.getString("token", null), prefs.getString("userId", null),
				new Date(prefs.getLong("expires", 0)),
				permissions.isEmpty() ? new HashSet<String>() : Arrays.asList(permissions.split(",")));
	}

	/** Stores the token, or with null signs the account out. */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		SharedPreferences prefs = prefs();
		if (prefs == null) {
			return;
		}
		if (accessToken == null) {
			prefs.edit().clear().commit();
		} else {
			prefs.edit()
					.putString("token", accessToken.token)
					.putString("userId", accessToken.userId)
					.putLong("expires", accessToken.expires.getTime())
					.putString("permissions", TextUtils.join(",", accessToken.permissions))
					.commit();
		}
	}

	/** Issues a fresh token for the current account and reports it on the main thread. */
	public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken current = getCurrentAccessToken();
				if (current == null) {
					if (callback != null) {
						callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
					}
					return;
				}
				AccessToken refreshed = newToken(current.userId, current.permissions);
				setCurrentAccessToken(refreshed);
				if (callback != null) {
					callback.OnTokenRefreshed(refreshed);
				}
			}
		});
	}
}
