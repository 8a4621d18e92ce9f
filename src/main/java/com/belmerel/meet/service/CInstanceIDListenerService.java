package com.belmerel.meet.service;

import android.content.Intent;

import com.belmerel.meet.CUtil;
import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A class for tasks to this application that involve InstanceID management.
 */
public class CInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Called when the instance ID token changes; starting the registration service fetches and
        // stores the new token.
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        // Fetch updated Instance ID token
        Intent intent = new Intent(this, CRegistrationIntentService.class);
        startService(intent);
    }
}
