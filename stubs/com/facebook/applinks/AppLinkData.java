// Stand-in for the Facebook SDK (a sign-in service not reachable here): a deferred app link, given by the system property standin.facebook.applink (none by default).
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Bundle argumentBundle;

	private AppLinkData(Bundle argumentBundle) {
		this.argumentBundle = argumentBundle;
	}

	public Bundle getArgumentBundle() {
		return argumentBundle;
	}

	/** Reports the deferred link, or null when there is none, on the main thread. */
	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
		String url = System.getProperty("standin.facebook.applink", "");
		final AppLinkData appLinkData;
		if (url.isEmpty()) {
			appLinkData = null;
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("com.facebook.platform.APPLINK_NATIVE_URL", url);
			appLinkData = new AppLinkData(bundle);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				completionHandler.onDeferredAppLinkDataFetched(appLinkData);
			}
		});
	}
}
