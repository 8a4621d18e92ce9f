package com.belmerel.meet.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.belmerel.meet.CApp;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Asks the user to rate the app once the criteria are met: days since the first start, number of
 * starts and number of significant events (raiseEvent). The counts live in their own
 * SharedPreferences file. The prompt is a CAlertView: "rate" opens the store page, "no" stops
 * asking for good, "later" starts counting again from zero.
 */
public class RateThisApp {
	private static final String PREFS_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_EVENT_TIMES = "rta_event_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Config config = new Config(3, 5, 1);

	public static class Config {
		private final int criteriaInstallDays;
		private final int criteriaLaunchTimes;
		private final int criteriaEventTimes;

		/**
		 * The prompt shows once all three are reached: days since the first start, starts, and
		 * significant events.
		 */
		public Config(int criteriaInstallDays, int criteriaLaunchTimes, int criteriaEventTimes) {
			this.criteriaInstallDays = criteriaInstallDays;
			this.criteriaLaunchTimes = criteriaLaunchTimes;
			this.criteriaEventTimes = criteriaEventTimes;
		}
	}

	public static void init(Config c) {
		if (c != null) {
			config = c;
		}
	}

	private static SharedPreferences getPreferences(Context c) {
		Context context = c != null ? c : CApp.getInstance();
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Counts a start, and records the first start's date.
	 */
	public static void onStart(Context c) {
		SharedPreferences prefs = getPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains(KEY_INSTALL_DATE)) {
			editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
		}
		editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.apply();
	}

	/**
	 * Counts a significant event.
	 */
	public static void raiseEvent(Context c) {
		SharedPreferences prefs = getPreferences(c);
		prefs.edit().putInt(KEY_EVENT_TIMES, prefs.getInt(KEY_EVENT_TIMES, 0) + 1).apply();
	}

	private static boolean shouldShowRateDialog(Context c) {
		SharedPreferences prefs = getPreferences(c);
		if (prefs.getBoolean(KEY_OPT_OUT, false)) {
			return false;
		}
		long installDate = prefs.getLong(KEY_INSTALL_DATE, new Date().getTime());
		return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.criteriaLaunchTimes
				&& prefs.getInt(KEY_EVENT_TIMES, 0) >= config.criteriaEventTimes
				&& new Date().getTime() - installDate >= config.criteriaInstallDays * DAY_MILLIS;
	}

	/**
	 * Shows the prompt when the criteria are met and the context is a live activity; true when
	 * shown.
	 */
	public static boolean showRateDialogIfNeeded(Context c) {
		if (!(c instanceof Activity) || ((Activity) c).isFinishing() || !shouldShowRateDialog(c)) {
			return false;
		}
		showRateDialog((Activity) c);
		return true;
	}

	private static void showRateDialog(Activity activity) {
		// The counts start again now, so "later" (or closing the alert) asks again only once the
		// criteria are met anew.
		getPreferences(activity).edit()
				.putLong(KEY_INSTALL_DATE, new Date().getTime())
				.putInt(KEY_LAUNCH_TIMES, 0)
				.putInt(KEY_EVENT_TIMES, 0)
				.apply();

		final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
		final Context appContext = activity.getApplicationContext();

		CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_INFO);
		alertView.setShouldDismissOnTapOutside(false);
		alertView.setTitle(activity.getString(R.string.rta_dialog_title), activity.getString(R.string.rta_dialog_message));
		alertView.addButton(activity.getString(R.string.rta_dialog_ok), new CSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				setOptOut(appContext);
				CUtil.rateNow(weakActivity.get());
			}
		});
		alertView.addButton(activity.getString(R.string.rta_dialog_no), new CSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				setOptOut(appContext);
			}
		});
		alertView.addCloseButton(activity.getString(R.string.rta_dialog_cancel));
		alertView.show();
	}

	private static void setOptOut(Context c) {
		getPreferences(c).edit().putBoolean(KEY_OPT_OUT, true).apply();
	}

	/**
	 * Forgets every count and the opt-out, as for a new install. A null context uses the app.
	 */
	public static void clearSharedPreferences(Context c) {
		getPreferences(c).edit().clear().apply();
	}
}
