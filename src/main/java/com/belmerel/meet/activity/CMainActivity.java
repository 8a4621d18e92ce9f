/*
 * Hosts the app's five-tab main screen and keeps its background state current while it is shown.
 * Tab taps go through onClick to selectTab, which swaps fragments by tag and clears the
 * server-side mark of the tab being opened. A Timer polls brief/get while the activity is resumed.
 * Each reply stores new modification times, raises refresh flags in DbSetting and broadcasts
 * updateMarks, which redraws the tab badges. Location comes from the fused provider when the
 * permission and the Google API client allow it, or from IP reverse geocoding otherwise. Both
 * routes end in didGetLocation, which sends the position to the server with user/set.
 */
package com.belmerel.meet.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CPingMgr;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.fragment.CMatchsFrag;
import com.belmerel.meet.fragment.CMeFrag;
import com.belmerel.meet.fragment.CMeetFrag;
import com.belmerel.meet.fragment.CPremiumFrag;
import com.belmerel.meet.fragment.CReqsFrag;
import com.belmerel.meet.service.CFetchAddrService;
import com.belmerel.meet.service.CGcmListenerService;
import com.belmerel.meet.tool.RateThisApp;
import com.belmerel.meet.xml.XmlBriefGetOk;
import com.belmerel.meet.xml.XmlBriefGetParam;
import com.belmerel.meet.xml.XmlGeoipReverseOk;
import com.belmerel.meet.xml.XmlGeoipReverseParam;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * Implements the permission, fused-location and click callbacks itself, so the activity is passed
 * directly as the listener to requestPermissions, requestLocationUpdates and each tab view.
 */
public class CMainActivity extends CBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, LocationListener, View.OnClickListener {
    public static final int REQUEST_CODE_BASE = 10000;
    /**
     * onRequestPermissionsResult sends this code back to didChangeLocationPermission and forwards
     * every other code to the Me fragment.
     */
    public static final int REQUEST_CODE_DID_CHANGE_LOCATION_PERMISSION = REQUEST_CODE_BASE+1;

    /**
     * How long startUpdatingLocation waits for a first fix before it falls back to IP geocoding.
     * The wait is armed only when the stored location is missing or zero.
     */
    private static final int LOCATION_REQUEST_TIMEOUT = 3000; // ms
    /**
     * Weak, so the static field does not keep a closed activity alive. It is set in onCreate and
     * cleared in onDestroy only if it still points to that instance.
     */
    private static WeakReference<CMainActivity> weakSharedInstance = null;
    private ViewGroup tabbar_viewgroup;
    /**
     * Filled in onCreate in the order Me, Meet, Req, Match, Premium. selectTab indexes it with the
     * tab index, so the TabIndex constants must be 0 to 4 in that order.
     */
    private List<ViewGroup> tabViewGroups = new ArrayList<>();
    private TextView metab_textview;
    private TextView meettab_textview;
    private TextView reqtab_textview;
    private TextView matchtab_textview;
    private TextView premiumtab_textview;
    private TextView metabbadge_textview;
    private TextView meettabbadge_textview;
    private TextView reqtabbadge_textview;
    private TextView matchtabbadge_textview;
    private TextView premiumtabbadge_textview;
    private CMeFrag meFrag;
    private CMeetFrag meetFrag;
    private CReqsFrag reqsFrag;
    private CMatchsFrag matchsFrag;
    private CPremiumFrag premiumFrag;
    /**
     * -1 means no tab is selected yet. selectTab uses it to skip the tab sound and the hide step
     * on the very first selection.
     */
    private int selectedTabIndex = -1;
    /**
     * Stays false until updateMarks first completes with both rows present, so the first badge
     * draw after launch never plays a sound.
     */
    private boolean hasUpdatedMarks;
    /**
     * Set when location updates are wanted. startUpdatingLocation clears it only once it has a
     * ready client, and the didConnectGoogleApiClient broadcast retries while it is still true.
     */
    private boolean needToStartUpdatingLocation;
    /**
     * Keeps at most one address lookup in flight. It is set after startService succeeds and
     * cleared when the result receiver gets any result code.
     */
    private boolean isFetchingAddr;

    private Runnable locationRequestTimeoutRunnable;
    private Runnable showRateDialogRunnable;

    /**
     * Created while the activity is built on the main thread, so Timer ticks posted here run
     * onBriefGetTimerTick on the UI thread.
     */
    private Handler handler = new Handler();
    private TimerTask briefGetTimerTask;
    /**
     * One Timer serves the activity's whole lifetime. onDestroy cancels it, and after that it
     * rejects new tasks.
     */
    private Timer timer = new Timer();

    /**
     * Returns null both before onCreate and after the activity has been destroyed or collected, so
     * callers must check the result.
     */
    public static CMainActivity getWeakSharedInstance() {
        return weakSharedInstance == null ? null : weakSharedInstance.get();
    }

