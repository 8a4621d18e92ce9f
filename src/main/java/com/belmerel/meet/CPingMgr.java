/*
 * Finds the S3 region that answers fastest by uploading the same 1 KB temp file to each entry of
 * CConfig.S3_REGIONS in turn and timing each upload from its start to COMPLETED. Uploads run one
 * at a time: each completion callback starts the next region, and after the last one the fastest
 * region's name goes into CPrefs under STR__BEST_REGION_NAME and the listener hears success. The
 * singleton's fields carry the run's state between callbacks, and isFinding makes a call during a
 * run do nothing. The success, cancel, failure and error endings all call findRegionFinished,
 * which hides the HUD if asked, resets state and deletes the local file and the uploaded key in
 * each region.
 */
package com.belmerel.meet;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.regions.Regions;
import com.belmerel.meet.control.CAlertView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import junit.framework.Assert;

public class CPingMgr {

	/**
	 * Both callbacks do nothing by default, so subclasses override only what they need. Returning
	 * true from failure suppresses the network error alert in the upload callbacks; the temp-file
	 * path ignores the return value.
	 */
	public static class PingMgrListener {
		public void success() {}

		// returns true if the failure was handled by the listener itself
		public boolean failure() {
			return false;
		}
	}

	private String tempFileName;
	private String tempFilePath;
	private int currentRegionIndex;
	private long beginTime;
	private long minLatency;
	private Regions fastestRegion;
	/**
	 * Set when a run starts and cleared only in findRegionFinished, so runs never overlap.
	 */
	private boolean isFinding;
	private boolean autoShowHUD;
	private boolean autoHideHUD;
	private PingMgrListener listener;


	private CPingMgr() {}


	public static CPingMgr getInstance() {
		return Singleton.INSTANCE;
	}

	public void findBestS3Region(Context _context, PingMgrListener _listener, boolean _autoShowHUD, boolean _autoHideHUD) {
		Assert.assertNotNull(_context);

		// A call during an active run returns at once, and the new listener is never notified.
		if (!this.isFinding) {
			this.isFinding = true;
			this.listener = _listener;
			this.autoShowHUD = _autoShowHUD;
			this.autoHideHUD = _autoHideHUD;
			this.minLatency = Long.MAX_VALUE;
			this.fastestRegion = CConfig.DEFAULT_S3_REGION;
			this.currentRegionIndex = 0;
			if (_autoShowHUD)
				CUtil.showHUD(_context);
			this.tempFileName = CUtil.getFileName(CClient.getInstance().getMyUserId(), "bin");

			// creates temporary file in the app's temp directory
			this.tempFilePath = CUtil.getTempDirPath(_context) + "/" + this.tempFileName;
			try {
				File file = new File(this.tempFilePath);
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// 1024 zero bytes, so every region receives the same payload size and the timings
				// can be compared.
				fos.write(new byte[1024]);		// writes 1KB
				fos.close();
			} catch (IOException e) {
				// When the temp file can't be written, no upload starts; the listener hears
				// failure and cleanup still runs.
				if (this.listener != null)
					this.listener.failure();
				this.findRegionFinished();
				return;
			}

			// start finding the best region
			findRegion();
		}
	}

	private void findRegion() {
		CS3Mgr s3mgr = CS3Mgr.getInstance();
		final Regions region = CConfig.S3_REGIONS[this.currentRegionIndex];

		// initiates upload
		this.beginTime = new Date().getTime();
		TransferObserver observer = s3mgr.upload(region.getName(), this.tempFileName, this.tempFilePath);
		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int _id, TransferState _state) {
				CPingMgr pingMgr = CPingMgr.getInstance();

				if (_state == TransferState.COMPLETED) {
					// E.g. beginTime 1000 and completion at 1240 give latency 240; if minLatency
					// is 300, this region becomes fastest with 240.
					long latency = new Date().getTime() - pingMgr.beginTime;
					CUtil.logDebug(String.format("%s Region: '%s', latency: %d, beginTime: %d", CUtil.getClassName(this), region.getName(), latency, pingMgr.beginTime));
					if (latency < pingMgr.minLatency) {
						pingMgr.minLatency = latency;
						pingMgr.fastestRegion = region;
					}

					// The next region starts only after this one completes, so the single
					// beginTime field always belongs to the current probe.
					if (++pingMgr.currentRegionIndex < CConfig.S3_REGIONS.length)
						pingMgr.findRegion();
					else {
						CUtil.logDebug(String.format("%s Fastest region is '%s'.", CUtil.getClassName(this), pingMgr.fastestRegion.getName()));
						CPrefs.put(CPrefs.STR__BEST_REGION_NAME, pingMgr.fastestRegion.getName());
						if (pingMgr.listener != null)
							pingMgr.listener.success();
						pingMgr.findRegionFinished();
					}
				} else if (_state == TransferState.CANCELED)
					pingMgr.findRegionFinished();
				else if (_state == TransferState.FAILED) {
					// With no listener the condition is false and no alert is shown; with a
					// listener whose failure returns false, the alert appears on the current
					// activity, if there is one.
					if (pingMgr.listener != null && !pingMgr.listener.failure()) {
						Activity activity = CUtil.getCurrentActivity();
						if (activity != null) {
							CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
							alertView.setShouldDismissOnTapOutside(true);
							alertView.setTitle(activity.getString(R.string.network_error), activity.getString(R.string.no_response_from_server));
							alertView.addCloseButton(activity.getString(R.string.dismiss));
							alertView.show();
						}
					}
					pingMgr.findRegionFinished();
				}
			}

			@Override
			public void onProgressChanged(int _id, long _current, long _total) {}

			@Override
			public void onError(int _id, Exception _e) {
				CUtil.logException(_e);

				// show alert view
				CPingMgr pingMgr = CPingMgr.getInstance();
				if (pingMgr.listener != null && !pingMgr.listener.failure()) {
					Activity activity = CUtil.getCurrentActivity();
					if (activity != null) {
						CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
						alertView.setShouldDismissOnTapOutside(true);
						alertView.setTitle(activity.getString(R.string.network_error), activity.getString(R.string.no_response_from_server));
						alertView.addCloseButton(activity.getString(R.string.dismiss));
						alertView.show();
					}
				}
				pingMgr.findRegionFinished();
			}
		});
	}

	/**
	 * listener and isFinding are cleared first so a new run can start; the temp names are nulled
	 * last because the cleanup below still needs them.
	 */
	private void findRegionFinished() {
		if (this.autoHideHUD)
			CUtil.hideHUD();
		this.listener = null;
		this.isFinding = false;

		// delete temporary files
		if (this.tempFileName != null && this.tempFilePath != null) {
			CUtil.deleteFile(CApp.getInstance().getApplicationContext(), Uri.fromFile(new File(this.tempFilePath)));
			CS3Mgr s3mgr = CS3Mgr.getInstance();
			String fileKey = String.format("%s/%s", CConfig.S3_DIR_USR, this.tempFileName);
			// Deletes the key from every region's bucket, including regions the run never reached
			// before a failure or cancel.
			for (Regions region : CConfig.S3_REGIONS) {
				String bucketName = s3mgr.getBucketName(region.getName());
				s3mgr.deleteFile(bucketName, fileKey);
			}
		}
		this.tempFileName = null;
		this.tempFilePath = null;
	}


	private static class Singleton {
		private static final CPingMgr INSTANCE = new CPingMgr();
	}
}
