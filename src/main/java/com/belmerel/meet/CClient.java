/*
 * Central API client, held as one shared instance, that posts XML requests through a Volley queue
 * and routes each response into a CallApiListener. The listener parses the response into the
 * expected success type, or else into an error model that picks an alert. Each request is signed
 * with an MD5 secure key built from the stored token, the API path, the user id and the access
 * key. Login state is kept in fields and in CPrefs: didLogin stores the id, token and expiry.
 * While the token needs refreshing, callAPI parks calls in pendingApiCallParams, and updateToken
 * runs one user/updatetoken request and replays them on success. The client also resumes store
 * purchases that were recorded but not yet confirmed, reports online status on activity start and
 * stop, and broadcasts Google API client connection results; onCreateApp must run before any
 * request is sent.
 */
package com.belmerel.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.xml.XmlApiError;
import com.belmerel.meet.xml.XmlApiParam;
import com.belmerel.meet.xml.XmlBriefSetOk;
import com.belmerel.meet.xml.XmlBriefSetParam;
import com.belmerel.meet.xml.XmlPromotionSendOk;
import com.belmerel.meet.xml.XmlPromotionSendParam;
import com.belmerel.meet.xml.XmlPurchase;
import com.belmerel.meet.xml.XmlPurchaseNewOk;
import com.belmerel.meet.xml.XmlPurchaseNewParam;
import com.belmerel.meet.xml.XmlUserLoginOk;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.belmerel.meet.xml.XmlUserUpdateTokenOk;
import com.belmerel.meet.xml.XmlUserUpdateTokenParam;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.igaworks.adbrix.IgawAdbrix;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.builder.PostBuilder;
import com.navercorp.volleyextensions.volleyer.factory.DefaultRequestQueueFactory;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements the Google API client callbacks so that connectGoogleApiClient can register this same
 * instance as the connection and failure listener.
 */
