// Stand-in for Google Play services (not on this device): a client that connects at once, reporting on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		public Builder addApi(Api<?> api) {
			apis.put(api, null);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Map<Api<?>, Object> apis;
	private volatile boolean connected;

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
		this.apis = new HashMap<Api<?>, Object>(builder.apis);
	}

	public Context getContext() {
		return context;
	}

	public boolean hasApi(Api<?> api) {
		return apis.containsKey(api);
	}

	public void connect() {
		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result == ConnectionResult.SUCCESS) {
					connected = true;
					for (ConnectionCallbacks callbacks : connectionCallbacks) {
						callbacks.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : failedListeners) {
						listener.onConnectionFailed(new ConnectionResult(result));
					}
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}
}
