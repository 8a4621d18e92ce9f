// Stand-in for Google Play services location (not on this device): how often and how exactly to locate.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 60 * 60 * 1000;
	private long fastestInterval = interval / 6;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public int getPriority() {
		return priority;
	}
}
