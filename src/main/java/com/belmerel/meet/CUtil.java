package com.belmerel.meet;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belmerel.meet.activity.CWebActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CAutoResizeShimmerTextView;
import com.belmerel.meet.control.CAutoResizeTextView;
import com.belmerel.meet.control.CHud;
import com.belmerel.meet.iab.IabResult;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.TTTLocationFormatter;
import com.facebook.FacebookException;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: logging, dates, fonts, alerts, the current activity,
 * files and media.
 */
public final class CUtil {
	/**
	 * Objects passed between activities by key; at most this many are kept, the oldest go first.
	 */
	private static final int MAX_INTENT_OBJECT_PARAMS = 100;
	private static final String FILE_PROVIDER_AUTHORITY = "com.belmerel.meet.fileprovider";
	private static final String XML_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final Pattern XML_DATE_TIME_PATTERN = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}(?::\\d{2})?)(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	private static WeakReference<Activity> currentActivity;
	private static WeakReference<CAlertView> currentAlertView;
	private static CHud hud;
	private static final Map<String, Typeface> fonts = new HashMap<>();
	private static final LinkedHashMap<String, Object> intentObjectParams = new LinkedHashMap<String, Object>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			return size() > MAX_INTENT_OBJECT_PARAMS;
		}
	};
	private static long intentObjectParamSeq = 0;

	private CUtil() {
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Logging

	public static void logDebug(String msg) {
		if (CConfig.DEBUG) {
			Log.d(CConfig.TAG, String.valueOf(msg));
		}
	}

	public static void logError(String msg) {
		Log.e(CConfig.TAG, String.valueOf(msg));
	}

	public static void logException(Throwable e) {
		if (e == null) {
			return;
		}
		Log.e(CConfig.TAG, e.toString(), e);
		FlurryAgent.onError(e.getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
	}

	public static void logEvent(String eventName) {
		FlurryAgent.logEvent(eventName);
	}

	public static String getClassName(Object o) {
		return o == null ? "null" : o.getClass().getSimpleName();
	}

	/**
	 * The name of the method that called this one, read from the stack.
	 */
	public static String getMethodName() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stack.length - 1; i++) {
			if (stack[i].getClassName().equals(CUtil.class.getName()) && stack[i].getMethodName().equals("getMethodName")) {
				return stack[i + 1].getMethodName();
			}
		}
		return "";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Strings and values

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean safeBool(Boolean b) {
		return b != null && b;
	}

	/**
	 * 32 lowercase hex characters of the MD5 of the UTF-8 bytes.
	 */
	public static String getMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((s == null ? "" : s).getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	/**
	 * Korean and Japanese put the family name first, with no space for Korean.
	 */
	public static String getFullName(Context c, String firstName, String lastName) {
		boolean hasFirst = !isEmptyString(firstName);
		boolean hasLast = !isEmptyString(lastName);
		if (!hasFirst && !hasLast) {
			return "";
		} else if (!hasLast) {
			return firstName;
		} else if (!hasFirst) {
			return lastName;
		}
		String lang = getAppLanguageCode(c);
		if ("ko".equals(lang)) {
			return lastName + firstName;
		} else if ("ja".equals(lang)) {
			return lastName + " " + firstName;
		}
		return firstName + " " + lastName;
	}

	public static void copyTextToClipboard(Context c, String text) {
		ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Dates: timestamps are seconds since the epoch; XML date-times are ISO-8601 in UTC.

	public static double getTimestampFromDate(Date d) {
		return d == null ? 0 : d.getTime() / 1000.0;
	}

	public static Double getTimestampFromXmlDateTime(String xml) {
		Date date = getDateFromXmlDateTime(xml);
		return date == null ? null : getTimestampFromDate(date);
	}

	public static Date getDateFromTimestamp(double ts) {
		return new Date(Math.round(ts * 1000.0));
	}

	/**
	 * Accepts the written form and also no seconds fraction (or any number of digits), a space
	 * instead of 'T', and a numeric offset or none (read as UTC). Null or unparsable gives null.
	 */
	public static Date getDateFromXmlDateTime(String xml) {
		if (isEmptyString(xml)) {
			return null;
		}
		Matcher m = XML_DATE_TIME_PATTERN.matcher(xml.trim());
		if (!m.matches()) {
			return null;
		}
		String time = m.group(2);
		if (time.length() == 5) {
			time += ":00";
		}
		String fraction = m.group(3) == null ? "000" : (m.group(3) + "00").substring(0, 3);
		String zone = m.group(4);
		if (zone == null || zone.equals("Z")) {
			zone = "+0000";
		} else {
			zone = zone.replace(":", "");
			if (zone.length() == 3) {
				zone += "00";
			}
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		format.setLenient(false);
		try {
			return format.parse(m.group(1) + "T" + time + "." + fraction + zone);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getXmlDateTimeFromDate(Date d) {
		if (d == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(XML_DATE_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

	public static String getXmlDateTimeFromTimestamp(double ts) {
		return getXmlDateTimeFromDate(getDateFromTimestamp(ts));
	}

	public static Calendar getCalendarFromDate(Date d) {
		Calendar calendar = Calendar.getInstance();
		if (d != null) {
			calendar.setTime(d);
		}
		return calendar;
	}

	/**
	 * Whole days from one date to the other, truncated toward zero.
	 */
	public static int getDaysBetweenDates(Date from, Date to) {
		if (from == null || to == null) {
			return 0;
		}
		return (int) ((to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000));
	}

	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		Calendar ca = getCalendarFromDate(a);
		Calendar cb = getCalendarFromDate(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isYesterday(Date d) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(yesterday.getTime(), d);
	}

	public static int getThisYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getAgeWithBirthYear(int birthYear) {
		return getThisYear() - birthYear;
	}

	/**
	 * The short form is the number alone; the long form adds the year unit.
	 */
	public static String getAbsoluteAge(Context c, Integer birthYear, boolean shortForm) {
		if (birthYear == null) {
			return "";
		}
		int age = getAgeWithBirthYear(birthYear);
		if (shortForm || c == null) {
			return String.valueOf(age);
		}
		String unit = c.getString(age == 1 ? R.string.year_unit_singular : R.string.year_unit_plural);
		return String.format(c.getString(R.string.value_unit), String.valueOf(age), unit);
	}

	/**
	 * The age band of five years the age falls in, e.g. "25~29", unless the exact age is always
	 * shown (CConfig.SHOW_ALWAYS_ABSOLUTE_AGE).
	 */
	public static String getRelativeAge(Context c, Integer birthYear, boolean shortForm) {
		if (birthYear == null) {
			return "";
		}
		if (CConfig.SHOW_ALWAYS_ABSOLUTE_AGE) {
			return getAbsoluteAge(c, birthYear, shortForm);
		}
		int age = getAgeWithBirthYear(birthYear);
		int low = age / 5 * 5;
		String band = low + "~" + (low + 4);
		if (shortForm || c == null) {
			return band;
		}
		return String.format(c.getString(R.string.value_unit), band, c.getString(R.string.year_unit_plural));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Device, display, locale, permissions

	private static Resources getResources(Context c) {
		if (c != null) {
			return c.getResources();
		}
		if (CApp.getInstance() != null) {
			return CApp.getInstance().getResources();
		}
		return Resources.getSystem();
	}

	public static int getDisplayWidth(Context c) {
		return getResources(c).getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context c) {
		return getResources(c).getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context c) {
		Resources res = getResources(c);
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			return res.getDimensionPixelSize(resId);
		}
		return pxFromDp(c, 24);
	}

	public static int pxFromDp(Context c, float dp) {
		DisplayMetrics metrics = getResources(c).getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	public static String getAppVersion() {
		CApp app = CApp.getInstance();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	private static Locale getDeviceLocale() {
		Configuration config = Resources.getSystem().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return config.getLocales().get(0);
		}
		return config.locale;
	}

	/**
	 * Maps the legacy codes Java may report ("in", "iw", "ji") to the current ones.
	 */
	private static String normalizeLanguageCode(String code) {
		if ("in".equals(code)) {
			return "id";
		} else if ("iw".equals(code)) {
			return "he";
		} else if ("ji".equals(code)) {
			return "yi";
		}
		return code;
	}

	private static String getAppLanguageCode(Context c) {
		Configuration config = getResources(c).getConfiguration();
		Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
		return normalizeLanguageCode(locale.getLanguage());
	}

	/**
	 * The device's own language ("ko", "en", ...), not the language chosen inside the app.
	 */
	public static String getLanguageCodeSelectedByDevice(Context c) {
		return normalizeLanguageCode(getDeviceLocale().getLanguage());
	}

	/**
	 * The device locale as a language tag with its region, e.g. "ko-KR".
	 */
	public static String getLocalizedLanguageSelectedByDevice(Context c) {
		Locale locale = getDeviceLocale();
		String lang = normalizeLanguageCode(locale.getLanguage());
		return isEmptyString(locale.getCountry()) ? lang : lang + "-" + locale.getCountry();
	}

	public static boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(CApp.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isPushNotifEnabled() {
		return NotificationManagerCompat.from(CApp.getInstance()).areNotificationsEnabled();
	}

	/**
	 * Tells the user that notifications are off, with a button to the app's notification settings.
	 * Without force it shows only when they really are off.
	 */
	public static void alertPushNotifDisabled(Activity a, boolean force) {
		if (a == null || a.isFinishing() || (!force && isPushNotifEnabled())) {
			return;
		}
		final WeakReference<Activity> weakActivity = new WeakReference<>(a);
		CAlertView alertView = new CAlertView(a, CAlertView.STYLE_INFO);
		alertView.setShouldDismissOnTapOutside(true);
		alertView.setTitle(null, a.getString(R.string.push_notif_disabled));
		alertView.addButton(a.getString(R.string.open_settings), new CSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				Activity activity = weakActivity.get();
				if (activity == null) {
					return;
				}
				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
				} else {
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
				}
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					logException(e);
				}
			}
		});
		alertView.addCloseButton(a.getString(R.string.dismiss));
		alertView.show();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Fonts, loaded once from the assets

	private static Typeface getFont(Context c, String assetName) {
		synchronized (fonts) {
			Typeface typeface = fonts.get(assetName);
			if (typeface == null) {
				Context context = c != null ? c : CApp.getInstance();
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetName);
				} catch (RuntimeException e) {
					logException(e);
					typeface = Typeface.DEFAULT;
				}
				fonts.put(assetName, typeface);
			}
			return typeface;
		}
	}

	public static Typeface getHelveticaFont(Context c) {
		return getFont(c, "HelveticaNeue.ttf");
	}

	public static Typeface getHelveticaThinFont(Context c) {
		return getFont(c, "HelveticaNeue-Thin.ttf");
	}

	public static Typeface getHelveticaLightFont(Context c) {
		return getFont(c, "HelveticaNeue-Light.ttf");
	}

	public static Typeface getHelveticaMediumFont(Context c) {
		return getFont(c, "HelveticaNeue-Medium.ttf");
	}

	public static Typeface getHelveticaBoldFont(Context c) {
		return getFont(c, "HelveticaNeue-Bold.ttf");
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Views, keyboard, dialogs

	public static View getContentView(Activity a) {
		return a.findViewById(android.R.id.content);
	}

	/**
	 * Draws the view into a new bitmap of its size; null when it has no size yet.
	 */
	public static Bitmap getBitmapFromView(View v) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}

	public static void setViewEnabled(View v, boolean enabled) {
		if (v == null) {
			return;
		}
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabled(group.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * Tints the background of each child with the given id, e.g. the corner masks over a picture.
	 */
	public static void setViewBackgroundTint(View parent, int[] childIds, int color) {
		if (parent == null || childIds == null) {
			return;
		}
		for (int childId : childIds) {
			View child = parent.findViewById(childId);
			if (child == null) {
				continue;
			}
			Drawable background = child.getBackground();
			if (background != null) {
				background = background.mutate();
				background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				child.setBackground(background);
			} else {
				child.setBackgroundColor(color);
			}
		}
	}

	public static void setTextViewUnderlined(TextView t, boolean underlined) {
		if (underlined) {
			t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			t.setPaintFlags(t.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	public static void setMaxLength(EditText e, int maxLength) {
		InputFilter[] filters = e.getFilters();
		InputFilter[] newFilters = new InputFilter[filters.length + 1];
		int n = 0;
		for (InputFilter filter : filters) {
			if (!(filter instanceof InputFilter.LengthFilter)) {
				newFilters[n++] = filter;
			}
		}
		newFilters[n++] = new InputFilter.LengthFilter(maxLength);
		InputFilter[] result = new InputFilter[n];
		System.arraycopy(newFilters, 0, result, 0, n);
		e.setFilters(result);
	}

	/**
	 * Sets the font when given, and for the auto-resize views the smallest text size they may
	 * shrink to, as a ratio of their set size (e.g. 0.3).
	 */
	public static void setupAutoResizeTextView(TextView t, Typeface tf, Double minTextSizeRatio) {
		if (t == null) {
			return;
		}
		if (tf != null) {
			t.setTypeface(tf);
		}
		if (minTextSizeRatio != null) {
			if (t instanceof CAutoResizeTextView) {
				((CAutoResizeTextView) t).setMinTextSizeRatio(minTextSizeRatio.floatValue());
			} else if (t instanceof CAutoResizeShimmerTextView) {
				((CAutoResizeShimmerTextView) t).setMinTextSizeRatio(minTextSizeRatio.floatValue());
			}
		}
	}

	public static void hideSoftKeyboard(Activity a) {
		if (a == null) {
			return;
		}
		View focus = a.getCurrentFocus();
		if (focus != null) {
			hideSoftKeyboard(a, focus);
		} else if (a.getWindow() != null) {
			hideSoftKeyboard(a, a.getWindow().getDecorView());
		}
	}

	public static void hideSoftKeyboard(Activity a, View v) {
		if (a == null || v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * No title, a transparent window and a dimmed screen behind; call before setContentView.
	 */
	public static void makeDimDialog(Dialog d) {
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = d.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.dimAmount = 0.3f;
			window.setAttributes(layoutParams);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// The current activity and alert. The current activity is the last one created or resumed, and
	// is null once it stops or is destroyed, so null means no screen of the app is in front.

	public static void onCreateActivity(Activity a) {
		currentActivity = new WeakReference<>(a);
	}

	public static void onResumeActivity(Activity a) {
		currentActivity = new WeakReference<>(a);
	}

	public static void onStopActivity(Activity a) {
		if (getCurrentActivity() == a) {
			currentActivity = null;
		}
	}

	public static void onDestroyActivity(Activity a) {
		if (getCurrentActivity() == a) {
			currentActivity = null;
		}
		CAlertView alertView = getCurrentAlertView();
		if (alertView != null && alertView.getOwnerActivity() == a) {
			currentAlertView = null;
		}
		if (hud != null && hud.getContext() == a) {
			hideHUD();
		}
	}

	public static Activity getCurrentActivity() {
		WeakReference<Activity> ref = currentActivity;
		return ref == null ? null : ref.get();
	}

	public static CAlertView getCurrentAlertView() {
		WeakReference<CAlertView> ref = currentAlertView;
		return ref == null ? null : ref.get();
	}

	public static void setCurrentAlertView(CAlertView v) {
		currentAlertView = v == null ? null : new WeakReference<>(v);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Transitions

	public static void slideInOverridePendingTransition(Activity a) {
		a.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);
	}

	public static void slideOutOverridePendingTransition(Activity a) {
		a.overridePendingTransition(R.anim.nothing, R.anim.slide_out_right);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// HUD, toasts and alerts

	/**
	 * Shows a new HUD in place of any shown one; a CHud cannot be shown again once hidden.
	 */
	public static void showHUD(Context c) {
		hideHUD();
		if (c == null || (c instanceof Activity && ((Activity) c).isFinishing())) {
			return;
		}
		try {
			hud = new CHud(c);
			hud.show();
		} catch (Exception e) {
			logException(e);
			hud = null;
		}
	}

	public static void hideHUD() {
		CHud shown = hud;
		hud = null;
		if (shown != null) {
			try {
				shown.hide();
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	public static void showToast(Activity a, int resId, int delay) {
		if (a == null) {
			return;
		}
		showToast(a, a.getString(resId), delay);
	}

	/**
	 * Shows the text as a long toast after the given delay in ms (Toast.LENGTH_SHORT, 0, shows it
	 * at once).
	 */
	public static void showToast(Activity a, final String msg, int delay) {
		if (a == null || isEmptyString(msg)) {
			return;
		}
		final Context appContext = a.getApplicationContext();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
			}
		}, Math.max(0, delay));
	}

	private static CAlertView showErrorAlert(Activity a, String title, String message) {
		if (a == null || a.isFinishing()) {
			return null;
		}
		CAlertView alertView = new CAlertView(a, CAlertView.STYLE_ERROR);
		alertView.setShouldDismissOnTapOutside(true);
		alertView.setTitle(title, message);
		alertView.addCloseButton(a.getString(R.string.dismiss));
		alertView.show();
		return alertView;
	}

	/**
	 * Null, showing nothing, when the result is a success.
	 */
	public static CAlertView showAlertViewWithIabResult(Activity a, IabResult r) {
		if (r == null || r.isSuccess() || a == null) {
			return null;
		}
		return showErrorAlert(a, a.getString(R.string.operation_failed), r.getMessage());
	}

	public static CAlertView showAlertViewWithFacebookError(Activity a, FacebookException e) {
		if (e == null || a == null) {
			return null;
		}
		return showErrorAlert(a, a.getString(R.string.login_failed), e.getMessage());
	}

	public static CAlertView showAlertViewWithGoogleError(Activity a, ConnectionResult r) {
		if (r == null || r.isSuccess() || a == null) {
			return null;
		}
		return showErrorAlert(a, a.getString(R.string.login_failed), r.getErrorMessage());
	}

	/**
	 * Null for a cancelled login, which needs no alert.
	 */
	public static CAlertView showAlertViewWithKakaoError(Activity a, KakaoException e) {
		if (e == null || a == null || e.isCancledOperation()) {
			return null;
		}
		return showErrorAlert(a, a.getString(R.string.login_failed), e.getMessage());
	}

	/**
	 * Reads Naver's last error; null when there is none or the user cancelled.
	 */
	public static CAlertView showAlertViewWithNaverError(Activity a) {
		if (a == null) {
			return null;
		}
		OAuthLogin oAuthLogin = OAuthLogin.getInstance();
		OAuthErrorCode code = oAuthLogin.getLastErrorCode(a);
		if (code == null || code == OAuthErrorCode.NONE || code == OAuthErrorCode.CLIENT_USER_CANCEL) {
			return null;
		}
		return showErrorAlert(a, a.getString(R.string.login_failed), oAuthLogin.getLastErrorDesc(a));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Navigation, web, store

	public static String getServerUrl(String path) {
		return CConfig.WEB_API_PROTOCOL + "://" + CConfig.WEB_API_BASE_URL + "/" + path;
	}

	/**
	 * Opens the url in the app's own web screen. landscape: true or false fixes the orientation,
	 * null keeps portrait.
	 */
	public static void showInternalWebBrowser(Activity a, int titleResId, String url, Boolean landscape) {
		if (a == null || isEmptyString(url)) {
			return;
		}
		Intent intent = new Intent(a, CWebActivity.class);
		intent.putExtra(CWebActivity.EXTRA_TITLE, titleResId != 0 ? a.getString(titleResId) : null);
		intent.putExtra(CWebActivity.EXTRA_URL, url);
		if (landscape != null) {
			intent.putExtra(CWebActivity.EXTRA_LANDSCAPE, landscape.booleanValue());
		}
		a.startActivity(intent);
		slideInOverridePendingTransition(a);
	}

	public static void openExternalBrowser(Activity a, String url) {
		if (a == null || isEmptyString(url)) {
			return;
		}
		try {
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			logException(e);
		}
	}

	/**
	 * Opens the app's store page, in the store app when there is one, else in the browser.
	 */
	public static void rateNow(Activity a) {
		if (a == null) {
			return;
		}
		String packageName = a.getPackageName();
		try {
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			openExternalBrowser(a, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Objects passed between activities by key

	public static String putIntentObjectParam(Object o) {
		synchronized (intentObjectParams) {
			String key = "intentObjectParam" + (++intentObjectParamSeq) + "_" + System.currentTimeMillis();
			intentObjectParams.put(key, o);
			return key;
		}
	}

	/**
	 * The entry stays, so the same key can be read again; null for an unknown key.
	 */
	public static Object getIntentObjectParam(String key) {
		if (key == null) {
			return null;
		}
		synchronized (intentObjectParams) {
			return intentObjectParams.get(key);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Location

	public static void setLastLoc(LatLng loc) {
		if (loc == null) {
			return;
		}
		CPrefs.putDouble(CPrefs.DBL__LAST_LATITUDE, loc.latitude);
		CPrefs.putDouble(CPrefs.DBL__LAST_LONGITUDE, loc.longitude);
	}

	/**
	 * The distance from the last stored location, in km or miles as the setting says; null when no
	 * location is stored yet.
	 */
	public static String getDistanceFromMe(Context c, double lat, double lng) {
		if (c == null || !CPrefs.contains(CPrefs.DBL__LAST_LATITUDE) || !CPrefs.contains(CPrefs.DBL__LAST_LONGITUDE)) {
			return null;
		}
		double myLat = CPrefs.getDouble(CPrefs.DBL__LAST_LATITUDE, 0);
		double myLng = CPrefs.getDouble(CPrefs.DBL__LAST_LONGITUDE, 0);
		TTTLocationFormatter formatter = new TTTLocationFormatter(c);
		formatter.mUnitSystem = safeBool(CData.getInstance().getSetting().displayInKm)
				? TTTLocationFormatter.TTTLocationUnitSystem.TTTMetricSystem
				: TTTLocationFormatter.TTTLocationUnitSystem.TTTImperialSystem;
		return formatter.stringFromDistance(myLat, myLng, lat, lng);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Files and media

	/**
	 * A new object name for the user's upload: "<userId>_<time>_<random>.<ext>".
	 */
	public static String getFileName(Long userId, String ext) {
		String random = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
		return (userId == null ? 0 : userId) + "_" + System.currentTimeMillis() + "_" + random + "." + ext;
	}

	public static String getTempDirPath(Context c) {
		Context context = c != null ? c : CApp.getInstance();
		return context.getCacheDir().getAbsolutePath();
	}

	/**
	 * A new, not yet existing file in the cache folder; whoever writes it creates it.
	 */
	private static File newTempFile(Context c, String ext) {
		File dir = new File(getTempDirPath(c));
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, "tmp_" + UUID.randomUUID().toString().replace("-", "") + "." + ext);
	}

	public static Uri getTempFileUri(Context c, String ext) {
		try {
			File file = newTempFile(c, ext);
			return file == null ? null : Uri.fromFile(file);
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	public static Uri getTempFileUriWithFileProvider(Context c, String ext) {
		try {
			File file = newTempFile(c, ext);
			return file == null ? null : FileProvider.getUriForFile(c, FILE_PROVIDER_AUTHORITY, file);
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	/**
	 * The local path behind a file Uri, one of this app's FileProvider Uris, or a media Uri (its
	 * data column); null when there is none.
	 */
	public static String getFilePathFromUri(Context c, Uri u) {
		if (u == null) {
			return null;
		}
		String scheme = u.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return u.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme) || c == null) {
			return null;
		}
		if (FILE_PROVIDER_AUTHORITY.equals(u.getAuthority())) {
			// content://<authority>/<root name>/<path>, with the roots of res/xml/file_paths.xml
			String path = u.getPath();
			if (path == null) {
				return null;
			}
			String[] parts = path.replaceFirst("^/", "").split("/", 2);
			if (parts.length < 2) {
				return null;
			}
			File root;
			if (parts[0].equals("cache")) {
				root = c.getCacheDir();
			} else if (parts[0].equals("external_cache")) {
				root = c.getExternalCacheDir();
			} else if (parts[0].equals("external_files")) {
				root = c.getExternalFilesDir(null);
			} else {
				return null;
			}
			return root == null ? null : new File(root, parts[1]).getAbsolutePath();
		}
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(u, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static boolean deleteFile(Context c, Uri u) {
		try {
			String path = getFilePathFromUri(c, u);
			if (path != null) {
				File file = new File(path);
				return file.exists() && file.delete();
			}
			if (u != null && c != null && ContentResolver.SCHEME_CONTENT.equals(u.getScheme())) {
				return c.getContentResolver().delete(u, null, null) > 0;
			}
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}

	private static void deleteFromMediaStore(Context c, Uri table, Date since) {
		if (c == null || since == null) {
			return;
		}
		try {
			long sinceSeconds = since.getTime() / 1000;
			c.getContentResolver().delete(table, MediaStore.MediaColumns.DATE_ADDED + ">=?", new String[] { String.valueOf(sinceSeconds) });
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Removes the images added to the MediaStore since the given time (copies some camera apps keep).
	 */
	public static void deleteImagesFromMediaStore(Context c, Date since) {
		deleteFromMediaStore(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, since);
	}

	public static void deleteVideosFromMediaStore(Context c, Date since) {
		deleteFromMediaStore(c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, since);
	}

	/**
	 * The average colour of the image as "#RRGGBB" (what Color.parseColor reads); null when the
	 * image cannot be read.
	 */
	public static String getAverageColor(Context c, Uri u) {
		if (c == null || u == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = c.getContentResolver().openInputStream(u);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			int sample = 1;
			while (options.outWidth / (sample * 2) >= 64 && options.outHeight / (sample * 2) >= 64) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = c.getContentResolver().openInputStream(u);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			long r = 0, g = 0, b = 0;
			for (int pixel : pixels) {
				r += Color.red(pixel);
				g += Color.green(pixel);
				b += Color.blue(pixel);
			}
			int n = pixels.length;
			return String.format(Locale.US, "#%02X%02X%02X", r / n, g / n, b / n);
		} catch (Exception e) {
			logException(e);
			return null;
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Scales the bitmap to fit in w x h keeping its aspect ratio; the source itself when w or h is
	 * not positive or no scaling is needed.
	 */
	public static Bitmap resizeWithPreservedRatio(Bitmap src, int w, int h) {
		if (src == null || w <= 0 || h <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0) {
			return src;
		}
		float scale = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
		int newWidth = Math.max(1, Math.round(src.getWidth() * scale));
		int newHeight = Math.max(1, Math.round(src.getHeight() * scale));
		if (newWidth == src.getWidth() && newHeight == src.getHeight()) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
	}

	public static MediaMetadataRetriever getMediaInfoGetter(Context c, Uri u) {
		if (c == null || u == null) {
			return null;
		}
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(c, u);
			return retriever;
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	public static Long getMediaInfoLong(MediaMetadataRetriever r, int key) {
		String value = getMediaInfoString(r, key);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String getMediaInfoString(MediaMetadataRetriever r, int key) {
		if (r == null) {
			return null;
		}
		try {
			return r.extractMetadata(key);
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Audio

	/**
	 * Plays a raw clip on the application context; the player is released when it ends.
	 */
	public static void playAudio(int rawResId) {
		try {
			MediaPlayer player = MediaPlayer.create(CApp.getInstance(), rawResId);
			if (player == null) {
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			logException(e);
		}
	}
}
