/*
 * Groups shared constants in nested holder classes: tab positions, login kinds, intent action
 * names and readable texts for error reason codes. Every constant is static, so callers use forms
 * such as CMiscTypes.TabIndex.MEET without creating an instance.
 */
package com.belmerel.meet;

public class CMiscTypes {
	public final static String KEYWORD_DELIMITER = ";";
	
	
	/**
	 * Positions run from 0 to 4 without gaps, one per tab.
	 */
	public static final class TabIndex {
		public final static int ME = 0;
		public final static int MEET = 1;
		public final static int REQ = 2;
		public final static int MATCH = 3;
		public final static int PREMIUM = 4;
	}
	
	public static final class LoginKind {
		/**
		 * -1 lies outside the 0 to 3 range of the real kinds, so it can mark no login without
		 * colliding with any of them.
		 */
		public final static int NONE_ = -1;
		public final static int FACEBOOK = 0;
		public final static int GOOGLE = 1;
		public final static int KAKAO = 2;
		public final static int NAVER = 3;
	}
	
	/**
	 * Intent actions match only on equal strings, so sender and receiver must use the same
	 * constant.
	 */
	public static final class IntentAction {
		public final static String FINISH_ACTIVITY = "finishActivity";
		public final static String DID_GET_DEVICE_ID = "didGetDeviceId";
		public final static String DID_CONNECT_GOOGLE_API_CLIENT = "didConnectGoogleApiClient";
		public final static String FAILED_TO_CONNECT_GOOGLE_API_CLIENT = "failedToConnectGoogleApiClient";
		public final static String CLIENT_INCOMPLETE_PURCHASE_COMPLETED = "clientIncompletePurchaseCompleted";
		public final static String DID_UPDATE_USER_LOCATION = "didUpdateUserLocation";
		public final static String NOTIF_FEATURED_USER = "notifFeaturedUser";
		public final static String NOTIF_NEW_ANSWER = "notifNewAnswer";
		public final static String NOTIF_DEL_MATCH = "notifDelMatch";
		public final static String NOTIF_NEW_LIKE = "notifNewLike";
		public final static String NOTIF_NEW_MATCH_REQ = "notifNewMatchReq";
		public final static String NOTIF_NEW_MATCH = "notifNewMatch";
		public final static String NOTIF_NEW_CHAT = "notifNewChat";
		public final static String NOTIF_NEW_USER = "notifNewUser";
		public final static String NOTIF_PROFILE_PIC = "notifProfilePic";
		public final static String NOTIF_READ_CHAT = "notifReadChat";
		public final static String UPDATE_MARKS = "updateMarks";
	}
	
	/**
	 * Each three-letter field name maps to readable text; the text, not the field name, is the
	 * value a comparison sees.
	 */
	public static final class ErrorReason {
		public final static String UNA = "Unapproved Call";
		public final static String INA = "Incorrect Argument";
		public final static String NOR = "No Right For the Operation";
		public final static String LGC = "Logical Error";
		public final static String DAE = "Data Already Exists";
		public final static String DNE = "Data Not Exists";
		public final static String IND = "Inconsistent Data";
		public final static String SYS = "System Maintenance";
		public final static String INT = "Internal Server Error";
	}
	
	
	/**
	 * Public and empty; no instance is needed, since every member is static.
	 */
	public CMiscTypes() {
		
	}
}
