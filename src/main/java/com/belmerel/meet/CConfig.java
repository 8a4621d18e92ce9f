/*
 * Holds app-wide constants plus a set of plain static fields whose values depend on the chosen
 * server mode. A static initializer runs once, when the class is first initialized, and copies
 * either the development or the production variant of the protocol, base host, FLURRY_API_KEY, CF
 * URI prefix, S3 bucket-name prefix and demo user id into the unsuffixed fields, based on
 * SERVER_MODE. Other classes read these fields directly; for example, CPingMgr walks S3_REGIONS in
 * order and starts from DEFAULT_S3_REGION.
 */
package com.belmerel.meet;

import com.amazonaws.regions.Regions;

public class CConfig {
	public static final boolean DEBUG = false;
	public static final boolean USE_AWS_S3_TRANSFER_ACCELERATION = false;
	public static final boolean DO_NOT_SHOW_VERIFICATION_STATUS = true;
	public static final boolean SHOW_ALL_PROMOTION_SCALES_FOR_DEMO = true;
	public static final boolean SHOW_PROFILE_DIRECTLY_FROM_PENDING_NOTIF = true;
	public static final boolean STOP_GIF_WHEN_INVISIBLE = true;
	public static final boolean DISABLE_SELF_PROMOTION = false;
	public static final boolean SHOW_SELF_PROMOTION_POPUP_IMMEDIATELY = false;
	public static final boolean SHOW_ALWAYS_ABSOLUTE_AGE = true;
	public static final boolean ALWAYS_PING_ON_LOGIN = false;
	public static final int MAX_VIDEO_LENGTH = 10;
	public static final int MIN_CLICK_INTERVAL = 500;
	/**
	 * Each CF prefix is a format template with one %s slot, so String.format with a single
	 * argument yields a full prefix; the static block copies one of the two into CF_URI_PREFIX.
	 */
	public static final String CF_URI_PREFIX_DEV = "http://cfd-%s.dating-app.example";
	public static final String CF_URI_PREFIX_PRD = "http://cfp-%s.dating-app.example";
	public static final String FLURRY_API_KEY_DEV = "YOUR_FLURRY_API_KEY_DEV";
	public static final String FLURRY_API_KEY_PRD = "YOUR_FLURRY_API_KEY_PRD";
	public static final String WEB_API_PROTOCOL_DEV = "http";
	public static final String WEB_API_PROTOCOL_PRD = "https";
	/**
	 * The dev base names an explicit port, while the production base relies on the default port of
	 * its protocol.
	 */
	public static final String WEB_API_BASE_URL_DEV = "dev-server.example:825";
	public static final String WEB_API_BASE_URL_PRD = "www.dating-app.example";
	public static final String WEB_API_VERSION = "1.1";
	public static final String WEB_API_ACCESS_KEY = "YOUR_WEB_API_ACCESS_KEY";
	public static final String WEB_API_XML_NS = "https://www.dating-app.example";
	public static final String TAG = "DatingApp";
	public static final String S3_BUCKET_NAME_PREFIX_DEV = "datingappd";
	public static final String S3_BUCKET_NAME_PREFIX_PRD = "datingappp";
	public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
	public static final Regions COGNITO_REGION = Regions.US_EAST_1;
	public static final String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
	public static final String FACEBOOK_PAGE_URL_POSTFIX = "facebook.com/datingapp";
	public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	public static final String GOOGLE_CONVERSION_ID = "YOUR_GOOGLE_CONVERSION_ID";
	public static final String OFFICIAL_WEBSITE_URL = "https://www.dating-app.example";
	public static final String S3_DIR_SYS = "sys";
	public static final String S3_DIR_USR = "usr";
	/**
	 * Two-letter language codes, kept in alphabetical order.
	 */
	public static final String[] SUPPORTED_LANG_CODES = { "ar", "en", "id", "ja", "km", "ko" };
	public static final double TOAST_DISPLAY_DURATION = 3500;
	public static final double HINT_DISPLAY_DURATION = 3500;
	public static final int TOAST_DISPLAY_AFTER = 300;
	public static final int BRIEF_GET_TIMER_INTERVAL = 1000;
	public static final int UPLOAD_PROFILE_PIC_WIDTH = 640;
	public static final int UPLOAD_PROFILE_PIC_HEIGHT = 640;
	public static final int UPLOAD_PROFILE_GIF_WIDTH = 600;
	public static final int UPLOAD_PROFILE_GIF_HEIGHT = 600;
	public static final int UPLOAD_PROFILE_GIF_FPS = 5;
	public static final int UPLOAD_PROFILE_GIF_LENGTH = 5;
	public static final int UPLOAD_CHAT_PIC_WIDTH = 640;
	public static final int UPLOAD_CHAT_PIC_HEIGHT = 640;
	public static final double UPLOAD_CONTENT_COMPRESSION_QUALITY = 0.75;
	public static final int TOKEN_UPDATE_BEFORE = 60;
	public static final int CHAT_READ_TIMER_INTERVAL = 500;
	public static final float DEFAULT_ALPHA_WHEN_PRESSED = 0.5f;
	/**
	 * Both operands are doubles, so this evaluates to 2/15, about 0.1333, and not to integer 0.
	 */
	public static final double PROFILE_PIC_BLUR_UPDATE_INTERVAL = 2.0 / 15.0;
	public static final int DEFAULT_ANM_DURATION = 300;
	public static final int SERVER_DEV = 1;
	public static final int SERVER_PRD = 2;
	/**
	 * Not final, but read only once: the static block picks the derived fields from it at class
	 * initialization, so assigning SERVER_MODE later leaves WEB_API_BASE_URL and the other derived
	 * fields unchanged. Any value other than SERVER_DEV or SERVER_PRD leaves them null and
	 * DEMO_USER_ID at 0.
	 */
	public static int SERVER_MODE = SERVER_PRD;
	public static String WEB_API_PROTOCOL;
	public static String WEB_API_BASE_URL;
	public static String S3_ENDPOINT;		// null in production; when set, S3 is reached path-style at this endpoint
	public static String COGNITO_ENDPOINT;	// null in production; when set, Cognito Identity is reached at this endpoint
	public static String FLURRY_API_KEY;
	public static String CF_URI_PREFIX;
	public static String S3_BUCKET_NAME_PREFIX;
	public static int DEMO_USER_ID;
	public static final int DEMO_USER_ID_DEV = 99;
	public static final int DEMO_USER_ID_PRD = 7;
	/**
	 * CPingMgr starts each run with this as fastestRegion; the first completed upload always beats
	 * Long.MAX_VALUE and replaces it, so on a successful run the stored name comes from a measured
	 * region.
	 */
	public static final Regions DEFAULT_S3_REGION = Regions.US_WEST_1;
	/**
	 * CPingMgr probes these in this order, one upload each, and on equal latency the earlier entry
	 * wins because its comparison is strict. The length, 10, sets how many uploads a full run
	 * makes and how many buckets its cleanup touches.
	 */
	public static final Regions[] S3_REGIONS = new Regions[] {
		Regions.US_EAST_1,			// N. Virginia
		Regions.US_WEST_1,			// N. California
		Regions.US_WEST_2,			// Oregon
		Regions.EU_WEST_1,			// Ireland
		Regions.EU_CENTRAL_1,		// Frankfurt
		Regions.AP_SOUTHEAST_1,		// Singapore
		Regions.AP_SOUTHEAST_2,		// Sydney
		Regions.AP_NORTHEAST_1,		// Tokyo
		Regions.AP_NORTHEAST_2,		// Seoul
		Regions.SA_EAST_1,			// So. America
	};
	/**
	 * Unlike the constants above, these limits are not final, so any class can reassign them at
	 * runtime.
	 */
	public static int MIN_ADULT_AGE = 18;
	public static int MAX_ADULT_AGE = 100;
	public static int MAX_FILTER_AGE = 50;
	public static int MIN_FILTER_DISTANCE = 1;
	public static int MAX_FILTER_DISTANCE = 500;
	public static int MAX_QUIZ_COUNT = 10;
	public static int MAX_QUIZ_BODY_LEN = 100;
	public static int MAX_KEYWORD_MSG_LEN = 200;
	public static int MAX_INTRO_TEXT_LEN = 200;
	public static int MAX_MATCHREQ_MSG_LEN = 200;
	public static int MAX_CHAT_MSG_LEN = 500;
	public static int MAX_REPORT_MSG_LEN = 1000;
	public static int MAX_PROMOTION_MSG_LEN = 200;
	public static final int MAX_VISIBLE_KEYWORDS = 100;
	public static int ANSWERS_ITEM_COUNT_PER_LOAD = 50;
	public static int MEET_ITEM_COUNT_PER_LOAD = 100;
	public static int REQUESTS_ITEM_COUNT_PER_LOAD = 50;
	public static int MATCHS_ITEM_COUNT_PER_LOAD = 50;
	public static int CHAT_ITEM_COUNT_PER_LOAD = 20;
	public static int PROMOTIONS_ITEM_COUNT_PER_LOAD = 50;
	/**
	 * Audience caps grow with the scale number: 20, 50, 100, 500, then 1000.
	 */
	public static final int PROMOTION_SCALE1_MAX_AUDIENCE_SIZE = 20;
	public static final int PROMOTION_SCALE2_MAX_AUDIENCE_SIZE = 50;
	public static final int PROMOTION_SCALE3_MAX_AUDIENCE_SIZE = 100;
	public static final int PROMOTION_SCALE4_MAX_AUDIENCE_SIZE = 500;
	public static final int PROMOTION_SCALE5_MAX_AUDIENCE_SIZE = 1000;
	public static final String PRODUCT_ID_PRO_1MO = "com.belmerel.meet.pro1mo.consumable";
	public static final String PRODUCT_ID_PRO_3MO = "com.belmerel.meet.pro3mo.consumable";
	public static final String PRODUCT_ID_PRO_6MO = "com.belmerel.meet.pro6mo.consumable";
	public static final String PRODUCT_ID_PRO_1YR = "com.belmerel.meet.pro1yr.consumable";
	public static final String PRODUCT_ID_PROMOTION_SCALE1 = "com.belmerel.meet.promotionscale1";
	public static final String PRODUCT_ID_PROMOTION_SCALE2 = "com.belmerel.meet.promotionscale2";
	public static final String PRODUCT_ID_PROMOTION_SCALE3 = "com.belmerel.meet.promotionscale3";
	public static final String PRODUCT_ID_PROMOTION_SCALE4 = "com.belmerel.meet.promotionscale4";
	public static final String PRODUCT_ID_PROMOTION_SCALE5 = "com.belmerel.meet.promotionscale5";
	
	
	static {
		// Runs after every field initializer above, so it sees SERVER_MODE as SERVER_PRD unless
		// that initializer changes; with SERVER_PRD, WEB_API_PROTOCOL becomes https and
		// DEMO_USER_ID becomes 7.
		if (SERVER_MODE == SERVER_DEV) {
			WEB_API_PROTOCOL = WEB_API_PROTOCOL_DEV;
			WEB_API_BASE_URL = WEB_API_BASE_URL_DEV;
			FLURRY_API_KEY = FLURRY_API_KEY_DEV;
			CF_URI_PREFIX = CF_URI_PREFIX_DEV;
			S3_BUCKET_NAME_PREFIX = S3_BUCKET_NAME_PREFIX_DEV;
			DEMO_USER_ID = DEMO_USER_ID_DEV;
		} else if (SERVER_MODE == SERVER_PRD) {
			WEB_API_PROTOCOL = WEB_API_PROTOCOL_PRD;
			WEB_API_BASE_URL = WEB_API_BASE_URL_PRD;
			FLURRY_API_KEY = FLURRY_API_KEY_PRD;
			CF_URI_PREFIX = CF_URI_PREFIX_PRD;
			S3_BUCKET_NAME_PREFIX = S3_BUCKET_NAME_PREFIX_PRD;
			DEMO_USER_ID = DEMO_USER_ID_PRD;
		}
	}
}