public class CClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Sent as clientApiVersion through Double.valueOf, so it must stay a parsable decimal string;
     * "1.1" becomes 1.1.
     */
    private final static String CLIENT_API_VERSION = "1.1";
    /**
     * Used twice per request: it is the last part of the MD5 input for the secure key, and it is
     * also sent as the accessKey field. Changing it changes every signature.
     */
    private final static String ACCESS_KEY = "YOUR_ACCESS_KEY";
    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final CClient INSTANCE = new CClient();
    }

    /**
     * Created and started in onCreateApp and null before that, so callAPI and cancelAll depend on
     * onCreateApp having run.
     */
    private RequestQueue volleyRequestQueue;
    private RetryPolicy retryPolicy;
    /**
     * Stays null when Play services report anything but SUCCESS, which is why
     * isGoogleApiClientReady and clearAllTokens check for null.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Gates onStartActivity and onStopActivity: the online-status calls are skipped until it is
     * true. reset and didLogout set it back to false.
     */
    public boolean allInfoReady;
    /**
     * True while a user/updatetoken request is in flight. It makes updateToken return early and
     * makes callAPI park calls. Success, error, failure, cancelAll, didLogin and reset clear it.
     */
    private boolean updatingToken;
    /**
     * Keeps continueIncompletePurchase from sending the same stored purchase again while one
     * request for it is outstanding.
     */
    private boolean continuingIncompletePurchase;
    /**
     * A CMiscTypes.LoginKind value. NONE_ means logged out, which turns off both call parking and
     * the token refresh on an "Invalid Secure Key" error.
     */
    private int loginKind;
    /**
     * Boxed so that null can mean no user. When it is null, callAPI leaves both the token and the
     * user id out of the secure key.
     */
    private Long myUserId;
    private boolean isNewUser;
    /**
     * Match id handed in by callers through setChattingMatchId. didLogin and reset clear it.
     */
    private Long chattingMatchId;
    /**
     * Calls parked while the token is refreshed. updateToken's success handler replays them in
     * insertion order and then empties the list.
     */
    private List<PendingApiCallParam> pendingApiCallParams;

    /**
     * Base handler for one request. Subclasses override onApiOk, onApiError and onFailure. callAPI
     * fills the three package fields before sending, and onResponse asserts two of them, so a
     * listener only works when passed through callAPI.
     */
    public static class CallApiListener
            implements Response.Listener<String>, Response.ErrorListener
    {
        /**
         * The serialized request XML. The listener uses it only in debug log lines.
         */
        String apiParamStr;
        /**
         * Copied from callAPI's argument and checked first in onResponse. onErrorResponse does not
         * read it.
         */
        boolean autoHideHUD;
        /**
         * Class that the response body is deserialized into with Simple XML; onApiOk receives an
         * instance of it.
         */
        Class xmlApiOkClass;

        /**
         * Default does nothing. Overrides cast the argument to the xmlApiOkClass given to callAPI.
         */
        public void onApiOk(Object xmlApiOk) { }

        // 처리 완료: true, 처리하지 않음: false (기본 오류 처리)
        public boolean onApiError(
            String errorReason,
            String errorExtra,
            String alertTitle,
            String alertMessage
        ) {
            // Returning false makes onResponse show its default error alert, built from the
            // alertTitle and alertMessage it computed.
            return false;
        }

        // 처리 완료: true, 처리하지 않음: false (기본 오류 처리)
        public boolean onFailure() {
            // In onResponse, for an empty body or when no activity is showing, the return value is
            // ignored and no alert is shown. In onErrorResponse, false leads to the default
            // network alert.
            return false;
        }


        // Response.Listener
        @Override
        public void onResponse(String response) {

            // Fails fast if the listener reached Volley without callAPI filling in its fields.
            Assert.assertNotNull(xmlApiOkClass);
            Assert.assertNotNull(apiParamStr);

            // Hidden before any early return, so the empty-body and no-activity paths below also
            // remove the HUD.
            if (autoHideHUD) {
                CUtil.hideHUD();
            }

            // An empty body counts as a failure and no parsing is tried.
            if (CUtil.isEmptyString(response)) {
                onFailure();
                return;
            }

            CUtil.logDebug("CClient onResponse apiParam: " + apiParamStr + " response: " + response);

            // The activity is needed for string resources and for the alert. Without one, the
            // response is dropped through onFailure.
            Activity activity = CUtil.getCurrentActivity();
            if (activity == null) {
                onFailure();
                return;
            }


            // <XmlApiOk:XxOk>를 모델로 생성할 수 있으면 <XmlApiOk:XxOk>
            // 생성할 수 없으면 <XmlApiError>
            Object xmlApiOk = null;
            // First attempt parses the whole body. Any exception, such as a different root element
            // or malformed XML, becomes null instead of escaping the Volley callback.
            try {
                Serializer serializer = new org.simpleframework.xml.core.Persister();
                xmlApiOk = serializer.read(xmlApiOkClass, response);
            } catch (Exception e) {
                xmlApiOk = null;
            }

            // 응답 앞에 XML 이외의 내용이 붙어 있으면 XML 선언부터 다시 파싱
            if( xmlApiOk == null ) {

                try {

                    // Example: a body like "warning text<?xml version=...><Ok/>" is cut to start
                    // at "<?xml version". When no declaration is found, xmlApiOk stays null. The
                    // trimmed text also replaces response for the error parse below.
                    int begin = response.indexOf("<?xml version");
                    if (begin != -1) {
                        response = response.substring(begin);

                        Serializer serializer = new org.simpleframework.xml.core.Persister();
                        xmlApiOk = serializer.read(xmlApiOkClass, response);
                    }

                } catch (Exception e) {
                    xmlApiOk = null;
                }

            }

            // A body that parses as the success type never reaches the error handling. A body that
            // parses neither way reaches the error branch with a null reason.
            if (xmlApiOk != null) {

                onApiOk(xmlApiOk);

            } else {   // 생성할 수 없으면 <XmlApiOk:XxOk>

                String errorReason = null;
                String errorExtra = null;

                // Parse failures here are swallowed, which leaves errorReason and errorExtra null
                // and leads to the generic network-error texts below.
                try {
                    Serializer serializer = new org.simpleframework.xml.core.Persister();
                    XmlApiError xmlApiError = serializer.read(XmlApiError.class, response);

                    if (xmlApiError != null) {
                        errorReason = xmlApiError.errorReason;
                        errorExtra = xmlApiError.errorExtra;
                    }

                } catch (Exception e) {

                }

                // Only non-null fields go into the Flurry parameters, so an unparsable error still
                // logs "apiError" with an empty map.
                HashMap<String, String> params = new HashMap<String, String>();
                if (errorReason != null) {
                    params.put("errorReason", errorReason);
                }
                if (errorExtra != null) {
                    params.put("errorExtra", errorExtra);
                }

                FlurryAgent.logEvent("apiError", params);

                String alertTitle = null;
                String alertMessage = null;

                // Mapping: "System Maintenance" gives the notice title and the maintenance
                // message. "Incorrect Argument" or "Inconsistent Data" gives only the
                // data-not-exists message with a null title. Any other reason, including null,
                // gives network error plus internal server error.
                if (errorReason != null && errorReason.equals("System Maintenance")) {
                    alertTitle = activity.getString(R.string.notice);
                    alertMessage = activity.getString(R.string.server_down_for_maintenance);
                } else if (errorReason != null &&
                        (errorReason.equals("Incorrect Argument") || errorReason.equals("Inconsistent Data"))
                        ) {
                    alertMessage = activity.getString(R.string.data_not_exists);
                } else {
                    alertTitle = activity.getString(R.string.network_error);
                    alertMessage = activity.getString(R.string.internal_server_error);
                }

                // When logged in, a refresh is started for "Invalid Secure Key". This happens in
                // addition to the alert decision below, and the failed call itself is not sent
                // again from here.
                if (errorExtra != null && errorExtra.equals("Invalid Secure Key")) {
                    CClient client = CClient.getInstance();
                    if (client.loginKind != CMiscTypes.LoginKind.NONE_) {
                        client.updateToken();
                    }
                }

                // An onApiError override that returns true suppresses this alert.
                if (!onApiError(errorReason, errorExtra, alertTitle, alertMessage)) {

                    // Error-style alert that the user can dismiss by tapping outside it or with
                    // the single close button.
                    final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(alertTitle, alertMessage);
                    alertView.addCloseButton(activity.getString(R.string.dismiss));
                    alertView.show();
                }
            }
        }


        // Response.ErrorListener
        @Override
        public void onErrorResponse(VolleyError error) {

            // Defaults used when Volley gives no network response at all: status 0 and an empty
            // status string in the log.
            int statusCode = 0;
            String statusCodeStr = "";
            String body = "";

            if (error != null && error.networkResponse != null) {

                statusCode = error.networkResponse.statusCode;
                statusCodeStr = String.valueOf(statusCode);

                if (error.networkResponse.data != null) {
                    try {
                        // The body is decoded as UTF-8 only for the debug log below.
                        body = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        CUtil.logException(e);
                    }
                }
            }

            CUtil.logDebug("CClient onErrorResponse apiParam: " + apiParamStr + " statusCode: " + statusCodeStr + " body: " + body);

            // An onFailure override that returns true suppresses the alert. Without a current
            // activity the failure also stays silent.
            if (!onFailure()) {

                Activity activity = CUtil.getCurrentActivity();
                if (activity == null) {
                    return;
                }

                String alertTitle = activity.getString(R.string.network_error);
                // Only a response that carries status 408 picks the no-response text. Status 0
                // from a missing response falls to the internal-server-error text.
                String alertMessage =
                        statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                                ? activity.getString(R.string.no_response_from_server)
                                : activity.getString(R.string.internal_server_error);

                final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_ERROR);
                alertView.setShouldDismissOnTapOutside(true);
                alertView.setTitle(alertTitle, alertMessage);
                alertView.addCloseButton(activity.getString(R.string.dismiss));
                alertView.show();
            }
        }
    }


    /**
     * Must run once at app start before callAPI. It creates and starts the queue, makes it
     * Volleyer's default, builds the shared retry policy and starts the Google API connection.
     */
    public void onCreateApp(Context context) {

        volleyRequestQueue = DefaultRequestQueueFactory.create(context);
        volleyRequestQueue.start();

        // Registers this queue as Volleyer's default, so later Volleyer calls on it share the same
        // settings.
        Volleyer.volleyer(volleyRequestQueue)
            .settings()
                .setAsDefault()
            .done();

        // 60초 타임아웃, 재시도 없음
        retryPolicy = new RetryPolicy() {

            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Throwing from retry ends Volley's retrying, so the error goes straight to the
                // listener's onErrorResponse and each call reaches the server at most once.
                throw new VolleyError("Do Not Retry");
            }
        };

        connectGoogleApiClient(context);
    }

    /**
     * Clears in-memory session state and drops parked calls without calling their listeners. It
     * leaves CPrefs and requests already in the Volley queue untouched.
     */
    public void reset() {

        allInfoReady = false;
        updatingToken = false;
        continuingIncompletePurchase = false;
        loginKind = CMiscTypes.LoginKind.NONE_;
        myUserId = null;
        isNewUser = false;
        chattingMatchId = null;
        pendingApiCallParams.clear();
    }


    public static CClient getInstance() {
        return Singleton.INSTANCE;
    }


    /**
     * The pending list is created here rather than in onCreateApp, so reset and callAPI's parking
     * path never see a null list.
     */
    private CClient() {
        loginKind = CMiscTypes.LoginKind.NONE_;
        pendingApiCallParams = new ArrayList<PendingApiCallParam>();
    }


    /**
     * Connects only when Play services report SUCCESS. The sign-in options ask for an ID token for
     * the google_client_id resource plus id, email and profile. connect is asynchronous, and the
     * result arrives in onConnected or onConnectionFailed.
     */
    public void connectGoogleApiClient(Context context) {

        Assert.assertNotNull(context);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {

            GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.google_client_id))
                    .requestId()
                    .requestEmail()
                    .requestProfile()
                    .build();

            googleApiClient =
                new GoogleApiClient
                    .Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)

                    // Google Sign-In
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)

                    // Location
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();
        }
    }

    public RequestQueue getRequestQueue() {
        return volleyRequestQueue;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Requires both a built client and a live connection; a suspended or failed connection reads
     * as not ready.
     */
    public boolean isGoogleApiClientReady() {
        return (googleApiClient != null && googleApiClient.isConnected());
    }

    public GoogleApiClient getGoogleApiClient( ) {
        return googleApiClient;
    }

    public int getLoginKind( ) { return loginKind; }
    public Long getMyUserId( ) { return myUserId; }
    public boolean getIsNewUser( ) { return isNewUser; }
    public Long getChattingMatchId( ) { return chattingMatchId; }
    /**
     * Logs the new value, printing "null" for a cleared id, before storing it.
     */
    public void setChattingMatchId(Long chattingMatchId) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() +
        " chattingMatchId:" + (chattingMatchId == null ? "null" : chattingMatchId));
        this.chattingMatchId = chattingMatchId;
    }


    /**
     * Returns the queued Volley request, or null in three cases: no activity is showing, the call
     * was parked for a token refresh, or serialization failed. On those paths no listener callback
     * fires. The call also writes the signing fields into xmlApiParam and the routing fields into
     * the listener.
     */
    public Request callAPI(
        String apiName,
        XmlApiParam xmlApiParam,
        Class xmlApiOkClass,
        CallApiListener listener,
        boolean autoShowHUD,
        boolean autoHideHUD
    ) {
        Assert.assertNotNull(apiName);
        Assert.assertNotNull(xmlApiParam);
        Assert.assertNotNull(xmlApiOkClass);

        Activity activity = CUtil.getCurrentActivity();

        // Hides a HUD that the caller may already have shown, because no listener will run to hide
        // it.
        if (activity == null) {
            CUtil.hideHUD();
            return null;
        }

        // Read before the parking check. A parked call reads the token again when it is replayed,
        // so it is signed with the refreshed token.
        String token = CPrefs.get("token", (String)null);
        String url = CUtil.getServerUrl("api/" + apiName);

        // 기다렸다가 다시 전송
        // 업데이트된 token을 받기전에 pendingApiCallParams로 모아서 다시 전송
        if(
            loginKind != CMiscTypes.LoginKind.NONE_
            && ! apiName.equals("user/login")
            && ! apiName.equals("user/updatetoken")
            && (updatingToken || CData.getInstance().needToUpdateToken())
        ) {

            // Parking needs all of these: logged in, not user/login or user/updatetoken (those two
            // must go out directly, or the refresh would park itself), and either a refresh in
            // flight or CData reporting that the token needs updating. The parameter object and
            // listener are kept as they are.
            PendingApiCallParam param = new PendingApiCallParam();
            param.apiName = apiName;
            param.xmlApiParam = xmlApiParam;
            param.xmlApiOkClass = xmlApiOkClass;
            param.listener = listener;
            param.autoShowHUD = autoShowHUD;
            param.autoHideHUD = autoHideHUD;

            pendingApiCallParams.add(param);
            // Starts a refresh unless one is already running; in that case updateToken returns at
            // once.
            updateToken();

            return null;
        }

        // true이면 token
        String tokenPart = myUserId != null && !CUtil.isEmptyString(token) ? token : "";

        // The signed path always starts with "api/", matching the URL built by getServerUrl above.
        String apiPath = "api/" + apiName;

        // true이면 userId
        String userIdPart = myUserId != null ? String.valueOf(myUserId) : "";

        // MD5 over token + path + userId + ACCESS_KEY. Example: token "abc", apiName "user/set",
        // myUserId 42 hashes "abcapi/user/set42" followed by ACCESS_KEY. When logged out, both
        // token and id are empty, so "api/user/login" plus the key is hashed. The token is
        // included only when myUserId is set.
        xmlApiParam.secureKey = CUtil.getMD5(tokenPart + apiPath + userIdPart + ACCESS_KEY);
        xmlApiParam.clientApiVersion = Double.valueOf(CLIENT_API_VERSION);
        xmlApiParam.accessKey = ACCESS_KEY;
        // When no user is set, myUserId keeps whatever value the parameter object already has.
        if (myUserId != null) {
            xmlApiParam.myUserId = myUserId;
        }

        String apiParamStr = null;

        // Simple XML writes the parameter object. baos.toString decodes with the platform default
        // charset.
        Serializer serializer = new Persister();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            serializer.write(xmlApiParam, baos);
            apiParamStr = baos.toString();
        } catch (Exception e) {
            CUtil.logException(e);
        }

        // Returns before the HUD is shown, so nothing needs undoing, but the caller's listener is
        // never called.
        if (apiParamStr == null) {
            return null;
        }

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " apiParam: " + apiParamStr);

        if (autoShowHUD) {
            CUtil.showHUD(activity);
        }

        // Callers may pass null. The base listener then gives the default alerts and ignores the
        // success result.
        if (listener == null) {
            listener = new CallApiListener();
        }

        // Each call rewrites these fields. Replayed parked calls hand the same listener back in,
        // and it is simply updated.
        listener.xmlApiOkClass = xmlApiOkClass;
        listener.autoHideHUD = autoHideHUD;
        listener.apiParamStr = apiParamStr;

        PostBuilder postBuilder = Volleyer.volleyer(volleyRequestQueue).post(url);

        // The whole request travels as one multipart string field named "apiParam".
        postBuilder.addStringPart("apiParam", apiParamStr);

        Request request =
                postBuilder
                        .withListener(listener)
                        .withErrorListener(listener)
                        .execute();

        // Replaces Volley's default retry with the no-retry policy. The tag lets cancelAll cancel
        // every request sent here.
        request.setRetryPolicy(retryPolicy);
        request.setTag("BelmerelMeet");
        return request;
    }

    /**
     * Cancels every tagged request; Volley does not deliver callbacks for cancelled requests. It
     * also drops the parked calls and clears updatingToken, so the next call can start a new
     * refresh.
     */
    public void cancelAll() {
        updatingToken = false;
        volleyRequestQueue.cancelAll("BelmerelMeet");
        pendingApiCallParams.clear();
    }

    /**
     * The old stored user id must be compared before it is overwritten below. Otherwise a user
     * switch would go unnoticed and the previous user's local data would be kept.
     */
    public void didLogin(XmlUserLoginOk xmlUserLoginOk, int loginKind) {

        Assert.assertNotNull(xmlUserLoginOk);
        Assert.assertTrue(loginKind != CMiscTypes.LoginKind.NONE_);

        // 내 사용자 ID가 변경될 때마다 모든 내 데이터 삭제
        if( CPrefs.contains("myUserId") ) {

            // The 0 default is never used, because the key was just checked with contains.
            long prevMyUserId = CPrefs.get("myUserId", (long) 0);

            // Logging in again as the same user keeps local data; a different id makes CData reset
            // everything.
            if (prevMyUserId != xmlUserLoginOk.myUserId.longValue()) {
                CData.getInstance().reset();
            }
        }

        // Expiry in epoch milliseconds is now plus the duration times 1000. Example: a
        // tokenDuration of 3600 gives an expiry one hour ahead.
        long expTime = new Date().getTime() + (xmlUserLoginOk.tokenDuration.longValue() * 1000L);
        CPrefs.put("myUserId", xmlUserLoginOk.myUserId.longValue());
        CPrefs.put("token", xmlUserLoginOk.token);
        CPrefs.put("tokenExpTime", expTime);

        this.loginKind = loginKind;
        chattingMatchId = null;
        // Clears the refresh flag, but any calls parked before login stay in the list until a
        // later refresh succeeds, cancelAll runs or reset runs.
        updatingToken = false;
        isNewUser = xmlUserLoginOk.isNewUser;
        myUserId = xmlUserLoginOk.myUserId;
    }

    /**
     * Clears login state and every stored credential. The parked call list, isNewUser and
     * chattingMatchId are left as they are.
     */
    public void didLogout() {
        loginKind = CMiscTypes.LoginKind.NONE_;
        allInfoReady = false;
        myUserId = null;
        clearAllTokens();
    }

    // null인 값은 변경하지 않음
    public void setBrief(
            Boolean markMeets,
            Boolean markRequests,
            Boolean markMatchs,
            Boolean markPromotions
    ) {

        // Without a local brief row, nothing is saved, broadcast or sent.
        DbBrief brief = CData.getInstance().getBrief();
        if (brief == null) {
            return;
        }

        boolean shouldNotify = false;

        // The same rule applies to each flag: a non-null argument counts as a change when the
        // stored value is null or differs. Example: stored TRUE with argument TRUE gives no
        // change; argument FALSE gives a change.
        if (
                markMeets != null
                        && (brief.markMeets == null || ! markMeets.equals(brief.markMeets))
        ) {

            brief.markMeets = markMeets;
            shouldNotify = true;
        }

        if (
                markRequests != null
                        && (brief.markRequests == null || ! markRequests.equals(brief.markRequests))
        ) {

            brief.markRequests = markRequests;
            shouldNotify = true;
        }

        if (
                markMatchs != null
                        && (brief.markMatchs == null || ! markMatchs.equals(brief.markMatchs))
        ) {

            brief.markMatchs = markMatchs;
            shouldNotify = true;
        }

        if (
                markPromotions != null
                        && (brief.markPromotions == null || ! markPromotions.equals(brief.markPromotions))
        ) {

            brief.markPromotions = markPromotions;
            shouldNotify = true;
        }

        // Only a real change saves the row, sends the "updateMarks" local broadcast and calls
        // brief/set.
        if (shouldNotify) {

            brief.save();

            Intent intent = new Intent("updateMarks");
            LocalBroadcastManager.getInstance(CApp.getInstance()).sendBroadcast(intent);

            // Every non-null argument is sent, including ones equal to the stored value. Example:
            // setBrief(true, false, null, null) with both stored as true sends both flags, though
            // only markRequests changed.
            XmlBriefSetParam xmlBriefSetParam = new XmlBriefSetParam();

            if (markMeets != null) {
                xmlBriefSetParam.markMeets = markMeets;
            }

            if (markRequests != null) {
                xmlBriefSetParam.markRequests = markRequests;
            }

            if (markMatchs != null) {
                xmlBriefSetParam.markMatchs = markMatchs;
            }

            if (markPromotions != null) {
                xmlBriefSetParam.markPromotions = markPromotions;
            }

            // A background sync: no HUD is shown, and both error hooks return true, so errors
            // never show an alert.
            callAPI(
                    "brief/set",
                    xmlBriefSetParam,
                    XmlBriefSetOk.class,
                    new CallApiListener() {

                        // API 오류시 큰 대화상자 표시 않음
                        @Override
                        public boolean onApiError(
                                String errorReason,
                                String errorExtra,
                                String alertTitle,
                                String alertMessage
                        ) {
                            return true;
                        }

                        // Failure 오류시 큰 대화상자 표시 않음
                        @Override
                        public boolean onFailure() {
                            return true;
                        }

                    },
                    false,
                    false
            );
        }
    }

    /**
     * Clears the match flag only when it is set and no DbMatch row has highlight = 1.
     */
    public void clearMarkMatchsIfPossible() {

        DbBrief brief = CData.getInstance().getBrief();
        if (! CUtil.safeBool(brief.markMatchs)) {
            return;
        }

        // executeSingle returns the first matching row, or null when none exists.
        DbMatch match =
                new Select()
                        .from(DbMatch.class)
                        .where("highlight = 1")
                        .executeSingle();

        if (match == null) {
            setBrief(null, null, false, null);
        }
    }

    /**
     * Records a store purchase before the server has confirmed it, so continueIncompletePurchase
     * can send it later. Nothing is stored while logged out or without a product id.
     */
    public void setIncompletePurchase(
            String androidProductId,
            String androidOrderId,
            String androidOrderDate) {

        if (myUserId == null || androidProductId == null) {
            return;
        }

        // Kept as a string because continueIncompletePurchase compares it with
        // String.valueOf(myUserId).
        CPrefs.put("incompletePurchaseUserId", String.valueOf(myUserId));

        CPrefs.put("incompletePurchaseProductId", androidProductId);
        CPrefs.put("incompletePurchaseTransactionId", androidOrderId);
        CPrefs.put("incompletePurchaseTransactionDate", androidOrderDate);
    }


    /**
     * Removes the keys of both purchase kinds whatever the product is. productId is only checked
     * for null, and its value is not compared.
     */
    public void unsetIncompletePurchase(String productId) {

        if (myUserId == null || productId == null) {
            return;
        }


        CPrefs.remove("incompletePurchaseUserId");

        // extra for PurchaseNew:
        CPrefs.remove("incompletePurchaseProductId");
        CPrefs.remove("incompletePurchaseTransactionId");
        CPrefs.remove("incompletePurchaseTransactionDate");

        // extra for PromotionSend:
        CPrefs.remove("incompletePurchaseAllowMale");
        CPrefs.remove("incompletePurchaseAllowFemale");
        CPrefs.remove("incompletePurchaseNewUsersOnly");
        CPrefs.remove("incompletePurchaseAgeMin");
        CPrefs.remove("incompletePurchaseAgeMax");
        CPrefs.remove("incompletePurchaseDistanceMax");
        CPrefs.remove("incompletePurchaseMessage");
        CPrefs.remove("incompletePurchaseAudienceSize");
    }

    /**
     * Unlike continueIncompletePurchase, this does not compare the stored user id with the current
     * one; any stored record counts.
     */
    public boolean hasIncompletePurchase() {

        if (myUserId == null) {
            return false;
        }

        return CPrefs.get("incompletePurchaseUserId", (String)null) != null;
    }

    /**
     * Returns at once if a resend is already running, if no user is logged in, or if the record
     * belongs to another user. Otherwise it chooses purchase/new or promotion/send based on the
     * stored product id.
     */
    public void continueIncompletePurchase() {

        if (continuingIncompletePurchase) {
            return;
        }

        if (myUserId == null) {
            return;
        }

        // The callbacks reach the client through this reference and do nothing if it has been
        // cleared.
        final WeakReference<CClient> weakClient = new WeakReference<>(this);

        String userIdStr = CPrefs.get("incompletePurchaseUserId", (String)null);
        // A record that belongs to another user is left in place rather than removed.
        if (userIdStr == null || ! userIdStr.equals(String.valueOf(myUserId))) {
            return;
        }

        final String productId = CPrefs.get("incompletePurchaseProductId", (String)null);

        final String androidOrderId = CPrefs.get("incompletePurchaseTransactionId", (String)null);
        final String androidOrderDate = CPrefs.get("incompletePurchaseTransactionDate", (String)null);

        // The first list routes to purchase/new and the second to promotion/send. A product in
        // neither list falls to the final else branch.
        final String[] proProductIds = {
            "com.belmerel.meet.pro1mo.consumable",
            "com.belmerel.meet.pro3mo.consumable",
            "com.belmerel.meet.pro6mo.consumable",
            "com.belmerel.meet.pro1yr.consumable"
        };

        final String[] promotionProductIds = {
            "com.belmerel.meet.promotionscale1",
            "com.belmerel.meet.promotionscale2",
            "com.belmerel.meet.promotionscale3",
            "com.belmerel.meet.promotionscale4",
            "com.belmerel.meet.promotionscale5"
        };

        // A subscription resend needs the order id and order date as well; if either is missing,
        // the record is discarded in the else branch.
        if (
            productId != null &&
            Arrays.asList(proProductIds).contains(productId) &&
            androidOrderId != null &&
            androidOrderDate != null
        ) {

            continuingIncompletePurchase = true;

            XmlPurchaseNewParam xmlPurchaseNewParam = new XmlPurchaseNewParam();
            xmlPurchaseNewParam.purchase = new XmlPurchase();

            xmlPurchaseNewParam.purchase.androidProductId = productId;
            xmlPurchaseNewParam.purchase.androidOrderId = androidOrderId;
            xmlPurchaseNewParam.purchase.androidOrderDate = androidOrderDate;

            callAPI(
                    "purchase/new",
                    xmlPurchaseNewParam,
                    XmlPurchaseNewOk.class,
                    new CallApiListener() {

                        @Override
                        public void onApiOk(Object xmlApiOk) {

                            Assert.assertNotNull(xmlApiOk);

                            if (weakClient.get() == null) {
                                return;
                            }

                            XmlPurchaseNewOk xmlPurchaseNewOk = (XmlPurchaseNewOk)xmlApiOk;
                            // The server result is saved in one ActiveAndroid transaction, so a
                            // failure part way rolls back all its writes.
                            ActiveAndroid.beginTransaction();
                            try {

                                CData.getInstance().savePurchaseNewOk(xmlPurchaseNewOk);
                                ActiveAndroid.setTransactionSuccessful();

                            } finally {
                                ActiveAndroid.endTransaction();
                            }

                            // The record is removed only after the server accepted it and the
                            // local save finished. On error or failure it stays for a later
                            // attempt.
                            IgawAdbrix.buy(productId);
                            weakClient.get().unsetIncompletePurchase(productId);
                            weakClient.get().continuingIncompletePurchase = false;
                        }

                        @Override
                        public boolean onApiError(
                                String errorReason,
                                String errorExtra,
                                String alertTitle,
                                String alertMessage
                        ) {

                            // Returning false keeps the default alert. The HUD shown by callAPI
                            // was already hidden by onResponse.
                            if (weakClient.get() != null) {
                                weakClient.get().continuingIncompletePurchase = false;
                            }

                            return false;
                        }

                        @Override
                        public boolean onFailure() {

                            if (weakClient.get() != null) {
                                weakClient.get().continuingIncompletePurchase = false;
                            }

                            return false;
                        }
                    },
                    true,
                    true
            );

        } else if (
                productId != null &&
                        Arrays.asList(promotionProductIds).contains(productId) &&
                        CPrefs.contains("incompletePurchaseAllowMale") &&
                        CPrefs.contains("incompletePurchaseAllowFemale") &&
                        CPrefs.contains("incompletePurchaseNewUsersOnly") &&
                        CPrefs.contains("incompletePurchaseAgeMin") &&
                        CPrefs.contains("incompletePurchaseAgeMax") &&
                        CPrefs.contains("incompletePurchaseDistanceMax") &&
                        CPrefs.contains("incompletePurchaseMessage") &&
                        CPrefs.contains("incompletePurchaseAudienceSize")
        ) {

            // A promotion resend needs all eight stored targeting keys. The audience size is not
            // sent and is only shown in the success message.
            continuingIncompletePurchase = true;

            XmlPromotionSendParam xmlPromotionSendParam = new XmlPromotionSendParam();

            // These defaults are never used, because each key was checked with contains above.
            xmlPromotionSendParam.allowMale = CPrefs.get("incompletePurchaseAllowMale", false);
            xmlPromotionSendParam.allowFemale = CPrefs.get("incompletePurchaseAllowFemale", false);
            xmlPromotionSendParam.newUsersOnly = CPrefs.get("incompletePurchaseNewUsersOnly", false);
            xmlPromotionSendParam.ageMin = CPrefs.get("incompletePurchaseAgeMin", 0);
            xmlPromotionSendParam.ageMax = CPrefs.get("incompletePurchaseAgeMax", 0);
            xmlPromotionSendParam.distanceMax = CPrefs.get("incompletePurchaseDistanceMax", 0);
            xmlPromotionSendParam.message = CPrefs.get("incompletePurchaseMessage", "");

            xmlPromotionSendParam.androidProductId = productId;

            callAPI(
                    "promotion/send",
                    xmlPromotionSendParam,
                    XmlPromotionSendOk.class,
                    new CallApiListener() {

                        @Override
                        public void onApiOk(Object xmlApiOk) {
                            Assert.assertNotNull(xmlApiOk);

                            if (weakClient.get() == null) {
                                return;
                            }

                            // The targeting options that were sent are copied into the local
                            // settings row, so they become the user's saved promotion settings.
                            DbSetting setting = CData.getInstance().getSetting();
                            Assert.assertNotNull(setting);

                            setting.promotionAllowMale = CPrefs.get("incompletePurchaseAllowMale", false);
                            setting.promotionAllowFemale = CPrefs.get("incompletePurchaseAllowFemale", false);
                            setting.promotionNewUsersOnly = CPrefs.get("incompletePurchaseNewUsersOnly", false);
                            setting.promotionAgeMin = CPrefs.get("incompletePurchaseAgeMin", 0);
                            setting.promotionAgeMax = CPrefs.get("incompletePurchaseAgeMax", 0);
                            setting.promotionDistanceMax = CPrefs.get("incompletePurchaseDistanceMax", 0);
                            setting.promotionMessage = CPrefs.get("incompletePurchaseMessage", "");
                            setting.save();

                            IgawAdbrix.buy(productId);

                            // Read before unsetIncompletePurchase removes the key; reading it
                            // after the removal would give the default 0.
                            int audienceSize = CPrefs.get("incompletePurchaseAudienceSize", 0);
                            weakClient.get().unsetIncompletePurchase(productId);
                            weakClient.get().continuingIncompletePurchase = false;

                            // The purchase is already recorded by now; only the success alert and
                            // the broadcast need an activity.
                            Activity activity = CUtil.getCurrentActivity();
                            if (activity == null) {
                                return;
                            }

                            // The audience size is passed to the format string as a string.
                            String alertMessage = String.format(
                                    activity.getString(R.string.sent_self_promotion_msg),
                                    String.valueOf(audienceSize)
                            );

                            final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_SUCCESS);
                            alertView.setTitle(null, alertMessage);
                            alertView.addCloseButton(activity.getString(R.string.dismiss));
                            alertView.show();

                            // Broadcasts "clientIncompletePurchaseCompleted" with the productId
                            // extra once the promotion has been sent.
                            Intent intent = new Intent("clientIncompletePurchaseCompleted");
                            intent.putExtra("productId", productId);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }

                        @Override
                        public boolean onApiError(
                                String errorReason,
                                String errorExtra,
                                String alertTitle,
                                String alertMessage
                        ) {

                            if (weakClient.get() != null) {
                                weakClient.get().continuingIncompletePurchase = false;
                            }

                            return false;
                        }

                        @Override
                        public boolean onFailure() {

                            if (weakClient.get() != null) {
                                weakClient.get().continuingIncompletePurchase = false;
                            }

                            return false;
                        }
                    },
                    true,
                    true
            );
        } else {
            // An unknown product, or a record with missing fields, is discarded. When productId
            // itself is null, unsetIncompletePurchase returns early and the record stays.
            unsetIncompletePurchase(productId);
        }
    }

    /**
     * Logs out of Facebook and Kakao every time, Google only when connected, and Naver only when
     * an activity is showing. It then deletes the stored id, token, expiry and auto-login keys.
     * The Kakao logout completes asynchronously and only logs.
     */
    public void clearAllTokens() {

        Activity activity = CUtil.getCurrentActivity();

        com.facebook.login.LoginManager.getInstance().logOut();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }

        UserManagement.requestLogout(new LogoutResponseCallback() {


            @Override
            public void onCompleteLogout() {
                CUtil.logDebug("CClient Kakao onCompleteLogout");
            }
        });

        if( activity != null ) {
            OAuthLogin oAuthLogin = OAuthLogin.getInstance();
            oAuthLogin.logout(activity);
        }

        CPrefs.remove("myUserId");
        CPrefs.remove("token");
        CPrefs.remove("tokenExpTime");
        CPrefs.remove("autoLoginWithFacebook");
        CPrefs.remove("autoLoginWithGoogle");
        CPrefs.remove("autoLoginWithKakao");
        CPrefs.remove("autoLoginWithNaver");
    }

    /**
     * Snapshot of the callAPI arguments, kept so a parked call can be replayed unchanged.
     */
    private static class PendingApiCallParam {

        String apiName;
        XmlApiParam xmlApiParam;
        Class xmlApiOkClass;
        CallApiListener listener;
        boolean autoShowHUD;
        boolean autoHideHUD;
    }

    /**
     * At most one refresh runs at a time. The parameter object adds no fields, so the request
     * carries only what callAPI fills in: the secure key from the current token, the access key,
     * the version and the user id.
     */
    private void updateToken() {

        if (updatingToken) {
            return;
        }

        // Set before callAPI, so calls made while this request is in flight are parked rather than
        // sent with the old token.
        updatingToken = true;

        final WeakReference<CClient> weakClient = new WeakReference<CClient>(this);

        XmlUserUpdateTokenParam xmlUserUpdateTokenParam = new XmlUserUpdateTokenParam();

        callAPI(
                "user/updatetoken",
                xmlUserUpdateTokenParam,
                XmlUserUpdateTokenOk.class,
                new CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {

                        Assert.assertNotNull(xmlApiOk);

                        if (weakClient.get() == null) {
                            return;
                        }

                        XmlUserUpdateTokenOk xmlUserUpdateTokenOk = (XmlUserUpdateTokenOk)xmlApiOk;
                        // Same expiry rule as didLogin: now in milliseconds plus tokenDuration
                        // seconds times 1000.
                        long expTime = new Date().getTime() + (xmlUserUpdateTokenOk.tokenDuration.longValue() * 1000L);

                        CPrefs.put("token", xmlUserUpdateTokenOk.token);
                        CPrefs.put("tokenExpTime", expTime);

                        // Cleared before the replay, so the replayed callAPI calls do not take the
                        // parking branch because of this flag.
                        weakClient.get().updatingToken = false;

                        for (PendingApiCallParam param : weakClient.get().pendingApiCallParams) {
                            weakClient.get().callAPI(
                                    param.apiName,
                                    param.xmlApiParam,
                                    param.xmlApiOkClass,
                                    param.listener,
                                    param.autoShowHUD,
                                    param.autoHideHUD);
                        }

                        // The list is emptied only after the loop has sent every parked call.
                        weakClient.get().pendingApiCallParams.clear();
                    }

                    @Override
                    public boolean onApiError(
                            String errorReason,
                            String errorExtra,
                            String alertTitle,
                            String alertMessage
                    ) {

                        // On error or failure, the parked calls stay in the list for the next
                        // successful refresh, and returning false keeps the default alert.
                        if (weakClient.get() != null) {
                            weakClient.get().updatingToken = false;
                        }

                        return false;
                    }

                    @Override
                    public boolean onFailure() {

                        if (weakClient.get() != null) {
                            weakClient.get().updatingToken = false;
                        }

                        return false;
                    }
                },
                false,
                false
        );
    }


    /**
     * Reports the user as online, only when logged in and allInfoReady is true. The call is
     * silent: no HUD, and both error hooks return true.
     */
    public void onStartActivity() {

        if (loginKind == CMiscTypes.LoginKind.NONE_ || ! allInfoReady) {
            return;
        }

        XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
        xmlUserSetParam.isOnline = true;

        callAPI(
                "user/set",
                xmlUserSetParam,
                XmlUserSetOk.class,
                new CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {

                        Assert.assertNotNull(xmlApiOk);

                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk)xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            // The result is saved in one transaction, so partial writes roll back
                            // on failure.
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }

                    @Override
                    public boolean onApiError(
                            String errorReason,
                            String errorExtra,
                            String alertTitle,
                            String alertMessage
                    ) {

                        return true;
                    }

                    @Override
                    public boolean onFailure() {

                        return true;
                    }
                },
                false,
                false
        );
    }


    /**
     * Mirror of onStartActivity that reports the user as offline, with the same gating and the
     * same silent error handling.
     */
    public void onStopActivity() {

        if (loginKind == CMiscTypes.LoginKind.NONE_ || ! allInfoReady) {
            return;
        }

        XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
        xmlUserSetParam.isOnline = false;

        callAPI(
                "user/set",
                xmlUserSetParam,
                XmlUserSetOk.class,
                new CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {

                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk)xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }

                    @Override
                    public boolean onApiError(
                            String errorReason,
                            String errorExtra,
                            String alertTitle,
                            String alertMessage
                    ) {

                        return true;
                    }

                    @Override
                    public boolean onFailure() {
                        return true;
                    }
                },
                false,
                false
        );
    }


    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {

        // Broadcasts "didConnectGoogleApiClient" through the application context, since this
        // callback has no activity.
        Intent intent = new Intent("didConnectGoogleApiClient");
        LocalBroadcastManager
                .getInstance(CApp.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Suspension is ignored; isGoogleApiClientReady reports false until the client reconnects.
     */
    @Override
    public void onConnectionSuspended(int i) { }


    // GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Broadcasts "failedToConnectGoogleApiClient"; googleApiClient stays set but not
        // connected.
        Intent intent = new Intent("failedToConnectGoogleApiClient");
        LocalBroadcastManager
                .getInstance(CApp.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

}
