// Stand-in for Google Cloud Messaging (not reachable here): pulls the pushes the app's server queued for this device from <CConfig.WEB_API_PROTOCOL>://<CConfig.WEB_API_BASE_URL>/gcm/pull and hands each to the app's listener service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belmerel.meet.CConfig;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Each pulled line is one push, an x-www-form-urlencoded string of its keys. It is delivered with
 * startService to the app's service that handles com.google.android.c2dm.intent.RECEIVE, the
 * keys as String extras; onStartCommand then calls onMessageReceived on a worker thread. Besides
 * pull, a poll runs every standin.gcm.pollMillis ms (system property, 5000 by default, 0 or less
 * for none) once InstanceID has handed out a token.
 */
public class GcmListenerService extends Service {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String TAG = "GcmStandIn";
	private static final String EXTRA_FROM = "from";

	private static ScheduledExecutorService poller;
	private static volatile Context pollContext;
	private static volatile String senderId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
		final String from = data.getString(EXTRA_FROM);
		data.remove(EXTRA_FROM);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onMessageReceived(from, data);
				} finally {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							stopSelf(startId);
						}
					});
				}
			}
		}, "GcmListenerService").start();
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	/** Starts the periodic poll once; later calls only update the context and sender. */
	public static synchronized void startPolling(Context context, String sender) {
		pollContext = context.getApplicationContext();
		senderId = sender;
		long interval = Long.getLong("standin.gcm.pollMillis", 5000L);
		if (poller != null || interval <= 0) {
			return;
		}
		poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "GcmPoll");
				thread.setDaemon(true);
				return thread;
			}
		});
		poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				Context context = pollContext;
				if (context != null) {
					pullNow(context);
				}
			}
		}, interval, interval, TimeUnit.MILLISECONDS);
	}

	/** Fetches the pending pushes once on a background thread and delivers them. */
	public static void pull(final Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				pullNow(appContext);
			}
		}, "GcmPull").start();
	}

	private static void pullNow(final Context context) {
		if (CConfig.WEB_API_PROTOCOL == null || CConfig.WEB_API_BASE_URL == null) {
			return;
		}
		final List<Bundle> pushes = new ArrayList<Bundle>();
		try {
			String deviceId = InstanceID.getInstance(context).getId();
			URL url = new URL(CConfig.WEB_API_PROTOCOL + "://" + CConfig.WEB_API_BASE_URL
					+ "/gcm/pull?deviceId=" + URLEncoder.encode(deviceId, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "pull answered " + connection.getResponseCode());
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						pushes.add(parse(line.trim()));
					}
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "pull failed: " + e);
			return;
		}
		if (pushes.isEmpty()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Bundle push : pushes) {
					deliver(context, push);
				}
			}
		});
	}

	private static Bundle parse(String line) throws IOException {
		Bundle data = new Bundle();
		for (String pair : line.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			data.putString(key, value);
		}
		return data;
	}

	private static void deliver(Context context, Bundle push) {
		Intent query = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services == null || services.isEmpty()) {
			Log.w(TAG, "no service handles " + ACTION_RECEIVE);
			return;
		}
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
		for (String key : push.keySet()) {
			intent.putExtra(key, push.getString(key));
		}
		if (senderId != null) {
			intent.putExtra(EXTRA_FROM, senderId);
		}
		context.startService(intent);
	}
}
