// Stand-in for Google Play services (not on this device): signs in the account named by the system property standin.google.account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.util.UUID;

/**
 * getSignInIntent names SignInActivity, which hands the account back as its result; the
 * activity's onActivityResult then reads it with getSignInResultFromIntent, which issues the ID
 * token "standin:google:<account>:<nonce>". The signed-in account is kept in the app's
 * SharedPreferences until signOut. An empty account setting stands for a user who cancels.
 */
public class GoogleSignInApi {
	static final String EXTRA_ACCOUNT = "standin.google.account";
	private static final String PREFS = "standin_google";

	private Context context;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static GoogleSignInAccount newAccount(String account) {
		String nonce = UUID.randomUUID().toString().replace("-", "");
		return new GoogleSignInAccount(account, "standin:google:" + account + ":" + nonce, account + "@google.example");
	}

	private static void checkClient(GoogleApiClient client) {
		if (!client.hasApi(Auth.GOOGLE_SIGN_IN_API)) {
			throw new IllegalStateException("Auth.GOOGLE_SIGN_IN_API was not added to the client");
		}
	}

	public synchronized Intent getSignInIntent(GoogleApiClient client) {
		checkClient(client);
		context = client.getContext();
		Intent intent = new Intent(context, SignInActivity.class);
		intent.putExtra(EXTRA_ACCOUNT, System.getProperty("standin.google.account", "guser1"));
		return intent;
	}

	public synchronized GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (account == null || account.isEmpty()) {
			return new GoogleSignInResult(null);
		}
		if (context != null) {
			prefs(context).edit().putString("account", account).commit();
		}
		return new GoogleSignInResult(newAccount(account));
	}

	/** Signs the stored account in again without any screen; fails when none is stored. */
	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		checkClient(client);
		String account = prefs(client.getContext()).getString("account", null);
		return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(account == null ? null : newAccount(account)));
	}

	public void signOut(GoogleApiClient client) {
		checkClient(client);
		prefs(client.getContext()).edit().clear().commit();
	}
}
