// Stand-in for the Flurry analytics SDK (a service not reachable here): keeps the session and user facts in memory, logs events to logcat when logging is on, and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryStandIn";

	private static String apiKey;
	private static boolean logEnabled;
	private static int logLevel = Log.WARN;
	private static FlurryAgentListener listener;
	private static int openSessions;
	private static String userId;
	private static int age;
	private static byte gender = -1;
	private static float latitude;
	private static float longitude;

	private FlurryAgent() {}

	public static final class Builder {
		private boolean logEnabled;
		private int logLevel = Log.WARN;
		private FlurryAgentListener listener;

		public Builder withCaptureUncaughtExceptions(boolean capture) {
			return this;
		}

		public Builder withLogEnabled(boolean enabled) {
			this.logEnabled = enabled;
			return this;
		}

		public Builder withLogLevel(int level) {
			this.logLevel = level;
			return this;
		}

		public Builder withListener(FlurryAgentListener listener) {
			this.listener = listener;
			return this;
		}

		public void build(Context context, String key) {
			synchronized (FlurryAgent.class) {
				apiKey = key;
				FlurryAgent.logEnabled = this.logEnabled;
				FlurryAgent.logLevel = this.logLevel;
				FlurryAgent.listener = this.listener;
				openSessions = 0;
			}
		}
	}

	private static void log(int level, String message) {
		if (logEnabled && level >= logLevel) {
			Log.println(level, TAG, message);
		}
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
		if (openSessions == 1) {
			log(Log.INFO, "session started");
			if (listener != null) {
				listener.onSessionStarted();
			}
		}
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
			if (openSessions == 0) {
				log(Log.INFO, "session ended");
			}
		}
	}

	public static synchronized void logEvent(String eventId) {
		log(Log.DEBUG, "event " + eventId);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		log(Log.DEBUG, "event " + eventId + " " + parameters);
	}

	public static synchronized void onError(String errorId, String message, Throwable exception) {
		log(Log.ERROR, "error " + errorId + ": " + message);
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setAge(int value) {
		age = value;
	}

	public static synchronized void setGender(byte value) {
		gender = value;
	}

	public static synchronized void setLocation(float lat, float lng) {
		latitude = lat;
		longitude = lng;
	}
}
