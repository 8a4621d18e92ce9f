// Stand-in for AppUpdater's UtilsLibrary (not served): opens the page where the update is had.
package com.github.javiersantos.appupdater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.github.javiersantos.appupdater.enums.UpdateFrom;

import java.net.URL;

public final class UtilsLibrary {

	private UtilsLibrary() { }

	/** Opens the given URL, or the store's page of this app (a market: link) when there is none. */
	public static void goToUpdate(Context context, UpdateFrom updateFrom, URL url) {
		Uri uri = url != null ? Uri.parse(url.toString()) : Uri.parse("market://details?id=" + context.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app handles the link: nothing opens.
		}
	}

	/** The installed versionName, or the version code when the manifest names none; null if unreadable. */
	static String getAppInstalledVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : String.valueOf(info.getLongVersionCode());
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
