// Stand-in for the Facebook SDK (a sign-in service not reachable here): signs in the account named by the system property standin.facebook.account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * No login screen is shown: logInWithReadPermissions posts the result on the main thread to the
 * activity's onActivityResult, which hands it to the CallbackManager as the real SDK does. An
 * empty account setting stands for a user who cancels.
 */
public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 0xface;
	private static final String EXTRA_ACCOUNT = "standin.facebook.account";
	private static final String EXTRA_PERMISSIONS = "standin.facebook.permissions";
	private static final String EXTRA_ERROR = "standin.facebook.error";

	private static LoginManager instance;

	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				return LoginManager.this.onActivityResult(resultCode, data, callback);
			}
		});
	}

	public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
		final Intent data = new Intent();
		final String account = FacebookSdk.getAccountSetting();
		if (FacebookSdk.getApplicationContext() == null) {
			data.putExtra(EXTRA_ERROR, "The SDK has not been initialized");
		}
		data.putExtra(EXTRA_ACCOUNT, account);
		data.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		final int resultCode = account.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverActivityResult(activity, LOGIN_REQUEST_CODE, resultCode, data);
			}
		});
	}

	private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onCancel();
		} else {
			ArrayList<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
			AccessToken accessToken = AccessToken.newToken(data.getStringExtra(EXTRA_ACCOUNT), permissions);
			AccessToken.setCurrentAccessToken(accessToken);
			callback.onSuccess(new LoginResult(accessToken, new HashSet<String>(permissions)));
		}
		return true;
	}

	/** Calls the activity's own (protected) onActivityResult, as the framework does when a login screen returns. */
	private static void deliverActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (activity.isFinishing()) {
			return;
		}
		try {
			Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			method.setAccessible(true);
			method.invoke(activity, requestCode, resultCode, data);
		} catch (Exception e) {
			throw new IllegalStateException("Could not deliver the login result", e);
		}
	}
}
