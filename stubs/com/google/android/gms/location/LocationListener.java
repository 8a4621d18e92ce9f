// Stand-in for Google Play services location (not on this device): receives fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
