// Stand-in for AppUpdater's Update (not served): the latest version found and where to get it.
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

public class Update {
	private final String latestVersion;
	private final URL urlToDownload;

	public Update(String latestVersion, URL urlToDownload) {
		this.latestVersion = latestVersion;
		this.urlToDownload = urlToDownload;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	/** Null when there is no download page (no store can be asked here). */
	public URL getUrlToDownload() {
		return urlToDownload;
	}
}
