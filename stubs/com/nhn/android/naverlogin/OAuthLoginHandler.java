// Stand-in for the Naver login SDK (a sign-in service not reachable here): receives the login outcome on the main thread.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {
	public OAuthLoginHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		run(msg.what == 1);
	}

	public abstract void run(boolean success);
}
