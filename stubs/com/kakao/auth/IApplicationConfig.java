// Stand-in for the Kakao SDK (a sign-in service not reachable here): the application the SDK works for.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

public interface IApplicationConfig {
	Activity getTopActivity();

	Context getApplicationContext();
}