    /**
     * Entering uses a fast fade in and out. Otherwise the "nothing" animations are applied to both
     * sides of the transition.
     */
    public static void overridePendingTransition(Activity activity, boolean enter) {
        Assert.assertNotNull(activity);

        if (enter)
            activity.overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        else
            activity.overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    public int getSelectedTabIndex()
    {
        return selectedTabIndex;
    }

    /**
     * Sends the device id stored in preferences to the server with user/set. This happens only
     * when a login kind is set and the id is non-empty, and it is triggered by the didGetDeviceId
     * broadcast.
     */
    private void didGetDeviceId() {
        final CClient client = CClient.getInstance();
        if (client.getLoginKind() != CMiscTypes.LoginKind.NONE_) {
            String androidDeviceId = CPrefs.get("deviceId", "");
            if (!CUtil.isEmptyString(androidDeviceId)) {
                XmlUserSetParam xmlParam = new XmlUserSetParam();
                xmlParam.androidDeviceId = androidDeviceId;
                client.callAPI("user/set", xmlParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object objApiOk) {
                        Assert.assertNotNull(objApiOk);

                        XmlUserSetOk xmlApiOk = (XmlUserSetOk)objApiOk;
                        // The response is saved inside one ActiveAndroid transaction. If
                        // saveUserSetOk throws, endTransaction runs without
                        // setTransactionSuccessful and its writes are rolled back.
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlApiOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }

                    @Override
                    public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                        // Both error paths do nothing except return true.
                        return true;
                    }

                    @Override
                    public boolean onFailure() {
                        return true;
                    }
                }, false, false);
            }
        }
    }

    /**
     * Restarts polling. The old task is cancelled first, so at most one poll task is scheduled at
     * a time. Called from onResume and from every brief/get callback.
     */
    private void startBriefGetTimer() {
        stopBriefGetTimer();
        // A brief/get answer can arrive after onDestroy, whose timer.cancel makes the Timer unusable.
        if (isDestroyed()) {
            return;
        }

        // The task runs on the Timer thread and holds the activity only weakly, so a pending tick
        // does not keep a closed activity alive. Its work is posted to handler so it runs on the
        // main thread.
        final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);
        briefGetTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (weakActivity.get() != null) {
                    weakActivity.get().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (weakActivity.get() != null) {
                                weakActivity.get().onBriefGetTimerTick();
                            }
                        }
                    });
                }
            }
        };
        // Both the first delay and the period are BRIEF_GET_TIMER_INTERVAL. Because getMyBriefInfo
        // stops the timer and each reply restarts it, the real gap between requests is measured
        // from the previous reply.
        timer.scheduleAtFixedRate(briefGetTimerTask, CConfig.BRIEF_GET_TIMER_INTERVAL, CConfig.BRIEF_GET_TIMER_INTERVAL);
    }

    /**
     * Only the task is cancelled, which leaves the Timer usable for the next startBriefGetTimer.
     */
    private void stopBriefGetTimer() {
        if (briefGetTimerTask != null) {
            briefGetTimerTask.cancel();
            briefGetTimerTask = null;
        }
    }

    /**
     * A tick may already be queued on the handler when its task is cancelled, and the null check
     * drops it. While an alert view is showing, ticks are skipped but the timer keeps running, so
     * the next tick tries again.
     */
    private void onBriefGetTimerTick() {
        if (briefGetTimerTask != null) {
            if (CUtil.getCurrentAlertView() == null) {
                getMyBriefInfo();
            }
        }
    }

    /**
     * Rebuilds all five badges from the stored user and brief rows, and returns without touching
     * them if either row is missing. Runs on resume and on every updateMarks broadcast.
     */
    private void updateMarks() {
        DbUser dbUser = CData.getInstance().getMe();
        DbBrief dbBrief = CData.getInstance().getBrief();
        if (dbUser == null || dbBrief == null) return;

        // A null text leaves the badge hidden. The premium badge is never given text here.
        String newMeBadge = null;
        String newMeetBadge = null, newReqsBadge = null, newMatchsBadge = null, newPremiumBadge = null;

        if (CUtil.safeBool(dbBrief.markMeets))
            newMeetBadge = getString(R.string.new_);

        if (CUtil.safeBool(dbBrief.markRequests))
            newReqsBadge = getString(R.string.new_);

        if (CUtil.safeBool(dbBrief.markMatchs))
            newMatchsBadge = getString(R.string.new_);

        // "!" marks an incomplete profile: no profile picture, no detected face, or not marked
        // safe. If none of those apply, it still shows when no quiz row is hosted by this user.
        if (CUtil.isEmptyString(dbUser.profilePicS3) ||
            CUtil.safeBool(dbUser.faceDetected) == false ||
            CUtil.safeBool(dbUser.isSafe) == false)
            newMeBadge = "!";
        else {
            DbQuiz dbQuiz = new Select().from(DbQuiz.class).where(
                "hostUserId = ?", dbUser.userId).executeSingle();
            if (dbQuiz == null)
                newMeBadge = "!";
        }

        // Play audio notif
        if (!CUtil.isPushNotifEnabled() && hasUpdatedMarks) {
            // Sounds play only when push notifications are off and this is not the first pass.
            // Badge visibility is read before the setters below run, so a sound plays only when a
            // badge goes from hidden to shown. If both marks appear at once, the match sound wins
            // because it is assigned last.
            int resId = -1;
            if (reqtabbadge_textview.getVisibility() != View.VISIBLE && CUtil.safeBool(dbBrief.markRequests))
                resId = R.raw.meet_request;
            if (matchtabbadge_textview.getVisibility() != View.VISIBLE && CUtil.safeBool(dbBrief.markMatchs))
                resId = R.raw.meet_match;
            if (resId != -1)
                CUtil.playAudio(resId);
        }

        setMeTabBadge(newMeBadge);
        setMeetTabBadge(newMeetBadge);
        setReqTabBadge(newReqsBadge);
        setMatchTabBadge(newMatchsBadge);
        setPremiumTabBadge(newPremiumBadge);
        hasUpdatedMarks = true;
    }

    /**
     * Deletes match-request and match rows whose reference flag compares unequal to true, meaning
     * rows the Req and Match fragments have not claimed. selectTab runs this on every real tab
     * change.
     */
    private void deleteUnusedDbData() {
        new Delete().
            from(DbMatchReq.class).
            where("referencedByReqsFrag != ?", true).
            execute();

        new Delete().
            from(DbMatch.class).
            where("referencedByMatchsFrag != ?", true).
            execute();
    }

    /**
     * Fetches the brief summary once. The timer is stopped first so no tick starts a second
     * request while this one is in flight. Every callback path restarts the timer if the activity
     * still exists.
     */
    private void getMyBriefInfo() {
        stopBriefGetTimer();

        final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);
        XmlBriefGetParam xmlParam = new XmlBriefGetParam();
        xmlParam.userId = CClient.getInstance().getMyUserId();
        CClient.getInstance().callAPI("brief/get", xmlParam, XmlBriefGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object objApiOk) {
                Assert.assertNotNull(objApiOk);

                if (weakActivity.get() != null) {
                    XmlBriefGetOk xmlApiOk = (XmlBriefGetOk)objApiOk;
                    DbSetting dbSetting = CData.getInstance().getSetting();
                    Assert.assertNotNull(dbSetting);
                    // The old mod times must be read before saveBriefGetOk replaces them; the
                    // loaded row is the same object that saveBriefGetOk updates, so otherwise the
                    // comparison below would always see equal values.
                    DbBrief dbBriefOld = CData.getInstance().getBrief();
                    Double oldUserModTime = dbBriefOld == null ? null : dbBriefOld.userModTime;
                    Double oldQuizModTime = dbBriefOld == null ? null : dbBriefOld.quizModTime;
                    Double oldMatchReqModTime = dbBriefOld == null ? null : dbBriefOld.matchReqModTime;
                    Double oldMatchModTime = dbBriefOld == null ? null : dbBriefOld.matchModTime;

                    ActiveAndroid.beginTransaction();
                    try {
                        DbBrief dbBriefNew = CData.getInstance().saveBriefGetOk(xmlApiOk);
                        // Flags are raised only when a stored brief existed before, so the first
                        // brief ever saved flags nothing and sends no updateMarks broadcast.
                        // Example: an old userModTime of 1500.0 and a new one of 1600.0 differ, so
                        // needToGetMyUserInfo becomes true; 1500.0 against 1500.0 leaves it
                        // unchanged. A null new value against a non-null old one also sets the
                        // flag, because equals(null) is false.
                        if (dbBriefOld != null && dbBriefNew != null) {
                            if (oldUserModTime == null || !oldUserModTime.equals(dbBriefNew.userModTime))
                                dbSetting.needToGetMyUserInfo = true;
                            if (oldQuizModTime == null || !oldQuizModTime.equals(dbBriefNew.quizModTime))
                                dbSetting.needToGetMyQuizInfo = true;
                            if (oldMatchReqModTime == null || !oldMatchReqModTime.equals(dbBriefNew.matchReqModTime))
                                dbSetting.needToGetMyReqInfo = true;
                            if (oldMatchModTime == null || !oldMatchModTime.equals(dbBriefNew.matchModTime))
                                dbSetting.needToGetMyMatchInfo = true;
                            // The flags are saved inside the same transaction as the brief, so
                            // both persist together or are rolled back together.
                            dbSetting.save();

                            // This activity's own receiver handles updateMarks and redraws the
                            // badges from the freshly saved brief.
                            Intent localIntent = new Intent("updateMarks");
                            LocalBroadcastManager.getInstance(weakActivity.get()).sendBroadcast(localIntent);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    // Polling resumes only after the transaction has closed.
                    weakActivity.get().startBriefGetTimer();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                // Errors and network failures restart polling too, so a single failed call does
                // not end it.
                if (weakActivity.get() != null)
                    weakActivity.get().startBriefGetTimer();
                return true;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null)
                    weakActivity.get().startBriefGetTimer();
                return true;
            }
        }, false, false);
    }

    /**
     * Entry point of the location flow, called from onCreate and again when the permission dialog
     * returns. Without a stored user it does nothing.
     */
    private void didChangeLocationPermission() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        DbUser dbUser = CData.getInstance().getMe();
        if (dbUser == null) return;

        String permAccessFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        boolean hasPermAccessFineLocation = CUtil.hasPermission(permAccessFineLocation);
        // Without fine-location permission, the IP-based position is used at once. The system
        // dialog is requested only while the requestedPermissionAccessFineLocation preference is
        // false, and that preference is set before asking, so this path asks at most once.
        if (!hasPermAccessFineLocation) {
            reverseGeoCodingWithIp(null);

            if (CPrefs.get("requestedPermissionAccessFineLocation", false) == false) {
                CPrefs.put("requestedPermissionAccessFineLocation", true);
                ActivityCompat.requestPermissions(this,
                    new String[]{permAccessFineLocation},
                    REQUEST_CODE_DID_CHANGE_LOCATION_PERMISSION);
            }
        } else {
            // Missing or zero coordinates count as no location. The null checks come first, so
            // unboxing the Double for the == 0 test cannot throw. An IP lookup gives a rough
            // position while the fused provider starts.
            if (dbUser.locLat == null || dbUser.locLat == 0 ||
                dbUser.locLong == null || dbUser.locLong == 0) {

                reverseGeoCodingWithIp(null);
            }

            needToStartUpdatingLocation = true;
            startUpdatingLocation();
        }
    }

    /**
     * Registers this activity for fused location updates. When the Google API client is not ready
     * yet, it falls back to IP geocoding instead.
     */
    private void startUpdatingLocation() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);
        // Earlier updates are removed first, so the activity is never registered twice.
        stopUpdatingLocation();
        // Cleared once the client is ready, because this call then consumes the pending request;
        // the receiver retries only while the flag is true.

        if (!CClient.getInstance().isGoogleApiClientReady()) {
            // The pending flag stays true on this path, so the didConnectGoogleApiClient broadcast
            // calls this method again once the client connects.
            CUtil.logDebug("isGoogleApiClientReady: false");
            reverseGeoCodingWithIp(null);
        } else {
            needToStartUpdatingLocation = false;
            LocationRequest locationRequest = new LocationRequest();
            // Updates are asked for every 20 s, no faster than every 5 s, at balanced power.
            // onLocationChanged stops them after the first fix.
            locationRequest.setInterval(20*1000);
            locationRequest.setFastestInterval(5*1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(CClient.getInstance().getGoogleApiClient(), locationRequest, this);

                DbUser dbUser = CData.getInstance().getMe();
                if (dbUser != null) {
                    if (dbUser.locLat == null || dbUser.locLat == 0 ||
                        dbUser.locLong == null || dbUser.locLong == 0) {

                        // Armed only when no stored position exists: if no fix arrives within
                        // LOCATION_REQUEST_TIMEOUT (3000 ms), the IP lookup runs.
                        // onLocationChanged (through stopUpdatingLocation) and
                        // reverseGeoCodingWithIp both remove this runnable, so it fires at most
                        // once per start.
                        locationRequestTimeoutRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (weakActivity.get() != null)
                                    weakActivity.get().reverseGeoCodingWithIp(null);
                            }
                        };
                        getHandler().postDelayed(locationRequestTimeoutRunnable, LOCATION_REQUEST_TIMEOUT);
                    }
                }
            } catch (SecurityException e) {
                // Thrown when the location permission is missing at call time. The IP lookup then
                // takes over.
                CUtil.logException(e);
                reverseGeoCodingWithIp(null);
            }
        }
    }

    /**
     * Cancels the pending fallback timeout and unregisters from location updates. The removal call
     * is made only when the client reports ready.
     */
    private void stopUpdatingLocation() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        if (locationRequestTimeoutRunnable != null) {
            getHandler().removeCallbacks(locationRequestTimeoutRunnable);
            locationRequestTimeoutRunnable = null;
        }

        if (CClient.getInstance().isGoogleApiClientReady())
            LocationServices.FusedLocationApi.removeLocationUpdates(CClient.getInstance().getGoogleApiClient(), this);
    }

    /**
     * Gets a coarse position from the server's geoip/reverse call. With ip null and SERVER_MODE
     * equal to 1, it first reads the public address on a background thread and then calls itself
     * again with that address.
     */
    private void reverseGeoCodingWithIp(String ip) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);

        // Any pending fallback timeout is cancelled here, so the IP lookup does not run a second
        // time when that timeout would have fired.
        if (locationRequestTimeoutRunnable != null) {
            getHandler().removeCallbacks(locationRequestTimeoutRunnable);
            locationRequestTimeoutRunnable = null;
        }

        if (CConfig.SERVER_MODE == 1 && ip == null) {
            // Look up the public IP first, then reverse geocode with it.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (weakActivity.get() != null) {
                        try {
                            URL url = new URL("http://checkip.amazonaws.com/");
                            // The network read happens on a plain Thread, off the main thread. The
                            // first line of the response is taken as the address.
                            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                            final String ip;
                            try {
                                ip = in.readLine(); // you get the IP as a String
                            } finally {
                                in.close();
                            }
                            // The recursive call is posted back to the UI thread, where the rest
                            // of this class runs.
                            weakActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (weakActivity.get() != null)
                                        weakActivity.get().reverseGeoCodingWithIp(ip);
                                }
                            });
                        } catch (Exception e) {
                            // An exception is only logged, and no geoip request is made in that
                            // case.
                            CUtil.logException(e);
                        }
                    }
                }
            }.start();
        }
        else {
            XmlGeoipReverseParam xmlParam = new XmlGeoipReverseParam();
            // The ip field is set only in SERVER_MODE 1 with a non-empty address. Otherwise the
            // request carries no ip.
            if (CConfig.SERVER_MODE == 1) {
                if (!CUtil.isEmptyString(ip))
                    xmlParam.ip = ip;
            }
            CClient.getInstance().callAPI("geoip/reverse", xmlParam, XmlGeoipReverseOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object objXmlApiOk) {
                    Assert.assertNotNull(objXmlApiOk);

                    XmlGeoipReverseOk xmlApiOk = (XmlGeoipReverseOk) objXmlApiOk;

                    LatLng loc = new LatLng(xmlApiOk.locLat, xmlApiOk.locLong);
                    // The last location is recorded even before allInfoReady. The analytics
                    // location and the server update wait for that flag.
                    CUtil.setLastLoc(loc);

                    if (CClient.getInstance().allInfoReady) {
                        FlurryAgent.setLocation(xmlApiOk.locLat.floatValue(), xmlApiOk.locLong.floatValue());

                        // IP results carry no sublocality, so didGetLocation gets null and sends
                        // an empty string.
                        if (weakActivity.get() != null)
                            weakActivity.get().didGetLocation(loc, xmlApiOk.countryCode, xmlApiOk.cityName, null);
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                    return true;
                }

                @Override
                public boolean onFailure() {
                    return true;
                }
            }, false, false);
        }
    }

    /**
     * Sends a resolved position to the server with user/set. Nothing happens without a location
     * and a non-empty country code. An empty city or sublocality is sent as "".
     */
    private void didGetLocation(final LatLng loc, String countryCode, String cityName, String subCityName) {
        if (loc != null && !CUtil.isEmptyString(countryCode)) {
            final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);
            if (CUtil.isEmptyString(cityName))
                cityName = "";
            if (CUtil.isEmptyString(subCityName))
                subCityName = "";

            DbUser dbUser = CData.getInstance().getMe();
            if (dbUser != null) {

                // A change of country or city against the stored values re-runs the region ping.
                // Example: stored "US"/"Boston" and new "US"/"Denver" differ in city, so
                // findBestS3Region runs. A stored null value counts as no change.
                if ((dbUser.countryCode != null && !dbUser.countryCode.equals(countryCode)) ||
                    (dbUser.cityName != null && !dbUser.cityName.equals(cityName))) {

                    CPingMgr.getInstance().findBestS3Region(this, null, false, false);
                }

                XmlUserSetParam xmlParam = new XmlUserSetParam();
                xmlParam.locLat = loc.latitude;
                xmlParam.locLong = loc.longitude;
                xmlParam.countryCode = countryCode;
                xmlParam.cityName = cityName;
                xmlParam.subCityName = subCityName;
                CClient.getInstance().callAPI("user/set", xmlParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object objApiOk) {
                        Assert.assertNotNull(objApiOk);

                        XmlUserSetOk xmlApiOk = (XmlUserSetOk)objApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlApiOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        if (weakActivity.get() != null) {
                            // This activity's filter does not include didUpdateUserLocation, so
                            // only other registered receivers react to it.
                            Intent localIntent = new Intent("didUpdateUserLocation");
                            LocalBroadcastManager.getInstance(weakActivity.get()).sendBroadcast(localIntent);
                        }
                    }

                    @Override
                    public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                        return true;
                    }

                    @Override
                    public boolean onFailure() {
                        return true;
                    }
                }, false, false);
            }
        }
    }

    /**
     * Switches the visible tab, or scrolls the current tab to the top when it is tapped again. The
     * Me tab has no scroll action.
     */
    public void selectTab(int tabIndex) {
        // There is no sound on the first selection from onCreate, while the index is still -1.
        if (selectedTabIndex != -1)
            CUtil.playAudio(R.raw.meet_tab);

        if (tabIndex == selectedTabIndex) {
            if (tabIndex == CMiscTypes.TabIndex.ME) {

            }
            else if (tabIndex == CMiscTypes.TabIndex.MEET) {
                if (meetFrag != null)
                    meetFrag.scrollToTop();
            }
            else if (tabIndex == CMiscTypes.TabIndex.REQ) {
                if (reqsFrag != null)
                    reqsFrag.scrollToTop();
            }
            else if (tabIndex == CMiscTypes.TabIndex.MATCH) {
                if (matchsFrag != null)
                    matchsFrag.scrollToTop();
            }
            else if (tabIndex == CMiscTypes.TabIndex.PREMIUM) {
                if (premiumFrag != null)
                    premiumFrag.scrollToTop();
            }
        }
        else {
            // Unclaimed match and request rows are pruned on each real switch, before the new
            // fragment is shown.
            deleteUnusedDbData();

            int oldTabIndex = selectedTabIndex;

            selectedTabIndex = tabIndex;

            ViewGroup tabViewGroup = tabViewGroups.get(tabIndex);
            for (ViewGroup loopTabViewGroup : tabViewGroups) {
                if (loopTabViewGroup != tabViewGroup)
                    loopTabViewGroup.setSelected(false);
            }
            tabViewGroup.setSelected(true);

            // Opening Meet, Req or Match clears that tab's mark through setBrief, but only when
            // the mark is set, so an already-clear tab makes no call. Req passes false in the
            // second and fourth positions; the other tabs pass it in one position.
            DbBrief dbBrief = CData.getInstance().getBrief();
            if (dbBrief != null) {
                if (tabIndex == CMiscTypes.TabIndex.MEET) {
                    if (CUtil.safeBool(dbBrief.markMeets))
                        CClient.getInstance().setBrief(false, null, null, null);
                }
                else if (tabIndex == CMiscTypes.TabIndex.REQ) {
                    if (CUtil.safeBool(dbBrief.markRequests))
                        CClient.getInstance().setBrief(null, false, null, false);
                }
                else if (tabIndex == CMiscTypes.TabIndex.MATCH) {
                    if (CUtil.safeBool(dbBrief.markMatchs))
                        CClient.getInstance().setBrief(null, null, false, null);
                }
            }

            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction fragmentTrans = fragmentMgr.beginTransaction();

            // Each fragment is tagged with its tab index as text, e.g. "2" for index 2. An
            // existing fragment is therefore found again instead of being added twice.
            String fragName = String.valueOf(tabIndex);
            Fragment frag = fragmentMgr.findFragmentByTag(fragName);
            if (frag != null) {
                fragmentTrans.show(frag);
                // show does not move a hidden fragment through its lifecycle, so onResume is
                // called by hand once the view exists, letting the fragment refresh.
                if (frag.getView() != null)
                    frag.onResume();
            }
            else {
                // The fragment fields are assigned only on this path. A fragment found by tag
                // above leaves them as they were, and the same-tab scroll and the permission
                // forwarding read these fields.
                if (tabIndex == CMiscTypes.TabIndex.ME) {
                    if (meFrag == null)
                        meFrag = new CMeFrag();
                    frag = meFrag;
                }
                else if (tabIndex == CMiscTypes.TabIndex.MEET) {
                    if (meetFrag == null)
                        meetFrag = new CMeetFrag();
                    frag = meetFrag;
                }
                else if (tabIndex == CMiscTypes.TabIndex.REQ) {
                    if (reqsFrag == null)
                        reqsFrag = new CReqsFrag();
                    frag = reqsFrag;
                }
                else if (tabIndex == CMiscTypes.TabIndex.MATCH) {
                    if (matchsFrag == null)
                        matchsFrag = new CMatchsFrag();
                    frag = matchsFrag;
                }
                else if (tabIndex == CMiscTypes.TabIndex.PREMIUM) {
                    if (premiumFrag == null)
                        premiumFrag = new CPremiumFrag();
                    frag = premiumFrag;
                }

                // Retained fragments survive activity recreation, and the FragmentManager finds
                // them again by their tag.
                frag.setRetainInstance(true);
                fragmentTrans.add(R.id.content_viewgroup, frag, fragName);
            }

            // The previous tab's fragment is hidden rather than removed, so its view and state
            // stay for the next visit.
            if (oldTabIndex != -1) {
                fragName = String.valueOf(oldTabIndex);
                frag = fragmentMgr.findFragmentByTag(fragName);
                if (frag != null)
                    fragmentTrans.hide(frag);
            }

            fragmentTrans.commit();
        }
    }

    /**
     * Null or empty text makes the badge INVISIBLE, so it keeps its layout space. The other four
     * setters work the same way for their own badges.
     */
    private void setMeTabBadge(String text) {
        metabbadge_textview.setText(text);
        metabbadge_textview.setVisibility(CUtil.isEmptyString(text) ? View.INVISIBLE : View.VISIBLE);
    }

    private void setMeetTabBadge(String text) {
        meettabbadge_textview.setText(text);
        meettabbadge_textview.setVisibility(CUtil.isEmptyString(text) ? View.INVISIBLE : View.VISIBLE);
    }

    private void setReqTabBadge(String text) {
        reqtabbadge_textview.setText(text);
        reqtabbadge_textview.setVisibility(CUtil.isEmptyString(text) ? View.INVISIBLE : View.VISIBLE);
    }

    private void setMatchTabBadge(String text) {
        matchtabbadge_textview.setText(text);
        matchtabbadge_textview.setVisibility(CUtil.isEmptyString(text) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * updateMarks and onCreate only ever pass null here, so within this class the premium badge is
     * always hidden.
     */
    private void setPremiumTabBadge(String text) {
        premiumtabbadge_textview.setText(text);
        premiumtabbadge_textview.setVisibility(CUtil.isEmptyString(text) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * On return to the foreground, the brief is fetched at once instead of waiting for the next
     * tick, and the app update check is started again.
     */
    @Override
    protected void onEnterForeground() {
        super.onEnterForeground();
        getMyBriefInfo();
        CApp.getInstance().startCheckingAppUpdate();
    }

    /**
     * Transitions of this activity use the no-animation pair from the static helper.
     */
    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        overridePendingTransition(this, false);
    }

    /**
     * Listens for three local actions, each dispatched in broadcastReceiver. The unregister
     * override below removes the same receiver.
     */
    @Override
    protected void registerLocalBroadcastReceiver() {
        super.registerLocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("didConnectGoogleApiClient");
        intentFilter.addAction("didGetDeviceId");
        intentFilter.addAction("updateMarks");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void unregisterLocalBroadcastReceiver() {
        super.unregisterLocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any layout pass, because the global layout listener below finds the
        // activity through it.
        weakSharedInstance = new WeakReference<>(this);
        setAlertsQuittingApp(true);
        setContentView(R.layout.main_activity);

        tabbar_viewgroup = (ViewGroup)findViewById(R.id.tabbar_viewgroup);
        metab_textview = (TextView)findViewById(R.id.metab_textview);
        meettab_textview = (TextView)findViewById(R.id.meettab_textview);
        reqtab_textview = (TextView)findViewById(R.id.reqtab_textview);
        matchtab_textview = (TextView)findViewById(R.id.matchtab_textview);
        premiumtab_textview = (TextView)findViewById(R.id.premiumtab_textview);
        metabbadge_textview = (TextView)findViewById(R.id.metabbadge_textview);
        meettabbadge_textview = (TextView)findViewById(R.id.meettabbadge_textview);
        reqtabbadge_textview = (TextView)findViewById(R.id.reqtabbadge_textview);
        matchtabbadge_textview = (TextView)findViewById(R.id.matchtabbadge_textview);
        premiumtabbadge_textview = (TextView)findViewById(R.id.premiumtabbadge_textview);

        int[] tabIds = {
            R.id.metab_viewgroup,
            R.id.meettab_viewgroup,
            R.id.reqtab_viewgroup,
            R.id.matchtab_viewgroup,
            R.id.premiumtab_viewgroup
        };
        // Each tab view gets this activity as its click listener, and onClick maps the view id
        // back to a tab index.
        for (int tabId : tabIds) {
            ViewGroup tabVG = (ViewGroup)findViewById(tabId);
            tabVG.setOnClickListener(this);
            tabViewGroups.add(tabVG);
        }

        Typeface font = CUtil.getHelveticaFont(this);
        metab_textview.setTypeface(font);
        meettab_textview.setTypeface(font);
        reqtab_textview.setTypeface(font);
        matchtab_textview.setTypeface(font);
        premiumtab_textview.setTypeface(font);
        metabbadge_textview.setTypeface(font);
        meettabbadge_textview.setTypeface(font);
        reqtabbadge_textview.setTypeface(font);
        matchtabbadge_textview.setTypeface(font);
        premiumtabbadge_textview.setTypeface(font);

        // Selecting Meet while the index is still -1 adds its fragment with no sound and no hide
        // step. All badges start hidden until onResume runs updateMarks.
        selectTab(CMiscTypes.TabIndex.MEET);
        setMeTabBadge(null);
        setMeetTabBadge(null);
        setReqTabBadge(null);
        setMatchTabBadge(null);
        setPremiumTabBadge(null);
        // Badge positions depend on the measured tab labels, so they are set on the first global
        // layout.
        tabbar_viewgroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CMainActivity mainActivity = CMainActivity.getWeakSharedInstance();
                if (mainActivity != null) {
                    // Placing the badges lays the bar out again, so placing them once ends the loop.
                    mainActivity.tabbar_viewgroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Each badge's left margin is the horizontal center of its tab label in the
                    // window plus 5 dp. Example: a label at x = 100 px that is 80 px wide has its
                    // center at 140; if 5 dp is 10 px, the badge gets leftMargin 150.
                    int[] xy = new int[2];
                    int margin = CUtil.pxFromDp(mainActivity, 5.0f);

                    mainActivity.metab_textview.getLocationInWindow(xy);
                    int xc = xy[0] + mainActivity.metab_textview.getWidth() / 2;
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)mainActivity.metabbadge_textview.getLayoutParams();
                    rp.leftMargin = xc + margin;
                    mainActivity.metabbadge_textview.setLayoutParams(rp);

                    mainActivity.meettab_textview.getLocationInWindow(xy);
                    xc = xy[0] + mainActivity.meettab_textview.getWidth() / 2;
                    rp = (RelativeLayout.LayoutParams)mainActivity.meettabbadge_textview.getLayoutParams();
                    rp.leftMargin = xc + margin;
                    mainActivity.meettabbadge_textview.setLayoutParams(rp);

                    mainActivity.reqtab_textview.getLocationInWindow(xy);
                    xc = xy[0] + mainActivity.reqtab_textview.getWidth() / 2;
                    rp = (RelativeLayout.LayoutParams)mainActivity.reqtabbadge_textview.getLayoutParams();
                    rp.leftMargin = xc + margin;
                    mainActivity.reqtabbadge_textview.setLayoutParams(rp);

                    mainActivity.matchtab_textview.getLocationInWindow(xy);
                    xc = xy[0] + mainActivity.matchtab_textview.getWidth() / 2;
                    rp = (RelativeLayout.LayoutParams)mainActivity.matchtabbadge_textview.getLayoutParams();
                    rp.leftMargin = xc + margin;
                    mainActivity.matchtabbadge_textview.setLayoutParams(rp);

                    mainActivity.premiumtab_textview.getLocationInWindow(xy);
                    xc = xy[0] + mainActivity.premiumtab_textview.getWidth() / 2;
                    rp = (RelativeLayout.LayoutParams)mainActivity.premiumtabbadge_textview.getLayoutParams();
                    rp.leftMargin = xc + margin;
                    mainActivity.premiumtabbadge_textview.setLayoutParams(rp);
                }
            }
        });

        // onStartActivity here is matched by onStopActivity in onDestroy.
        CClient.getInstance().onStartActivity();
        CClient.getInstance().continueIncompletePurchase();
        // The location flow starts only after all views and the first tab exist.
        didChangeLocationPermission();
        CApp.getInstance().startCheckingAppUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Badges are redrawn and polling restarted on every resume, because onPause stopped the
        // timer.
        updateMarks();
        startBriefGetTimer();

        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // One-shot switch: the flag is cleared and saved before the tab changes, so it takes
        // effect only once.
        if (dbSetting.autoMoveToPremiumTab != null && dbSetting.autoMoveToPremiumTab) {
            dbSetting.autoMoveToPremiumTab = false;
            dbSetting.save();
            selectTab(CMiscTypes.TabIndex.PREMIUM);
        }

        // The rating prompt waits 700 ms, and its flag is cleared inside the runnable. If the
        // activity is destroyed first, onDestroy removes the runnable and the flag stays set for
        // the next resume.
        if (dbSetting.showRateDialogIfNeeded != null && dbSetting.showRateDialogIfNeeded) {
            final WeakReference<CMainActivity> weakActivity = new WeakReference<>(this);
            showRateDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    CMainActivity activity = weakActivity.get();
                    if (activity != null) {
                        DbSetting dbSetting = CData.getInstance().getSetting();
                        Assert.assertNotNull(dbSetting);
                        dbSetting.showRateDialogIfNeeded = false;
                        dbSetting.save();

                        RateThisApp.raiseEvent(activity);
                        RateThisApp.showRateDialogIfNeeded(activity);
                    }
                }
            };
            getHandler().postDelayed(showRateDialogRunnable, 700);
        }

        // Pending notification data, if any, is handled on each resume.
        Bundle notifBundle = CGcmListenerService.getPendingNotifData();
        if (notifBundle != null) {
            CGcmListenerService.handlePushNotif(getApplicationContext(), notifBundle, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No polling happens while the activity is paused.
        stopBriefGetTimer();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled before the Timer itself. After timer.cancel no task can be
        // scheduled, which is why startBriefGetTimer checks isDestroyed.
        stopBriefGetTimer();
        timer.cancel();

        if (showRateDialogRunnable != null) {
            getHandler().removeCallbacks(showRateDialogRunnable);
            showRateDialogRunnable = null;
        }
        stopUpdatingLocation();
        CClient.getInstance().onStopActivity();
        // A newer instance may already have replaced the static field, so it is cleared only when
        // it still points here.
        if (weakSharedInstance != null && weakSharedInstance.get() == this)
            weakSharedInstance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request that was interrupted comes back with empty arrays and is ignored.
        if (permissions == null || permissions.length == 0 ||
            grantResults == null || grantResults.length == 0)
            return;

        if (requestCode == REQUEST_CODE_DID_CHANGE_LOCATION_PERMISSION) {
            // The location request re-runs the flow, which now either starts updates or falls back
            // to IP.
            didChangeLocationPermission();
        }
        else {
            if (meFrag != null)
                meFrag.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // The first fix is kept and updates stop at once, which also removes the fallback timeout.
        // Later fixes are not processed until startUpdatingLocation runs again.
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        CUtil.setLastLoc(loc);
        stopUpdatingLocation();

        // Before allInfoReady, only the last location is stored; the address lookup and the server
        // update are skipped.
        if (!CClient.getInstance().allInfoReady) {
            CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " allInfoReady is false.");
            return;
        }

        FlurryAgent.setLocation((float)loc.latitude, (float)loc.longitude);

        // The address lookup runs in CFetchAddrService and reports back to CFetchedAddrReceiver.
        // While one lookup is pending, new fixes do not start another.
        if (!isFetchingAddr) {
            Intent intent = new Intent(this, CFetchAddrService.class);
            intent.putExtra("com.belmerel.meet.service.receiver", new CFetchedAddrReceiver(new Handler()));
            intent.putExtra("com.belmerel.meet.service.location", location);

            // startService returns null when the service cannot be found. In that case the flag is
            // left false.
            if (startService(intent) == null) {
                CUtil.logError(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " failed to start CFetchAddrService.");
            }
            else
                isFetchingAddr = true;
        }
    }

    /**
     * Dispatches the three registered local actions to this activity. The weak reference is taken
     * when the field is initialised, so it points at the instance that owns the receiver.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        final private WeakReference<CMainActivity> weakActivity = new WeakReference<>(CMainActivity.this);

        @Override
        public void onReceive(Context context, Intent intent) {
            CUtil.logDebug("CMainActivity BroadcastReceiver onReceive: " + intent);
            if (weakActivity.get() != null) {
                String action = intent.getAction();
                // Acts only while a location start is still pending.
                if (action.equals("didConnectGoogleApiClient")) {
                    if (weakActivity.get().needToStartUpdatingLocation)
                        weakActivity.get().startUpdatingLocation();
                }
                else if (action.equals("didGetDeviceId")) {
                    weakActivity.get().didGetDeviceId();
                }
                else if (action.equals("updateMarks")) {
                    weakActivity.get().updateMarks();
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Maps each tab view id to its tab index. Other ids are ignored.
        switch (view.getId()) {
            case R.id.metab_viewgroup:
                selectTab(CMiscTypes.TabIndex.ME);
                break;
            case R.id.meettab_viewgroup:
                selectTab(CMiscTypes.TabIndex.MEET);
                break;
            case R.id.reqtab_viewgroup:
                selectTab(CMiscTypes.TabIndex.REQ);
                break;
            case R.id.matchtab_viewgroup:
                selectTab(CMiscTypes.TabIndex.MATCH);
                break;
            case R.id.premiumtab_viewgroup:
                selectTab(CMiscTypes.TabIndex.PREMIUM);
                break;
        }
    }

    /**
     * Receives the result from CFetchAddrService. It is built with a Handler created in
     * onLocationChanged, so onReceiveResult runs on that handler's thread and can reach
     * isFetchingAddr and didGetLocation of the enclosing activity.
     */
    @SuppressLint("ParcelCreator")
    class CFetchedAddrReceiver extends ResultReceiver {
        public CFetchedAddrReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The flag is cleared for every result code, so a failed lookup lets the next fix try
            // again.
            isFetchingAddr = false;

            if (resultCode == CFetchAddrService.SUCCESS_RESULT) {
                Location location = resultData.getParcelable("com.belmerel.meet.service.location");
                if (location != null) {
                    LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                    // The admin area is used as the city name, and the sublocality as the sub-city
                    // name.
                    String countryCode = resultData.getString("com.belmerel.meet.service.country_code");
                    String cityName = resultData.getString("com.belmerel.meet.service.admin_area");
                    String subCityName = resultData.getString("com.belmerel.meet.service.sublocality");
                    didGetLocation(loc, countryCode, cityName, subCityName);
                }
            }
        }
    }
}
