// Stand-in for the Flurry analytics SDK (a service not reachable here): told when a session starts.
package com.flurry.android;

public interface FlurryAgentListener {
	void onSessionStarted();
}
