// Stand-in for the Kakao SDK (a sign-in service not reachable here): signs in the account named by the system property standin.kakao.account.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * No login screen is shown: open posts the outcome to the session callbacks on the main thread.
 * The token is kept in the app's SharedPreferences, so a later start opens the session
 * implicitly. An empty account setting stands for a user who cancels.
 */
public class Session {
	private static final String PREFS = "standin_kakao";
	private static Session currentSession;

	private final KakaoAdapter adapter;
	private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Session(KakaoAdapter adapter) {
		this.adapter = adapter;
	}

	static synchronized void initialize(KakaoAdapter adapter) {
		currentSession = new Session(adapter);
	}

	/** Null until KakaoSDK.init has run. */
	public static synchronized Session getCurrentSession() {
		return currentSession;
	}

	private SharedPreferences prefs() {
		return adapter.getApplicationConfig().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized void addCallback(ISessionCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(ISessionCallback callback) {
		callbacks.remove(callback);
	}

	public AuthType[] getAuthTypes() {
		return adapter.getSessionConfig().getAuthTypes();
	}

	public boolean isProjectLogin() {
		return false;
	}

	public String getAccessToken() {
		return prefs().getString("accessToken", null);
	}

	public boolean isOpened() {
		return getAccessToken() != null;
	}

	public boolean hasValidAccessToken() {
		return isOpened() && prefs().getLong("expiresAt", 0) > System.currentTimeMillis();
	}

	public void close() {
		prefs().edit().clear().commit();
	}

	/** Opens the session from a stored token, reporting to the callbacks; false when there is none. */
	public boolean checkAndImplicitOpen() {
		if (!hasValidAccessToken()) {
			return false;
		}
		postResult(null);
		return true;
	}

	public void open(AuthType authType, Activity activity) {
		String account = System.getProperty("standin.kakao.account", "kakaouser1");
		if (account.isEmpty()) {
			postResult(new KakaoException(KakaoException.ErrorType.CANCELED_OPERATION, "The user cancelled the login"));
			return;
		}
		String nonce = UUID.randomUUID().toString().replace("-", "");
		prefs().edit()
				.putString("account", account)
				.putString("accessToken", "standin:kakao:" + account + ":" + nonce)
				.putLong("expiresAt", System.currentTimeMillis() + 12L * 60 * 60 * 1000)
				.commit();
		postResult(null);
	}

	/** Results come to the callbacks directly, never through the activity. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void postResult(final KakaoException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<ISessionCallback> copy;
				synchronized (Session.this) {
					copy = new ArrayList<ISessionCallback>(callbacks);
				}
				for (ISessionCallback callback : copy) {
					if (error == null) {
						callback.onSessionOpened();
					} else {
						callback.onSessionOpenFailed(error);
					}
				}
			}
		});
	}
}
