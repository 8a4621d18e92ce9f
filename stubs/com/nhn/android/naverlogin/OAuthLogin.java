// Stand-in for the Naver login SDK (a sign-in service not reachable here): signs in the account named by the system property standin.naver.account.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

/**
 * No login screen is shown: startOauthLoginActivity sends the outcome to the handler, which runs
 * it on the main thread. The token is kept in the app's SharedPreferences. An empty account
 * setting stands for a user who cancels.
 */
public class OAuthLogin {
	private static final String PREFS = "standin_naver";
	private static OAuthLogin instance;

	public static synchronized OAuthLogin getInstance() {
		if (instance == null) {
			instance = new OAuthLogin();
		}
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void init(Context context, String clientId, String clientSecret, String clientName) {
		prefs(context).edit().putString("clientId", clientId).putString("clientName", clientName).commit();
	}

	public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
		SharedPreferences prefs = prefs(activity);
		String account = System.getProperty("standin.naver.account", "naveruser1");
		boolean success = false;
		if (prefs.getString("clientId", null) == null) {
			prefs.edit().putString("lastError", OAuthErrorCode.NOT_INITIALIZED.name()).commit();
		} else if (account.isEmpty()) {
			prefs.edit().putString("lastError", OAuthErrorCode.CLIENT_USER_CANCEL.name()).commit();
		} else {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			prefs.edit()
					.putString("account", account)
					.putString("accessToken", "standin:naver:" + account + ":" + nonce)
					.putString("lastError", OAuthErrorCode.NONE.name())
					.commit();
			success = true;
		}
		handler.sendEmptyMessage(success ? 1 : 0);
	}

	public OAuthLoginState getState(Context context) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getString("clientId", null) == null) {
			return OAuthLoginState.NEED_INIT;
		}
		return prefs.getString("accessToken", null) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
	}

	public String getAccessToken(Context context) {
		return prefs(context).getString("accessToken", null);
	}

	public OAuthErrorCode getLastErrorCode(Context context) {
		return OAuthErrorCode.valueOf(prefs(context).getString("lastError", OAuthErrorCode.NONE.name()));
	}

	public String getLastErrorDesc(Context context) {
		OAuthErrorCode code = getLastErrorCode(context);
		if (code == OAuthErrorCode.CLIENT_USER_CANCEL) {
			return "The user cancelled the login";
		} else if (code == OAuthErrorCode.NOT_INITIALIZED) {
			return "The login was not initialized";
		}
		return "";
	}

	/** Signs the account out, keeping the client settings from init. */
	public void logout(Context context) {
		prefs(context).edit().remove("account").remove("accessToken").commit();
	}
}
