package com.belmerel.meet.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import junit.framework.Assert;

// Intent service to handle get device ID (instance ID) registered with GCM service
public class CRegistrationIntentService extends IntentService {

    public CRegistrationIntentService() {
        super("CRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        InstanceID instanceID = InstanceID.getInstance(this);
        Assert.assertNotNull(instanceID);

        String deviceId = null;

        // getToken makes a blocking network call, so it must stay on the IntentService worker
        // thread.
        try {
            // instance ID
            deviceId = instanceID.getToken(getString(R.string.gcm_sender_id),
                    "GCM", null);

        } catch (IOException e) {
            CUtil.logException(e);
        }

        // On IOException or an empty token nothing is stored or broadcast, and no retry is made
        // here.
        if (!CUtil.isEmptyString(deviceId)) {
            // The token is stored before the broadcast, so listeners reading "deviceId" from
            // preferences see the new value.
            CUtil.logDebug("android_device_id received");

            // store the instance ID to persistent data (shared preferences)
            CPrefs.put("deviceId", deviceId);

            // Notify UI that device ID has been received.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("didGetDeviceId"));
        }
    }
}
