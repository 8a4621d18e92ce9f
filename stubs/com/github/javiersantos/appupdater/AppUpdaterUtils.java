// Stand-in for AppUpdater's AppUpdaterUtils (not served): no store can be asked here, so every check answers "no update",
// unless the system property standin.appupdater.latestVersion names a higher version as the store's latest.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

/**
 * start() answers on the main thread: onSuccess with an Update of the latest version and
 * isUpdateAvailable whether it is higher than the installed one, and counts the check in LibraryPreferences; onFailed when the
 * installed version cannot be read. stop() drops an answer not yet given.
 */
public class AppUpdaterUtils {

	public interface UpdateListener {
		void onSuccess(Update update, Boolean isUpdateAvailable);

		void onFailed(AppUpdaterError error);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private UpdateListener listener;
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			answer();
		}
	};

	public AppUpdaterUtils(Context context) {
		this.context = context;
	}

	// Whatever the source, no store can be asked here.
	public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
		return this;
	}

	public AppUpdaterUtils withListener(UpdateListener listener) {
		this.listener = listener;
		return this;
	}

	public void start() {
		handler.removeCallbacks(check);
		handler.post(check);
	}

	public void stop() {
		handler.removeCallbacks(check);
	}

	private void answer() {
		if (listener == null) {
			return;
		}
		String installedVersion = UtilsLibrary.getAppInstalledVersion(context);
		if (installedVersion == null) {
			listener.onFailed(AppUpdaterError.UPDATE_VARIES_BY_DEVICE);
			return;
		}
		LibraryPreferences preferences = new LibraryPreferences(context);
		preferences.setSuccessfulChecks(preferences.getSuccessfulChecks() + 1);
		String latest = System.getProperty("standin.appupdater.latestVersion", installedVersion);
		listener.onSuccess(new Update(latest, null), isNewer(latest, installedVersion));
	}

	/** Whether version a is higher than b, compared number by number (1.10 > 1.9, 1.0.1 > 1.0). */
	private static boolean isNewer(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}
}
