/*
 * Extends the preferences helper with key names and a double type. Key constants are grouped by
 * the type they are stored as, shown by their STR__, BOOL__, INT__, LONG__ and DBL__ prefixes.
 * getPreferences, contains and getDouble all open the same private file under the inherited
 * default name, and doubles are written by putDouble as long bit patterns that getDouble turns
 * back into doubles.
 */
package com.belmerel.meet;

import android.content.Context;
import android.content.SharedPreferences;

import com.thefinestartist.Base;
import com.thefinestartist.utils.preferences.PreferencesUtil;

/**
 * An util class using when access to {@link android.content.SharedPreferences}
 * 
 */
public class CPrefs extends PreferencesUtil {
	
	// STR
	public final static String STR__DEVICE_ID = "deviceId";
	public final static String STR__DB_VERSION = "dbVersion";
	public final static String STR__CLIENT_VERSION = "clientVersion";
	public final static String STR__TOKEN = "token";
	public final static String STR__SERVER_MODE = "serverMode";
	/**
	 * CPingMgr writes the fastest region's name here only after a full successful probe run.
	 */
	public final static String STR__BEST_REGION_NAME = "bestRegionName";
	public final static String STR__INCOMPLETE_PURCHASE_PRODUCT_ID = "incompletePurchaseProductId";
	public final static String STR__INCOMPLETE_PURCHASE_TRANSACTION_ID = "incompletePurchaseTransactionId";
	public final static String STR__INCOMPLETE_PURCHASE_TRANSACTION_DATE = "incompletePurchaseTransactionDate";
	public final static String STR__INCOMPLETE_PURCHASE_USER_ID = "incompletePurchaseUserId";
	public final static String STR__INCOMPLETE_PURCHASE_MESSAGE = "incompletePurchaseMessage";
	// BOOL
	public final static String BOOL__AUTO_LOGIN_WITH_FACEBOOK = "autoLoginWithFacebook";
	public final static String BOOL__AUTO_LOGIN_WITH_GOOGLE = "autoLoginWithGoogle";
	public final static String BOOL__AUTO_LOGIN_WITH_KAKAO = "autoLoginWithKakao";
	public final static String BOOL__AUTO_LOGIN_WITH_NAVER = "autoLoginWithNaver";
	public final static String BOOL__AUTO_SHOW_TUTORIAL = "autoShowTutorial";
	public final static String BOOL__CONFIRMED_TERMS = "confirmedTerms";
	public final static String BOOL__REQUESTED_PERMISSION_ACCESS_FINE_LOCATION = "requestedPermissionAccessFineLocation";
	public final static String BOOL__REQUESTED_PERMISSION_WRITE_EXTERNAL_STORAGE = "requestedPermissionWriteExternalStorage";
	public final static String BOOL__REQUESTED_PERMISSION_CAMERA = "requestedPermissionCamera";
	public final static String BOOL__INCOMPLETE_PURCHASE_ALLOW_MALE = "incompletePurchaseAllowMale";
	public final static String BOOL__INCOMPLETE_PURCHASE_ALLOW_FEMALE = "incompletePurchaseAllowFemale";
	public final static String BOOL__INCOMPLETE_PURCHASE_NEW_USERS_ONLY = "incompletePurchaseNewUsersOnly";
	// INT
	public final static String INT__INCOMPLETE_PURCHASE_AGE_MIN = "incompletePurchaseAgeMin";
	public final static String INT__INCOMPLETE_PURCHASE_AGE_MAX = "incompletePurchaseAgeMax";
	public final static String INT__INCOMPLETE_PURCHASE_DISTANCE_MAX = "incompletePurchaseDistanceMax";
	public final static String INT__INCOMPLETE_PURCHASE_AUDIENCE_SIZE = "incompletePurchaseAudienceSize";
	// LONG
	public final static String LONG__MY_USER_ID = "myUserId";
	public final static String LONG__TOKEN_EXP_TIME = "tokenExpTime";
	// DBL
	public final static String DBL__LAST_LATITUDE = "lastLatitude";
	/**
	 * Both coordinate keys hold long bit patterns written by putDouble, so they must be read back
	 * with getDouble rather than with a plain long read.
	 */
	public final static String DBL__LAST_LONGITUDE = "lastLongitude";
	
	
	/**
	 * Opens the file under the inherited default name in private mode, the same file that contains
	 * and getDouble read.
	 */
	public static SharedPreferences getPreferences() {
		return Base.getContext().getSharedPreferences(getDefaultName(), Context.MODE_PRIVATE);
	}
	
	public static boolean contains(String key) {
		SharedPreferences prefs = getPreferences();
		return prefs.contains(key);
	}
	
	/**
	 * SharedPreferences has no double type, so the raw IEEE 754 bits are stored as a long; e.g.
	 * 1.0 is stored as 0x3FF0000000000000, and the round trip is bit-exact.
	 */
	public static void putDouble(String key, double value) {
		put(key, Double.doubleToRawLongBits(value));
	}
	
	public static double getDouble(String key, double defValue) {
		SharedPreferences prefs = Base.getContext().getSharedPreferences(getDefaultName(), Context.MODE_PRIVATE);
		// The contains check makes defValue apply only to a missing key, so the 0 passed to
		// getLong is never returned. A plain long stored under the key would be reinterpreted as a
		// bit pattern, not converted.
		return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0)) : defValue;
	}
}
