// Stand-in for Google Play services location (not on this device): hands on the fixes of Android's own LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
	private static final List<String> PROVIDERS = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager locationManager(GoogleApiClient client) {
		if (!client.isConnected() || !client.hasApi(LocationServices.API)) {
			throw new IllegalStateException("The client is not connected with LocationServices.API");
		}
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Updates come on the main thread from each enabled provider; throws SecurityException without location permission. */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager manager = locationManager(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener androidListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, androidListener);
		for (String provider : manager.getProviders(true)) {
			if (PROVIDERS.contains(provider)) {
				manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, androidListener, Looper.getMainLooper());
			}
		}
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener androidListener = listeners.remove(listener);
		if (androidListener != null) {
			locationManager(client).removeUpdates(androidListener);
		}
	}

	/** The newest last known fix of the GPS and network providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location best = null;
		for (String provider : PROVIDERS) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
