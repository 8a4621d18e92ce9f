// Stand-in for the Kakao SDK (a sign-in service not reachable here): logs the current account out.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public final class UserManagement {
	private UserManagement() {}

	/** Closes the current session and reports on the main thread. */
	public static void requestLogout(final LogoutResponseCallback callback) {
		Session session = Session.getCurrentSession();
		if (session != null) {
			session.close();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleteLogout();
				}
			}
		});
	}
}
