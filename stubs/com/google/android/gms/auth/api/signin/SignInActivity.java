// Stand-in for Google Play services (not on this device): the sign-in screen, which hands the requested account straight back as its result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = getIntent().getStringExtra(GoogleSignInApi.EXTRA_ACCOUNT);
		if (account == null || account.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
		}
		finish();
	}
}
