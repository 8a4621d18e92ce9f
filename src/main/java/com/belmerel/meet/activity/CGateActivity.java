/*
 * Signs the user in and preloads their data before opening CMainActivity. A saved automatic-login
 * preference resumes one provider on launch; otherwise a pager of Facebook, Google, Kakao and
 * Naver buttons starts a provider login. Every route ends in a "user/login" call, then an optional
 * region ping and media fetch, then "brief/get", which raises per-area refresh flags in the stored
 * DbSetting. Each follow-up fetch lowers its own flag and calls checkIfInfoReady, which moves on
 * once all four are down. The field loginKind steers every dispatch step, and any failure funnels
 * into loginFailed.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.activeandroid.ActiveAndroid;
import com.akexorcist.localizationactivity.LanguageSetting;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CPingMgr;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CLoginButton;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.service.CGcmListenerService;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.RateThisApp;
import com.belmerel.meet.xml.XmlBriefGetOk;
import com.belmerel.meet.xml.XmlBriefGetParam;
import com.belmerel.meet.xml.XmlListOption;
import com.belmerel.meet.xml.XmlMatchGetOk;
import com.belmerel.meet.xml.XmlMatchGetParam;
import com.belmerel.meet.xml.XmlMatchReqGetOk;
import com.belmerel.meet.xml.XmlMatchReqGetParam;
import com.belmerel.meet.xml.XmlMediaGetOk;
import com.belmerel.meet.xml.XmlMediaGetParam;
import com.belmerel.meet.xml.XmlQuizGetOk;
import com.belmerel.meet.xml.XmlQuizGetParam;
import com.belmerel.meet.xml.XmlUserGetOk;
import com.belmerel.meet.xml.XmlUserGetParam;
import com.belmerel.meet.xml.XmlUserLoginOk;
import com.belmerel.meet.xml.XmlUserLoginParam;
import com.belmerel.meet.xml.XmlUserLoginParamAndroid;
import com.belmerel.meet.xml.XmlUserLoginParamCoovilmeet;
import com.belmerel.meet.xml.XmlUserLoginParamFacebook;
import com.belmerel.meet.xml.XmlUserLoginParamGoogle;
import com.belmerel.meet.xml.XmlUserLoginParamKakao;
import com.belmerel.meet.xml.XmlUserLoginParamNaver;
import com.welvinor.doubleviewpager.HorizontalViewPager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.StoryProtocol;
import com.kakao.util.helper.TalkProtocol;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static junit.framework.Assert.assertNotNull;

/**
 * Callbacks throughout hold the activity only through a WeakReference and check get() for null
 * first. A finished activity therefore receives no login or network results, and a pending request
 * does not keep it alive.
 */
public class CGateActivity extends CBaseActivity {

    /**
     * Request code passed to the Play services error dialog. onActivityResult matches it to either
     * reconnect the Google API client or close the screen.
     */
    private static final int GOOGLE_PLAY_SERVICES_RESULT_REQUEST = 10;
    /**
     * Request code for the Google sign-in intent. onActivityResult reads a sign-in result only
     * when it sees this code and loginKind is 1.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST = 30;

    private VideoView video_videoview;
    private View videobgr_view;
    /**
     * Set only once the video has been prepared. onResume and onPause check it, so resume and
     * pause are never called before playback has started.
     */
    private boolean isVideoReady;
    private HorizontalViewPager login_viewpager;
    /**
     * Provider in use: 0 Facebook, 1 Google, 2 Kakao, 3 Naver, matching the kinds given to
     * CLoginButton.newLoginButton. The starting -1 matches none of these. openSsoSession,
     * didOpenSsoSession and onActivityResult then do nothing, and didLogin stores false for every
     * automatic-login preference.
     */
    private int loginKind = CMiscTypes.LoginKind.NONE_;
    /**
     * Receives Facebook login results. onActivityResult forwards results to it while loginKind is
     * 0.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Created in onCreate and added to the current Kakao session by openKakaoSession. It is
     * removed again when the session opens or fails, and in onDestroy, so repeated attempts do not
     * stack up copies.
     */
    private ISessionCallback kakaoSessionCallback;
    /**
     * Created in onCreate and handed to the Naver login activity. Its run(success) is the only
     * place Naver results come back, since onActivityResult has no branch for loginKind 3.
     */
    private OAuthLoginHandler naverLoginHandler;

    /**
     * Google ID token from the last successful interactive or silent sign-in. didOpenGoogleSession
     * sends it, and an empty value fails the login.
     */
    private String googleIdToken;

    /**
     * Gender answered in the dialog after the server replied "Gender Unknown"; it is sent with the
     * next provider login. It is cleared on success, on "No" or "Cancel", and when the user
     * switches provider.
     */
    private String manualGender;
    /**
     * Same lifecycle as manualGender, for the birth year. Null means the user has not been asked,
     * and the value is added to a request only when it is non-null.
     */
    private Integer manualBirthYear;

    /**
     * Both branches apply R.anim.nothing for enter and exit, so entering and leaving this screen
     * look the same. Being static, it lets other screens apply the transition to themselves.
     */
    public static void overridePendingTransition(Activity activity, boolean isEntering) {
        assertNotNull(activity);

        if (isEntering) {
            activity.overridePendingTransition(R.anim.nothing, R.anim.nothing);
        } else {
            activity.overridePendingTransition(R.anim.nothing, R.anim.nothing);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it also
     * shows the platform's error dialog, whose result returns to onActivityResult with
     * GOOGLE_PLAY_SERVICES_RESULT_REQUEST. Whenever this returns false, onCreate skips both
     * automatic login and the app update check.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        boolean googlePlayServicesAvailability;
        if (result == ConnectionResult.SUCCESS) {
            googlePlayServicesAvailability = true;
        } else if (apiAvailability.isUserResolvableError(result)) {
            Dialog dialog = apiAvailability.getErrorDialog(this, result, GOOGLE_PLAY_SERVICES_RESULT_REQUEST);
            dialog.show();

            googlePlayServicesAvailability = false;
        } else {
            googlePlayServicesAvailability = false;
        }

        return googlePlayServicesAvailability;
    }

    /**
     * Shown before a provider login until the "confirmedTerms" preference is set.
     * setNoHideOnClick(true) keeps the alert up after a tap, so the terms and privacy buttons can
     * open their pages and the user can come back to it. For the same reason, the agree button has
     * to dismiss the alert itself.
     */
    private void askConfirmTerms() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        CAlertView alertView = new CAlertView(this, R.drawable.meet_alert_agree,
                ContextCompat.getColor(this, R.color.global_tint_color), Color.WHITE);
        final WeakReference<CAlertView> weakAlertView = new WeakReference<CAlertView>(alertView);

        alertView.setShouldDismissOnTapOutside(true);
        alertView.setNoHideOnClick(true);
        alertView.setTitle(null, getString(R.string.confirm_terms_msg));

        alertView.addButton(getString(R.string.terms_of_use), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    // The page is requested with notitlebar and the device language code. For
                    // example, a Korean device asks for "info/terms/?notitlebar&lang_code=ko" on
                    // the server URL built by CUtil.
                    String url = CUtil.getServerUrl("info/terms/?notitlebar&lang_code=" + CUtil.getLanguageCodeSelectedByDevice(CGateActivity.this));
                    CUtil.showInternalWebBrowser(weakActivity.get(), R.string.terms_of_use, url, null);
                }
            }
        });

        alertView.addButton(getString(R.string.privacy_policy), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    String url = CUtil.getServerUrl("info/privacy/?notitlebar&lang_code=" + CUtil.getLanguageCodeSelectedByDevice(CGateActivity.this));
                    CUtil.showInternalWebBrowser(weakActivity.get(), R.string.privacy_policy, url, null);
                }
            }
        });

        alertView.addButton(getString(R.string.agree), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null && weakAlertView.get() != null) {
                    // The flag is stored before the session starts, so the login buttons skip this
                    // dialog on every later tap.
                    CPrefs.put("confirmedTerms", true);
                    weakAlertView.get().dismiss();
                    // Continues with whichever provider loginKind already holds; the tapped button
                    // set it before calling askConfirmTerms.
                    weakActivity.get().openSsoSession();
                }
            }
        });

        alertView.show();
    }

    /**
     * Called only from an onApiError handler, when the server reports "Gender Unknown" and
     * automatic login is off. Tapping outside is disabled, so the user must pick one of the two
     * values passed to didAnswerGender.
     */
    private void askGender() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        CAlertView alertView = new CAlertView(this, R.drawable.meet_alert_question,
                ContextCompat.getColor(this, R.color.global_tint_color), Color.WHITE);

        alertView.setShouldDismissOnTapOutside(false);
        alertView.setTitle(null, getString(R.string.select_gender));

        alertView.addButton(getString(R.string.male), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    weakActivity.get().didAnswerGender("Male");
                }
            }
        });

        alertView.addButton(getString(R.string.female), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    weakActivity.get().didAnswerGender("Female");
                }
            }
        });

        alertView.show();
    }

    /**
     * Stores the answer before asking for confirmation, so "Yes" can resend the login with it
     * through didOpenSsoSession. "No" does not return to the gender choice; it clears both manual
     * answers and the client tokens.
     */
    private void didAnswerGender(String gender) {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        manualGender = gender;

        // The string "Male" selects the male confirmation text. Any other value, which in practice
        // is "Female", selects the female text.
        String subTitle = getString(gender.equals("Male") ? R.string.confirm_male : R.string.confirm_female);

        CAlertView alertView = new CAlertView(this, R.drawable.meet_alert_question,
                ContextCompat.getColor(this, R.color.global_tint_color), Color.WHITE);

        alertView.setShouldDismissOnTapOutside(false);
        alertView.setTitle(null, subTitle);

        alertView.addButton(getString(R.string.yes), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    weakActivity.get().didOpenSsoSession();
                }
            }
        });

        alertView.addButton(getString(R.string.no), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null) {
                    weakActivity.get().manualGender = null;
                    weakActivity.get().manualBirthYear = null;
                    CClient.getInstance().clearAllTokens();
                }
            }
        });

        alertView.show();
    }

    /**
     * Asked when the server reports "Birth Year Unknown", and the field takes at most four
     * characters. Done validates the input and, on success, dismisses the dialog and resends the
     * login. Cancel clears both manual answers and the client tokens.
     */
    private void askBirthYear() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        CAlertView alertView = new CAlertView(this, R.drawable.meet_alert_question,
                ContextCompat.getColor(this, R.color.global_tint_color), Color.WHITE);
        final WeakReference<CAlertView> weakAlertView = new WeakReference<CAlertView>(alertView);

        alertView.setShouldDismissOnTapOutside(false);
        alertView.setNoHideOnClick(true);
        alertView.setTitle(null, getString(R.string.input_birthyear));

        EditText editText = alertView.getEditText();
        editText.setVisibility(View.VISIBLE);
        // Number input with the decimal flag, plus a key listener that allows digits and a decimal
        // point but no sign. The regex below still rejects anything other than digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)});

        alertView.addButton(getString(R.string.done), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null && weakAlertView.get() != null) {
                    EditText editText = weakAlertView.get().getEditText();
                    String readText = editText.getText().toString().trim();

                    // An empty or blank field is ignored: no toast appears and the dialog stays
                    // open.
                    if (!CUtil.isEmptyString(readText)) {
                        String regexStr = "^[0-9]*$";

                        // The key listener permits '.', so input such as "19.9" reaches this check
                        // and is rejected with the invalid-year toast.
                        if (!readText.matches(regexStr)) {
                            CUtil.showToast(weakActivity.get(), R.string.login_error_birth_year_invalid, Toast.LENGTH_SHORT);
                        } else {
                            // Stays 0 if parsing fails. A typed "0" or "0000" also parses to 0,
                            // and all of these cases get the invalid-year toast.
                            int birthYear = 0;
                            try {
                                birthYear = Integer.parseInt(readText);
                            } catch (NumberFormatException e) {
                                // Ignore
                            }

                            if (birthYear == 0) {
                                CUtil.showToast(weakActivity.get(), R.string.login_error_birth_year_invalid, Toast.LENGTH_SHORT);
                            } else {
                                // The age from CUtil must lie between CConfig.MIN_ADULT_AGE and
                                // MAX_ADULT_AGE inclusive. Below the range shows the too-young
                                // message and above it the invalid-year message; only an in-range
                                // value closes the dialog.
                                int age = CUtil.getAgeWithBirthYear(birthYear);
                                if (age < CConfig.MIN_ADULT_AGE) {
                                    CUtil.showToast(weakActivity.get(), R.string.login_error_too_young, Toast.LENGTH_SHORT);
                                } else if (age > CConfig.MAX_ADULT_AGE) {
                                    CUtil.showToast(weakActivity.get(), R.string.login_error_birth_year_invalid, Toast.LENGTH_SHORT);
                                } else {
                                    weakAlertView.get().dismiss();
                                    weakActivity.get().didAnswerBirthYear(birthYear);
                                }
                            }
                        }
                    }
                }
            }
        });

        alertView.addButton(getString(R.string.cancel), new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakActivity.get() != null && weakAlertView.get() != null) {
                    weakActivity.get().manualGender = null;
                    weakActivity.get().manualBirthYear = null;
                    CClient.getInstance().clearAllTokens();
                    weakAlertView.get().dismiss();
                }
            }
        });

        alertView.show();
    }

    /**
     * Stores the answer and resends the login for the current provider. A manualGender confirmed
     * earlier is kept and goes in the same request.
     */
    private void didAnswerBirthYear(Integer birthYear) {
        manualBirthYear = birthYear;

        didOpenSsoSession();
    }

    /**
     * Starts the chosen provider's login UI with a sign-out or close first, so the user picks an
     * account again after accepting the terms.
     */
    private void openSsoSession() {
        if (loginKind == CMiscTypes.LoginKind.FACEBOOK) {
            openFbSession(true);
        } else if (loginKind == CMiscTypes.LoginKind.GOOGLE) {
            openGoogleSession(true);
        } else if (loginKind == CMiscTypes.LoginKind.KAKAO) {
            openKakaoSession(true);
        } else if (loginKind == CMiscTypes.LoginKind.NAVER) {
            openNaverSession(true);
        }
    }

    /**
     * Requests email, profile, birthday and likes read permissions, and NATIVE_WITH_FALLBACK lets
     * the SDK choose its login UI. The result arrives through fbCallbackManager, which
     * onActivityResult feeds, and reaches the callback registered in onCreate.
     */
    private void openFbSession(boolean logoutFirst) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // Hides any progress HUD left from an earlier attempt, since control now passes to the
        // provider's own UI.
        CUtil.hideHUD();

        LoginManager loginManager = LoginManager.getInstance();
        if (logoutFirst) {
            loginManager.logOut();
        }

        String[] permissions = new String[] {"email", "public_profile", "user_birthday", "user_likes"};
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    /**
     * Does nothing when the shared Google API client is not ready. Otherwise the sign-in intent is
     * started with GOOGLE_SIGN_IN_REQUEST. onActivityResult then stores googleIdToken and calls
     * didOpenGoogleSession.
     */
    private void openGoogleSession(boolean logoutFirst) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        CUtil.hideHUD();

        if (CClient.getInstance().isGoogleApiClientReady()) {
            if (logoutFirst) {
                Auth.GoogleSignInApi.signOut(CClient.getInstance().getGoogleApiClient());
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(CClient.getInstance().getGoogleApiClient());
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
        }
    }

    /**
     * With closeFirst, the current session is closed first. The current session is then fetched
     * again, given kakaoSessionCallback, and opened implicitly if possible; when that fails, the
     * user picks an account type from showKakaoLoginDialog. All results reach
     * kakaoSessionCallback.
     */
    private void openKakaoSession(boolean closeFirst) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        CUtil.hideHUD();

        Session session;

        if (closeFirst) {
            session = Session.getCurrentSession();
            if (session != null) {
                session.close();
            }
        }

        session = Session.getCurrentSession();
        if (session != null) {
            session.addCallback(kakaoSessionCallback);
            if (!session.checkAndImplicitOpen()) {
                showKakaoLoginDialog();
            }
        }
    }

    /**
     * Builds one row per Kakao login option from getKakaoAuthTypes. If neither KakaoTalk nor
     * KakaoStory is available, no dialog appears and an account login starts at once. Otherwise
     * the account option, when available, and a cancel row are appended. Example: [KAKAO_TALK,
     * KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, KAKAO_ACCOUNT] gives the rows Talk, account and cancel.
     */
    private void showKakaoLoginDialog() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        List<AuthType> availableAuthTypes = getKakaoAuthTypes();

        // Each row maps "titleResId", "iconResId" and "authTypeNumber" to resource ids or a type
        // number. The cancel row has only a title, and its missing auth type number is what marks
        // it as cancel in both getView and the click handler.
        final List<Map<String, Integer>> items = new ArrayList<Map<String, Integer>>();

        if (availableAuthTypes.contains(AuthType.KAKAO_TALK)) {
            Map<String, Integer> item = new HashMap<String, Integer>();
            item.put("titleResId", R.string.com_kakao_kakaotalk_account);
            item.put("iconResId", R.drawable.kakaotalk_icon);
            item.put("authTypeNumber", AuthType.KAKAO_TALK.getNumber());
            items.add(item);
        }

        if (availableAuthTypes.contains(AuthType.KAKAO_STORY)) {
            Map<String, Integer> item = new HashMap<String, Integer>();
            item.put("titleResId", R.string.com_kakao_kakaostory_account);
            item.put("iconResId", R.drawable.kakaostory_icon);
            item.put("authTypeNumber", AuthType.KAKAO_STORY.getNumber());
            items.add(item);
        }

        // This is the exceptional case.
        if (items.size() == 0) {
            Session session = Session.getCurrentSession();
            session.open(AuthType.KAKAO_ACCOUNT, this);
        } else {
            if (availableAuthTypes.contains(AuthType.KAKAO_ACCOUNT)) {
                Map<String, Integer> item = new HashMap<String, Integer>();
                item.put("titleResId", R.string.com_kakao_other_kakaoaccount);
                item.put("iconResId", R.drawable.kakaoaccount_icon);
                item.put("authTypeNumber", AuthType.KAKAO_ACCOUNT.getNumber());
                items.add(item);
            }

            // The cancel row is always added last, so it sits below every login choice.
            Map<String, Integer> item = new HashMap<String, Integer>();
            item.put("titleResId", R.string.com_kakao_account_cancel);
            items.add(item);

            ArrayAdapter<Map<String, Integer>> adapter = new ArrayAdapter<Map<String, Integer>>(this,
                    android.R.layout.select_dialog_item, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Map<String, Integer> item = getItem(position);
                    Integer titleResId = item.get("titleResId");
                    Integer iconResId = item.get("iconResId");
                    Integer authTypeNumber = item.get("authTypeNumber");

                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    textView.setText(titleResId);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(15);
                    textView.setGravity(Gravity.CENTER);
                    // Rows without an auth type number, which means the cancel row, get the cancel
                    // background; all other rows get the account button background.
                    textView.setBackgroundResource(authTypeNumber == null ?
                            R.drawable.kakao_cancel_button_background : R.drawable.kakao_account_button_background);

                    if (iconResId != null) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

                        // Converts 5dp to pixels, rounded to the nearest pixel. Density 2.0 gives
                        // (int)(10 + 0.5) = 10, and density 1.5 gives (int)(7.5 + 0.5) = 8.
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        textView.setCompoundDrawablePadding(dp5);
                    }

                    return textView;
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Looks up the tapped row by position. The cancel row has no auth type
                            // number, so tapping it only dismisses the dialog.
                            Integer authTypeNumber = items.get(which).get("authTypeNumber");

                            if (authTypeNumber != null) {
                                if (weakActivity.get() != null) {
                                    AuthType authType = AuthType.valueOf(authTypeNumber);
                                    Session session = Session.getCurrentSession();
                                    session.open(authType, weakActivity.get());
                                }
                            }

                            dialog.dismiss();
                        }
                    }).create();

            // A transparent window background leaves only the styled rows visible. The 20dp side
            // padding on the list insets them from the screen edges.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            int padding = CUtil.pxFromDp(this, 20);
            dialog.getListView().setPadding(padding, 0, padding, 0);
            dialog.show();
        }
    }

    /**
     * Collects the types whose apps are installed, adds the plain account type, then keeps only
     * the types the session defines. Example: Talk installed, Story not, and a session defining
     * only KAKAO_ACCOUNT gives [KAKAO_ACCOUNT]. If the intersection is empty, KAKAO_ACCOUNT is
     * added back, so the list is never empty.
     */
    private List<AuthType> getKakaoAuthTypes() {
        List<AuthType> availableAuthTypes = new ArrayList<AuthType>();
        Session session = Session.getCurrentSession();

        if (TalkProtocol.existCapriLoginActivityInTalk(this, session.isProjectLogin())) {
            availableAuthTypes.add(AuthType.KAKAO_TALK);
            availableAuthTypes.add(AuthType.KAKAO_TALK_EXCLUDE_NATIVE_LOGIN);
        }

        if (StoryProtocol.existCapriLoginActivityInStory(this, session.isProjectLogin())) {
            availableAuthTypes.add(AuthType.KAKAO_STORY);
        }

        availableAuthTypes.add(AuthType.KAKAO_ACCOUNT);

        AuthType[] definedAuthTypes = session.getAuthTypes();
        availableAuthTypes.retainAll(Arrays.asList(definedAuthTypes));

        if (availableAuthTypes.size() == 0) {
            availableAuthTypes.add(AuthType.KAKAO_ACCOUNT);
        }

        return availableAuthTypes;
    }

    /**
     * Optionally logs out of Naver first, then starts the Naver login activity. The result comes
     * back only through naverLoginHandler.run.
     */
    private void openNaverSession(boolean logoutFirst) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        CUtil.hideHUD();

        OAuthLogin oAuthLogin = OAuthLogin.getInstance();

        if (logoutFirst) {
            oAuthLogin.logout(this);
        }

        oAuthLogin.startOauthLoginActivity(this, naverLoginHandler);
    }

    /**
     * Used during automatic login when CData reports that the stored app token needs no update. It
     * sends the saved "token" together with the language, client version and any saved device ID.
     * Success records the login under the current loginKind and continues in didLogin; any error
     * or failure goes to loginFailed. With no saved token, no request is made.
     */
    private void loginWithBelmerelMeetToken() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        String savedToken = CPrefs.get("token", (String) null);

        if (!CUtil.isEmptyString(savedToken)) {
            XmlUserLoginParam xmlUserLoginParam = new XmlUserLoginParam();

            xmlUserLoginParam.langCode = CUtil.getLanguageCodeSelectedByDevice(this);
            xmlUserLoginParam.localizedLang = CUtil.getLocalizedLanguageSelectedByDevice(this);

            XmlUserLoginParamCoovilmeet xmlBelmerelMeet = new XmlUserLoginParamCoovilmeet();
            xmlBelmerelMeet.token = savedToken;
            xmlUserLoginParam.coovilmeet = xmlBelmerelMeet;

            XmlUserLoginParamAndroid xmlAndroid = new XmlUserLoginParamAndroid();
            xmlAndroid.clientVersion = CUtil.getAppVersion();

            // The device ID is included only when one was saved earlier; otherwise the field stays
            // unset.
            String deviceId = CPrefs.get("deviceId", (String) null);
            if (!CUtil.isEmptyString(deviceId)) {
                xmlAndroid.androidDeviceId = deviceId;
            }

            xmlUserLoginParam.android = xmlAndroid;

            CClient.getInstance().callAPI("user/login", xmlUserLoginParam, XmlUserLoginOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserLoginOk xmlUserLoginOk = (XmlUserLoginOk) xmlApiOk;
                        // CClient.didLogin runs before this activity's didLogin, whose later
                        // fetches read the user ID from CClient.getInstance().getMyUserId().
                        CClient.getInstance().didLogin(xmlUserLoginOk, weakActivity.get().loginKind);
                        weakActivity.get().didLogin();
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                    if (weakActivity.get() != null) {
                        weakActivity.get().loginFailed();
                    }

                    return true;
                }

                @Override
                public boolean onFailure() {
                    if (weakActivity.get() != null) {
                        weakActivity.get().loginFailed();
                    }

                    return true;
                }
            }, true, true);
        }
    }

    /**
     * Shows CUtil's alert for a Facebook error and, if an alert was produced, logs out of
     * Facebook; it returns true only in that case. A null error shows nothing and returns false.
     */
    private boolean checkToOpenFbSession(FacebookException error) {
        boolean ret = false;

        if (error != null) {
            CAlertView alertView = CUtil.showAlertViewWithFacebookError(this, error);

            if (alertView != null) {
                LoginManager.getInstance().logOut();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Same pattern for a Google connection result, but only when the Google API client is ready.
     * When an alert is shown, the Google account is signed out.
     */
    private boolean checkToOpenGoogleSession(ConnectionResult result) {
        boolean ret = false;

        if (result != null && CClient.getInstance().isGoogleApiClientReady()) {
            CAlertView alertView = CUtil.showAlertViewWithGoogleError(this, result);

            if (alertView != null) {
                Auth.GoogleSignInApi.signOut(CClient.getInstance().getGoogleApiClient());
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Same pattern for Kakao. The logout request is asynchronous, and its completion is only
     * logged.
     */
    private boolean checkToOpenKakaoSession(KakaoException error) {
        boolean ret = false;

        if (error != null) {
            CAlertView alertView = CUtil.showAlertViewWithKakaoError(this, error);

            if (alertView != null) {
                UserManagement.requestLogout(new LogoutResponseCallback() {
                    @Override
                    public void onCompleteLogout() {
                        CUtil.logDebug("CGateActivity Kakao onCompleteLogout");
                    }
                });

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Takes no error argument: CUtil builds the Naver alert itself. Naver is logged out only when
     * an alert is shown.
     */
    private boolean checkToOpenNaverSession() {
        boolean ret = false;

        CAlertView alertView = CUtil.showAlertViewWithNaverError(this);

        if (alertView != null) {
            OAuthLogin oAuthLogin = OAuthLogin.getInstance();
            oAuthLogin.logout(this);
            ret = true;
        }

        return ret;
    }

    /**
     * Resends the server login for the current provider using its already-open session. It is used
     * after the gender and birth year dialogs, so the manual answers are sent along.
     */
    private void didOpenSsoSession() {
        if (loginKind == CMiscTypes.LoginKind.FACEBOOK) {
            didOpenFbSession();
        } else if (loginKind == CMiscTypes.LoginKind.GOOGLE) {
            didOpenGoogleSession();
        } else if (loginKind == CMiscTypes.LoginKind.KAKAO) {
            didOpenKakaoSession();
        } else if (loginKind == CMiscTypes.LoginKind.NAVER) {
            didOpenNaverSession();
        }
    }

    /**
     * Sends the current Facebook access token, with any manual gender and birth year, to
     * "user/login". A missing or empty token fails at once without a request. Every failure path
     * goes through loginFailed, which hides the HUD shown here.
     */
    private void didOpenFbSession() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        CUtil.showHUD(this);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !CUtil.isEmptyString(accessToken.getToken())) {
            XmlUserLoginParam xmlUserLoginParam = new XmlUserLoginParam();

            xmlUserLoginParam.langCode = CUtil.getLanguageCodeSelectedByDevice(this);
            xmlUserLoginParam.localizedLang = CUtil.getLocalizedLanguageSelectedByDevice(this);

            XmlUserLoginParamFacebook xmlFacebook = new XmlUserLoginParamFacebook();
            xmlFacebook.fbAccessToken = accessToken.getToken();

            if (!CUtil.isEmptyString(manualGender)) {
                xmlFacebook.gender = manualGender;
            }

            if (manualBirthYear != null) {
                xmlFacebook.birthYear = manualBirthYear;
            }

            xmlUserLoginParam.facebook = xmlFacebook;

            XmlUserLoginParamAndroid xmlAndroid = new XmlUserLoginParamAndroid();
            xmlAndroid.clientVersion = CUtil.getAppVersion();

            String deviceId = CPrefs.get("deviceId", (String) null);
            if (!CUtil.isEmptyString(deviceId)) {
                xmlAndroid.androidDeviceId = deviceId;
            }

            xmlUserLoginParam.android = xmlAndroid;

            CClient.getInstance().callAPI("user/login", xmlUserLoginParam, XmlUserLoginOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserLoginOk xmlUserLoginOk = (XmlUserLoginOk) xmlApiOk;
                        CClient.getInstance().didLogin(xmlUserLoginOk, weakActivity.get().loginKind);
                        weakActivity.get().didLogin();

                        // Runs only for accounts the server reports as new. Two first-time events
                        // go to ADBrix: a generic one and one naming the provider.
                        if (CClient.getInstance().getIsNewUser()) {
                            // ADBrix
                            IgawAdbrix.firstTimeExperience("android");

                            // ADBrix
                            IgawAdbrix.firstTimeExperience("signed_up_with_facebook");
                        }

                        AccessToken accessToken = AccessToken.getCurrentAccessToken();

                        if (accessToken != null) {
                            Date expirationDate = accessToken.getExpires();
                            if (expirationDate != null) {
                                Date now = new Date();
                                // When the Facebook token expires on the current day, as judged by
                                // CUtil.isSameDay, a background refresh starts. Both outcomes are
                                // only logged and do not affect the login that has already
                                // completed.
                                if (CUtil.isSameDay(now, expirationDate)) {
                                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                                        @Override
                                        public void OnTokenRefreshed(AccessToken accessToken) {
                                            CUtil.logDebug("CGateActivity Facebook OnTokenRefreshed");
                                        }

                                        @Override
                                        public void OnTokenRefreshFailed(FacebookException exception) {
                                            if (!CUtil.isEmptyString(exception.getLocalizedMessage())) {
                                                CUtil.logDebug("CGateActivity Facebook OnTokenRefreshFailed: " + exception.getLocalizedMessage());
                                            } else {
                                                CUtil.logDebug("CGateActivity Facebook OnTokenRefreshFailed");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                    boolean ret;

                    if (weakActivity.get() == null) {
                        ret = false;
                    } else if (errorExtra != null && errorExtra.equals("fbAccessToken")) {
                        weakActivity.get().openFbSession(true);
                        ret = true;
                    } else {
                        // Read before loginFailed, which resets every automatic-login preference
                        // to false; reading it afterwards would always give false.
                        boolean autoLogin = CPrefs.get("autoLoginWithFacebook", false);

                        weakActivity.get().loginFailed();

                        String errorTitle = null;
                        String errorMessage = null;

                        if (errorExtra != null) {
                            if (errorExtra.equals("Blocked User")) {
                                errorTitle = weakActivity.get().getString(R.string.login_failed);
                                errorMessage = weakActivity.get().getString(R.string.login_error_not_active_user);
                            } else if (errorExtra.equals("Too Young")) {
                                errorTitle = weakActivity.get().getString(R.string.login_failed);
                                errorMessage = weakActivity.get().getString(R.string.login_error_too_young);
                            } else if (errorExtra.equals("Birth Year Unknown")) {
                                // During automatic login the question is not asked, and the screen
                                // is left showing the login buttons. Otherwise the dialog collects
                                // the year and resends the login through didAnswerBirthYear.
                                if (!autoLogin) {
                                    weakActivity.get().askBirthYear();
                                }
                                return true;
                            } else if (errorExtra.equals("Gender Unknown")) {
                                if (!autoLogin) {
                                    weakActivity.get().askGender();
                                }
                                return true;
                            }

                            // Only "Blocked User" and "Too Young" set both strings, so only they
                            // get an alert here. Any other extra falls through to return false.
                            if (errorTitle != null && errorMessage != null) {
                                CAlertView alertView = new CAlertView(weakActivity.get(), CAlertView.STYLE_ERROR);
                                alertView.setShouldDismissOnTapOutside(true);
                                alertView.setTitle(errorTitle, errorMessage);
                                alertView.addCloseButton(weakActivity.get().getString(R.string.dismiss));
                                alertView.show();

                                return true;
                            }
                        }

                        ret = false;
                    }

                    return ret;
                }

                @Override
                public boolean onFailure() {
                    if (weakActivity.get() != null) {
                        weakActivity.get().loginFailed();
                    }

                    return false;
                }
            }, false, false);
        } else {
            loginFailed();
        }
    }

    /**
     * Same flow as didOpenFbSession, using googleIdToken from the sign-in result. An empty token
     * fails the login without a request.
     */
    private void didOpenGoogleSession() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        CUtil.showHUD(this);

        if (CUtil.isEmptyString(googleIdToken)) {
            loginFailed();
        } else {
            XmlUserLoginParam xmlUserLoginParam = new XmlUserLoginParam();

            xmlUserLoginParam.langCode = CUtil.getLanguageCodeSelectedByDevice(this);
            xmlUserLoginParam.localizedLang = CUtil.getLocalizedLanguageSelectedByDevice(this);

            XmlUserLoginParamGoogle xmlGoogle = new XmlUserLoginParamGoogle();
            xmlGoogle.googleIdToken = googleIdToken;

            if (!CUtil.isEmptyString(manualGender)) {
                xmlGoogle.gender = manualGender;
            }

            if (manualBirthYear != null) {
                xmlGoogle.birthYear = manualBirthYear;
            }

            xmlUserLoginParam.google = xmlGoogle;

            XmlUserLoginParamAndroid xmlAndroid = new XmlUserLoginParamAndroid();
            xmlAndroid.clientVersion = CUtil.getAppVersion();

            String deviceId = CPrefs.get("deviceId", (String) null);
            if (!CUtil.isEmptyString(deviceId)) {
                xmlAndroid.androidDeviceId = deviceId;
            }

            xmlUserLoginParam.android = xmlAndroid;

            CClient.getInstance().callAPI("user/login", xmlUserLoginParam, XmlUserLoginOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserLoginOk xmlUserLoginOk = (XmlUserLoginOk) xmlApiOk;
                        CClient.getInstance().didLogin(xmlUserLoginOk, weakActivity.get().loginKind);
                        weakActivity.get().didLogin();

                        if (CClient.getInstance().getIsNewUser()) {
                            // ADBrix
                            IgawAdbrix.firstTimeExperience("android");

                            // ADBrix
                            IgawAdbrix.firstTimeExperience("signed_up_with_google");
                        }
                    }
                }

                @Override
                public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                    boolean ret;

                    if (weakActivity.get() == null) {
                        ret = false;
                    } else if (errorExtra != null && errorExtra.equals("googleIdToken")) {
                        weakActivity.get().openGoogleSession(true);
                        ret = true;
                    } else {
                        // Must be read before loginFailed, which sets all four automatic-login
                        // preferences to false.
                        boolean autoLogin = CPrefs.get("autoLoginWithGoogle", false);

                        weakActivity.get().loginFailed();

                        String errorTitle = null;
                        String errorMessage = null;

                        if (errorExtra != null) {
                            if (errorExtra.equals("Blocked User")) {
                                errorTitle = weakActivity.get().getString(R.string.login_failed);
                                errorMessage = weakActivity.get().getString(R.string.login_error_not_active_user);
                            } else if (errorExtra.equals("Too Young")) {
                                errorTitle = weakActivity.get().getString(R.string.login_failed);
                                errorMessage = weakActivity.get().getString(R.string.login_error_too_young);
                            } else if (errorExtra.equals("Birth Year Unknown")) {
                                if (!autoLogin) {
                                    weakActivity.get().askBirthYear();
                                }
                                return true;
                            } else if (errorExtra.equals("Gender Unknown")) {
                                if (!autoLogin) {
                                    weakActivity.get().askGender();
                                }
                                return true;
                            }

                            if (errorTitle != null && errorMessage != null) {
                                CAlertView alertView = new CAlertView(weakActivity.get(), CAlertView.STYLE_ERROR);
                                alertView.setShouldDismissOnTapOutside(true);
                                alertView.setTitle(errorTitle, errorMessage);
                                alertView.addCloseButton(weakActivity.get().getString(R.string.dismiss));
                                alertView.show();

                                return true;
                            }
                        }

                        ret = false;
                    }

                    return ret;
                }

                @Override
                public boolean onFailure() {
                    if (weakActivity.get() != null) {
                        weakActivity.get().loginFailed();
                    }

                    return false;
                }
            }, false, false);
        }
    }

    /**
     * Same flow for Kakao, taking the access token from the current session. With no current
     * session, nothing happens, not even the HUD.
     */
    private void didOpenKakaoSession() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        Session session = Session.getCurrentSession();

        if (session != null) {
            CUtil.showHUD(this);

            final String accessToken = session.getAccessToken();

            if (CUtil.isEmptyString(accessToken)) {
                loginFailed();
            } else {
                XmlUserLoginParam xmlUserLoginParam = new XmlUserLoginParam();

                xmlUserLoginParam.langCode = CUtil.getLanguageCodeSelectedByDevice(this);
                xmlUserLoginParam.localizedLang = CUtil.getLocalizedLanguageSelectedByDevice(this);

                XmlUserLoginParamKakao xmlKakao = new XmlUserLoginParamKakao();
                xmlKakao.kakaoAccessToken = accessToken;

                if (!CUtil.isEmptyString(manualGender)) {
                    xmlKakao.gender = manualGender;
                }

                if (manualBirthYear != null) {
                    xmlKakao.birthYear = manualBirthYear;
                }

                xmlUserLoginParam.kakao = xmlKakao;

                XmlUserLoginParamAndroid xmlAndroid = new XmlUserLoginParamAndroid();
                xmlAndroid.clientVersion = CUtil.getAppVersion();

                String deviceId = CPrefs.get("deviceId", (String) null);
                if (!CUtil.isEmptyString(deviceId)) {
                    xmlAndroid.androidDeviceId = deviceId;
                }

                xmlUserLoginParam.android = xmlAndroid;

                CClient.getInstance().callAPI("user/login", xmlUserLoginParam, XmlUserLoginOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        assertNotNull(xmlApiOk);

                        if (weakActivity.get() != null) {
                            XmlUserLoginOk xmlUserLoginOk = (XmlUserLoginOk) xmlApiOk;
                            CClient.getInstance().didLogin(xmlUserLoginOk, weakActivity.get().loginKind);
                            weakActivity.get().didLogin();

                            if (CClient.getInstance().getIsNewUser()) {
                                // ADBrix
                                IgawAdbrix.firstTimeExperience("android");

                                // ADBrix
                                IgawAdbrix.firstTimeExperience("signed_up_with_kakao");
                            }
                        }
                    }

                    @Override
                    public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                        boolean ret;

                        if (weakActivity.get() == null) {
                            ret = false;
                        } else if (errorExtra != null && errorExtra.equals("kakaoAccessToken")) {
                            weakActivity.get().openKakaoSession(true);
                            ret = true;
                        } else {
                            // Read before loginFailed clears it, for the same reason as in the
                            // Facebook handler.
                            boolean autoLogin = CPrefs.get("autoLoginWithKakao", false);

                            weakActivity.get().loginFailed();

                            String errorTitle = null;
                            String errorMessage = null;

                            if (errorExtra != null) {
                                if (errorExtra.equals("Blocked User")) {
                                    errorTitle = weakActivity.get().getString(R.string.login_failed);
                                    errorMessage = weakActivity.get().getString(R.string.login_error_not_active_user);
                                } else if (errorExtra.equals("Too Young")) {
                                    errorTitle = weakActivity.get().getString(R.string.login_failed);
                                    errorMessage = weakActivity.get().getString(R.string.login_error_too_young);
                                } else if (errorExtra.equals("Birth Year Unknown")) {
                                    if (!autoLogin) {
                                        weakActivity.get().askBirthYear();
                                    }
                                    return true;
                                } else if (errorExtra.equals("Gender Unknown")) {
                                    if (!autoLogin) {
                                        weakActivity.get().askGender();
                                    }
                                    return true;
                                }

                                if (errorTitle != null && errorMessage != null) {
                                    CAlertView alertView = new CAlertView(weakActivity.get(), CAlertView.STYLE_ERROR);
                                    alertView.setShouldDismissOnTapOutside(true);
                                    alertView.setTitle(errorTitle, errorMessage);
                                    alertView.addCloseButton(weakActivity.get().getString(R.string.dismiss));
                                    alertView.show();

                                    return true;
                                }
                            }

                            ret = false;
                        }

                        return ret;
                    }

                    @Override
                    public boolean onFailure() {
                        if (weakActivity.get() != null) {
                            weakActivity.get().loginFailed();
                        }

                        return false;
                    }
                }, false, false);
            }
        }
    }

    /**
     * Same flow for Naver; it runs only when the Naver login state is OK, and reads the token from
     * the Naver library for this context.
     */
    private void didOpenNaverSession() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        OAuthLogin oAuthLogin = OAuthLogin.getInstance();

        if (oAuthLogin.getState(this) == OAuthLoginState.OK) {
            CUtil.showHUD(this);

            final String accessToken = oAuthLogin.getAccessToken(this);

            if (CUtil.isEmptyString(accessToken)) {
                loginFailed();
            } else {
                XmlUserLoginParam xmlUserLoginParam = new XmlUserLoginParam();

                xmlUserLoginParam.langCode = CUtil.getLanguageCodeSelectedByDevice(this);
                xmlUserLoginParam.localizedLang = CUtil.getLocalizedLanguageSelectedByDevice(this);

                XmlUserLoginParamNaver xmlNaver = new XmlUserLoginParamNaver();
                xmlNaver.naverAccessToken = accessToken;

                if (!CUtil.isEmptyString(manualGender)) {
                    xmlNaver.gender = manualGender;
                }

                if (manualBirthYear != null) {
                    xmlNaver.birthYear = manualBirthYear;
                }

                xmlUserLoginParam.naver = xmlNaver;

                XmlUserLoginParamAndroid xmlAndroid = new XmlUserLoginParamAndroid();
                xmlAndroid.clientVersion = CUtil.getAppVersion();

                String deviceId = CPrefs.get("deviceId", (String) null);
                if (!CUtil.isEmptyString(deviceId)) {
                    xmlAndroid.androidDeviceId = deviceId;
                }

                xmlUserLoginParam.android = xmlAndroid;

                CClient.getInstance().callAPI("user/login", xmlUserLoginParam, XmlUserLoginOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        assertNotNull(xmlApiOk);

                        if (weakActivity.get() != null) {
                            XmlUserLoginOk xmlUserLoginOk = (XmlUserLoginOk) xmlApiOk;
                            CClient.getInstance().didLogin(xmlUserLoginOk, weakActivity.get().loginKind);
                            weakActivity.get().didLogin();

                            if (CClient.getInstance().getIsNewUser()) {
                                // ADBrix
                                IgawAdbrix.firstTimeExperience("android");

                                // ADBrix
                                IgawAdbrix.firstTimeExperience("signed_up_with_naver");
                            }
                        }
                    }

                    @Override
                    public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                        boolean ret;

                        if (weakActivity.get() == null) {
                            ret = false;
                        } else if (errorExtra != null && errorExtra.equals("naverAccessToken")) {
                            weakActivity.get().openNaverSession(true);
                            ret = true;
                        } else {
                            boolean autoLogin = CPrefs.get("autoLoginWithNaver", false);

                            weakActivity.get().loginFailed();

                            String errorTitle = null;
                            String errorMessage = null;

                            if (errorExtra != null) {
                                if (errorExtra.equals("Blocked User")) {
                                    errorTitle = weakActivity.get().getString(R.string.login_failed);
                                    errorMessage = weakActivity.get().getString(R.string.login_error_not_active_user);
                                } else if (errorExtra.equals("Too Young")) {
                                    errorTitle = weakActivity.get().getString(R.string.login_failed);
                                    errorMessage = weakActivity.get().getString(R.string.login_error_too_young);
                                } else if (errorExtra.equals("Birth Year Unknown")) {
                                    if (!autoLogin) {
                                        weakActivity.get().askBirthYear();
                                    }
                                    return true;
                                } else if (errorExtra.equals("Gender Unknown")) {
                                    if (!autoLogin) {
                                        weakActivity.get().askGender();
                                    }
                                    return true;
                                }

                                if (errorTitle != null && errorMessage != null) {
                                    CAlertView alertView = new CAlertView(weakActivity.get(), CAlertView.STYLE_ERROR);
                                    alertView.setShouldDismissOnTapOutside(true);
                                    alertView.setTitle(errorTitle, errorMessage);
                                    alertView.addCloseButton(weakActivity.get().getString(R.string.dismiss));
                                    alertView.show();

                                    return true;
                                }
                            }

                            ret = false;
                        }

                        return ret;
                    }

                    @Override
                    public boolean onFailure() {
                        if (weakActivity.get() != null) {
                            weakActivity.get().loginFailed();
                        }

                        return false;
                    }
                }, false, false);
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity, and its click handlers reach the
     * activity through a weak reference. It builds all four provider buttons once and lists a
     * subset by device language. "ko" gives Facebook, Kakao, Naver, then Google; any other
     * language gives Facebook, Google and Kakao, without Naver. Google appears only when Play
     * services report SUCCESS.
     */
    private static class LoginButtonAdapter extends PagerAdapter {

        private List<CLoginButton> loginButtons = new ArrayList<>();

        public LoginButtonAdapter(CGateActivity activity) {
            assertNotNull(activity);

            final WeakReference<CGateActivity> weakActivity = new WeakReference<>(activity);

            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int result = apiAvailability.isGooglePlayServicesAvailable(activity);
            boolean isGoogleApiAvailability = (result == ConnectionResult.SUCCESS);

            CUtil.logDebug("CGateActivity LoginButtonAdapter isGoogleApiAvailability:" + isGoogleApiAvailability);

            CLoginButton facebookLoginButton = CLoginButton.newLoginButton(activity, 0);
            facebookLoginButton.bgr_imageview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (weakActivity.get() != null) {
                        CGateActivity activity = weakActivity.get();
                        if (activity != null) {
                            // Switching provider drops the gender and birth year answers collected
                            // for the previous one; tapping the same provider again keeps them.
                            if (activity.loginKind != CMiscTypes.LoginKind.FACEBOOK) {
                                activity.manualGender = null;
                                activity.manualBirthYear = null;
                                activity.loginKind = CMiscTypes.LoginKind.FACEBOOK;
                            }

                            // Until the terms are confirmed, a tap opens the terms dialog, whose
                            // agree button continues with openSsoSession for this same loginKind.
                            if (CPrefs.get("confirmedTerms", false)) {
                                activity.openFbSession(true);
                            } else {
                                activity.askConfirmTerms();
                            }
                        }
                    }
                }
            });

            CLoginButton googleLoginButton = CLoginButton.newLoginButton(activity, 1);
            googleLoginButton.bgr_imageview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (weakActivity.get() != null) {
                        CGateActivity activity = weakActivity.get();
                        if (activity != null) {
                            if (activity.loginKind != CMiscTypes.LoginKind.GOOGLE) {
                                activity.manualGender = null;
                                activity.manualBirthYear = null;
                                activity.loginKind = CMiscTypes.LoginKind.GOOGLE;
                            }

                            if (CPrefs.get("confirmedTerms", false)) {
                                activity.openGoogleSession(true);
                            } else {
                                activity.askConfirmTerms();
                            }
                        }
                    }
                }
            });

            CLoginButton kakaoLoginButton = CLoginButton.newLoginButton(activity, 2);
            kakaoLoginButton.bgr_imageview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (weakActivity.get() != null) {
                        CGateActivity activity = weakActivity.get();
                        if (activity != null) {
                            if (activity.loginKind != CMiscTypes.LoginKind.KAKAO) {
                                activity.manualGender = null;
                                activity.manualBirthYear = null;
                                activity.loginKind = CMiscTypes.LoginKind.KAKAO;
                            }

                            if (CPrefs.get("confirmedTerms", false)) {
                                activity.openKakaoSession(true);
                            } else {
                                activity.askConfirmTerms();
                            }
                        }
                    }
                }
            });

            CLoginButton naverLoginButton = CLoginButton.newLoginButton(activity, 3);
            naverLoginButton.bgr_imageview.setOnClickListener(new CSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (weakActivity.get() != null) {
                        CGateActivity activity = weakActivity.get();
                        if (activity != null) {
                            if (activity.loginKind != CMiscTypes.LoginKind.NAVER) {
                                activity.manualGender = null;
                                activity.manualBirthYear = null;
                                activity.loginKind = CMiscTypes.LoginKind.NAVER;
                            }

                            if (CPrefs.get("confirmedTerms", false)) {
                                activity.openNaverSession(true);
                            } else {
                                activity.askConfirmTerms();
                            }
                        }
                    }
                }
            });

            // Compares the device language code directly, not the language chosen in onCreate.
            if (CUtil.getLanguageCodeSelectedByDevice(activity).equals("ko")) {
                loginButtons.add(facebookLoginButton);
                loginButtons.add(kakaoLoginButton);
                loginButtons.add(naverLoginButton);

                if (isGoogleApiAvailability) {
                    loginButtons.add(googleLoginButton);
                }
            } else {
                loginButtons.add(facebookLoginButton);

                if (isGoogleApiAvailability) {
                    loginButtons.add(googleLoginButton);
                }

                loginButtons.add(kakaoLoginButton);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup viewgroup, int position) {
            View view;

            // Returns the prebuilt button itself rather than inflating a new view, so each
            // position always maps to the same view object. isViewFromObject relies on this
            // identity.
            view = loginButtons.get(position);
            viewgroup.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup viewgroup, int position, Object object) {
            // Removes the view without discarding it, so instantiateItem can add the same button
            // again later.
            viewgroup.removeView((View) object);
        }

        @Override
        public int getCount() {
            return loginButtons.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Common failure path. Raising all four refresh flags and deleting the brief makes the next
     * successful login reload every area. It also shows the login buttons again, hides the HUD,
     * and clears every automatic-login preference, so the next launch waits for a tap.
     */
    public void loginFailed() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        DbSetting setting = CData.getInstance().getSetting();

        setting.needToGetMyUserInfo = true;
        setting.needToGetMyQuizInfo = true;
        setting.needToGetMyReqInfo = true;
        setting.needToGetMyMatchInfo = true;
        setting.save();

        DbBrief brief = CData.getInstance().getBrief();

        if (brief != null) {
            brief.delete();
        }

        login_viewpager.setVisibility(View.VISIBLE);

        CUtil.hideHUD();

        CPrefs.put("autoLoginWithFacebook", false);
        CPrefs.put("autoLoginWithGoogle", false);
        CPrefs.put("autoLoginWithKakao", false);
        CPrefs.put("autoLoginWithNaver", false);
    }

    /**
     * Clears the manual answers used for this login, then stores true only for the provider in
     * loginKind. For example, loginKind 2 leaves only "autoLoginWithKakao" true, so the next
     * launch resumes with Kakao.
     */
    private void didLogin() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        manualGender = null;
        manualBirthYear = null;

        CPrefs.put("autoLoginWithFacebook", loginKind == CMiscTypes.LoginKind.FACEBOOK);
        CPrefs.put("autoLoginWithGoogle", loginKind == CMiscTypes.LoginKind.GOOGLE);
        CPrefs.put("autoLoginWithKakao", loginKind == CMiscTypes.LoginKind.KAKAO);
        CPrefs.put("autoLoginWithNaver", loginKind == CMiscTypes.LoginKind.NAVER);

        findBestS3Region();
    }

    /**
     * A saved "bestRegionName" skips the region ping; the media info is fetched either way, since
     * the pref outlives the Db (logout, user switch). Without one, CPingMgr measures regions; on
     * success the media info is fetched, and a ping failure fails the login.
     */
    private void findBestS3Region() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        String bestRegionName = CPrefs.get("bestRegionName", (String) null);

        if (!CUtil.isEmptyString(bestRegionName)) {
            getMediaInfo();
        } else {
            CPingMgr.getInstance().findBestS3Region(this, new CPingMgr.PingMgrListener() {
                @Override
                public void success() {
                    CUtil.logDebug("findBestS3Region success");

                    if (weakActivity.get() != null) {
                        weakActivity.get().getMediaInfo();
                    }
                }

                @Override
                public boolean failure() {
                    CUtil.logDebug("findBestS3Region failure");

                    if (weakActivity.get() != null) {
                        weakActivity.get().loginFailed();
                    }

                    return false;
                }
            }, true, true);
        }
    }

    /**
     * Stores the "media/get" result in one ActiveAndroid transaction, then continues with
     * getMyBriefInfo. Any error or failure fails the login.
     */
    private void getMediaInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        XmlMediaGetParam xmlMediaGetParam = new XmlMediaGetParam();

        CClient.getInstance().callAPI("media/get", xmlMediaGetParam, XmlMediaGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlMediaGetOk xmlMediaGetOk = (XmlMediaGetOk) xmlApiOk;

                    // The transaction is ended in finally whether or not saving throws, and it
                    // commits only when setTransactionSuccessful was reached.
                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveMediaGetOk(xmlMediaGetOk);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    weakActivity.get().getMyBriefInfo();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);
    }

    /**
     * Fetches the user's brief and compares it with the one stored before this call, to decide
     * which of the four areas need reloading. It then starts each needed fetch and calls
     * checkIfInfoReady itself, which covers the case where no fetch is needed.
     */
    private void getMyBriefInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        XmlBriefGetParam xmlBriefGetParam = new XmlBriefGetParam();
        xmlBriefGetParam.userId = CClient.getInstance().getMyUserId();

        CClient.getInstance().callAPI("brief/get", xmlBriefGetParam, XmlBriefGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlBriefGetOk xmlBriefGetOk = (XmlBriefGetOk) xmlApiOk;

                    DbSetting setting = CData.getInstance().getSetting();
                    assertNotNull(setting);
                    // Read before saveBriefGetOk updates the stored brief: the loaded row is the
                    // same object it updates, so its previous modification times are kept here.
                    DbBrief savedBrief = CData.getInstance().getBrief();
                    Double savedUserModTime = savedBrief == null ? null : savedBrief.userModTime;
                    Double savedQuizModTime = savedBrief == null ? null : savedBrief.quizModTime;
                    Double savedMatchReqModTime = savedBrief == null ? null : savedBrief.matchReqModTime;
                    Double savedMatchModTime = savedBrief == null ? null : savedBrief.matchModTime;
                    DbBrief newBrief;

                    ActiveAndroid.beginTransaction();
                    try {
                        newBrief = CData.getInstance().saveBriefGetOk(xmlBriefGetOk);

                        // If there is no earlier brief, no new brief, or no stored "me" user, all
                        // four areas are reloaded.
                        if (savedBrief == null || newBrief == null || CData.getInstance().getMe() == null) {
                            setting.needToGetMyUserInfo = true;
                            setting.needToGetMyQuizInfo = true;
                            setting.needToGetMyReqInfo = true;
                            setting.needToGetMyMatchInfo = true;
                        } else {
                            // A changed or missing old value raises the flag. For example, old
                            // userModTime 100.0 and new 100.0 leave the flag as it was, while new
                            // 105.0 raises it; a null new value also counts as changed. Flags are
                            // only raised here, so areas still pending from an earlier run stay
                            // pending.
                            if (savedUserModTime == null || !savedUserModTime.equals(newBrief.userModTime)) {
                                setting.needToGetMyUserInfo = true;
                            }

                            if (savedQuizModTime == null || !savedQuizModTime.equals(newBrief.quizModTime)) {
                                setting.needToGetMyQuizInfo = true;
                            }

                            if (savedMatchReqModTime == null || !savedMatchReqModTime.equals(newBrief.matchReqModTime)) {
                                setting.needToGetMyReqInfo = true;
                            }

                            if (savedMatchModTime == null || !savedMatchModTime.equals(newBrief.matchModTime)) {
                                setting.needToGetMyMatchInfo = true;
                            }
                        }

                        setting.save();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    // The fetches run side by side. Each lowers its own flag on success and calls
                    // checkIfInfoReady, so whichever finishes last opens the main screen.
                    if (setting.needToGetMyUserInfo) {
                        weakActivity.get().getMyUserInfo();
                    }

                    if (setting.needToGetMyQuizInfo) {
                        weakActivity.get().getMyQuizInfo();
                    }

                    if (setting.needToGetMyReqInfo) {
                        weakActivity.get().getMyReqInfo();
                    }

                    if (setting.needToGetMyMatchInfo) {
                        weakActivity.get().getMyMatchInfo();
                    }

                    // Moves on immediately when all four flags were already down.
                    weakActivity.get().checkIfInfoReady();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);
    }

    /**
     * Fetches the user's own profile, then saves it and lowers needToGetMyUserInfo in one
     * transaction before setting the analytics identity.
     */
    private void getMyUserInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        XmlUserGetParam xmlUserGetParam = new XmlUserGetParam();
        xmlUserGetParam.userId = CClient.getInstance().getMyUserId();

        CClient.getInstance().callAPI("user/get", xmlUserGetParam, XmlUserGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlUserGetOk xmlUserGetOk = (XmlUserGetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveUserGetOk(xmlUserGetOk);

                        DbSetting setting = CData.getInstance().getSetting();
                        setting.needToGetMyUserInfo = false;
                        setting.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    DbUser me = CData.getInstance().getMe();
                    // Saving finished but no "me" user is stored. CApp handles the inconsistency,
                    // and checkIfInfoReady is not called on this path.
                    if (me == null) {
                        CApp.handleDataInconsistency(weakActivity.get());
                    } else {
                        Long myUserId = me.userId;
                        String myUserIdStr = String.valueOf(myUserId);
                        int myAge = CUtil.getAgeWithBirthYear(me.birthYear);

                        // Flurry
                        FlurryAgent.setUserId(myUserIdStr);
                        FlurryAgent.setAge(myAge);

                        // Flurry takes gender as a byte, 1 for male and 0 for female; ADBrix below
                        // uses 2 for male and 1 for female. Any other gender value sets neither.
                        if (me.gender.equals("Male")) {
                            FlurryAgent.setGender((byte) 1);
                        } else if (me.gender.equals("Female")) {
                            FlurryAgent.setGender((byte) 0);
                        }

                        // ADBrix
                        IgawCommon.setUserId(myUserIdStr);
                        IgawCommon.setAge(myAge);

                        if (me.gender.equals("Male")) {
                            IgawCommon.setGender(2);
                        } else if (me.gender.equals("Female")) {
                            IgawCommon.setGender(1);
                        }

                        // Users who still need to purchase go into cohort 1 as "free_user"; all
                        // others go into cohort 2 as "paid_user".
                        if (CData.getInstance().needToPurchase()) {
                            // ADBrix
                            IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_1, "free_user");
                        } else {
                            // ADBrix
                            IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_2, "paid_user");
                        }

                        weakActivity.get().checkIfInfoReady();
                    }
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);
    }

    /**
     * Fetches the quizzes hosted by the user, then saves them and lowers needToGetMyQuizInfo in
     * one transaction before checking readiness.
     */
    private void getMyQuizInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        XmlQuizGetParam xmlQuizGetParam = new XmlQuizGetParam();
        xmlQuizGetParam.hostUserId = CClient.getInstance().getMyUserId();

        CClient.getInstance().callAPI("quiz/get", xmlQuizGetParam, XmlQuizGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlQuizGetOk xmlQuizGetOk = (XmlQuizGetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveQuizGetOk(weakActivity.get(), xmlQuizGetOk);

                        DbSetting setting = CData.getInstance().getSetting();
                        setting.needToGetMyQuizInfo = false;
                        setting.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    weakActivity.get().checkIfInfoReady();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);

    }

    /**
     * Loads the first page of match requests, sized by CConfig.REQUESTS_ITEM_COUNT_PER_LOAD, then
     * saves it and lowers needToGetMyReqInfo in one transaction.
     */
    private void getMyReqInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        XmlMatchReqGetParam xmlMatchReqGetParam = new XmlMatchReqGetParam();

        XmlListOption xmlListOption = new XmlListOption();
        xmlListOption.maxItems = CConfig.REQUESTS_ITEM_COUNT_PER_LOAD;

        xmlMatchReqGetParam.listOption = xmlListOption;

        CClient.getInstance().callAPI("matchreq/get", xmlMatchReqGetParam, XmlMatchReqGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlMatchReqGetOk xmlMatchReqGetOk = (XmlMatchReqGetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveMatchReqGetOk(xmlMatchReqGetOk, true, null);

                        DbSetting setting = CData.getInstance().getSetting();
                        setting.needToGetMyReqInfo = false;
                        setting.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    weakActivity.get().checkIfInfoReady();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);
    }

    /**
     * Loads the first page of matches, sized by CConfig.MATCHS_ITEM_COUNT_PER_LOAD, then saves it
     * and lowers needToGetMyMatchInfo in one transaction.
     */
    private void getMyMatchInfo() {
        final WeakReference<CGateActivity> weakActivity = new WeakReference<CGateActivity>(this);

        XmlMatchGetParam xmlMatchGetParam = new XmlMatchGetParam();

        XmlListOption xmlListOption = new XmlListOption();
        xmlListOption.maxItems = CConfig.MATCHS_ITEM_COUNT_PER_LOAD;

        xmlMatchGetParam.listOption = xmlListOption;

        CClient.getInstance().callAPI("match/get", xmlMatchGetParam, XmlMatchGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                assertNotNull(xmlApiOk);

                if (weakActivity.get() != null) {
                    XmlMatchGetOk xmlMatchGetOk = (XmlMatchGetOk) xmlApiOk;

                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveMatchGetOk(xmlMatchGetOk, true, null);

                        DbSetting setting = CData.getInstance().getSetting();
                        setting.needToGetMyMatchInfo = false;
                        setting.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    weakActivity.get().checkIfInfoReady();
                }
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String serverErrorTitle, String serverErrorMessage) {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }

            @Override
            public boolean onFailure() {
                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }

                return false;
            }
        }, false, false);
    }

    /**
     * Proceeds only when all four refresh flags in the stored DbSetting are false. Until then it
     * returns without effect, so each fetch can call it and only the last call moves on.
     */
    private void checkIfInfoReady() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        DbSetting setting = CData.getInstance().getSetting();

        if (!setting.needToGetMyUserInfo &&
                !setting.needToGetMyQuizInfo &&
                !setting.needToGetMyReqInfo &&
                !setting.needToGetMyMatchInfo) {

            // Update checks stop here. They start again from onEnterForeground, or from onCreate
            // when no automatic login runs.
            CApp.getInstance().stopCheckingAppUpdate();

            CClient.getInstance().allInfoReady = true;

            CUtil.logDebug(CUtil.getClassName(this) + " allInfoReady: true");

            Intent intent = new Intent(this, CMainActivity.class);
            startActivity(intent);
            // finish() removes this screen from the back stack, so going back from the main screen
            // does not return to login.
            finish();
            CMainActivity.overridePendingTransition(this, true);
        }
    }

    @Override
    protected void onEnterForeground() {
        super.onEnterForeground();
        CApp.getInstance().startCheckingAppUpdate();
    }

    /**
     * Steps run in this order: language before super.onCreate, client reset and SDK startup,
     * layout and video, login buttons, provider callbacks, and last an automatic login chosen from
     * saved preferences. The callbacks must exist before the automatic login, because it can start
     * provider logins that report back through them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);

        // The launch intent is handed over first, before any automatic login can finish this
        // screen.
        CGcmListenerService.savePendingNotifData(getIntent());

        // Uses the device language when it is in CConfig.SUPPORTED_LANG_CODES and English
        // otherwise; for example, a device in an unsupported language ends up with "en". It is
        // applied before super.onCreate and before the layout is inflated.
        String systemLangCode = CUtil.getLanguageCodeSelectedByDevice(this);
        String selectedLangCode = Locale.ENGLISH.getLanguage();
        for (String langCode : CConfig.SUPPORTED_LANG_CODES) {
            if (langCode.equals(systemLangCode)) {
                selectedLangCode = systemLangCode;
                break;
            }
        }
        setDefaultLanguage(selectedLangCode);

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " systemLangCode:" + systemLangCode + " selectedLangCode:" + selectedLangCode + " LanguageSetting.getDefaultLanguage:" + LanguageSetting.getDefaultLanguage() + " LanguageSetting.getLanguage:" + LanguageSetting.getLanguage(this) + " getLanguage:" + getLanguage());

        super.onCreate(savedInstanceState);

        setAlertsQuittingApp(true);

        // CClient is reset before any login in this screen starts.
        CClient.getInstance().reset();

        // RateThisApp
        RateThisApp.onStart(this);

        // ADBrix
        IgawCommon.startApplication(this);

        // Facebook Applink
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // The deferred link's native URL is recorded as the ADBrix referral and opened
                // with a browsable VIEW intent. Any exception, such as a missing argument bundle,
                // is only logged.
                if (appLinkData != null && weakActivity.get() != null) {
                    try {
                        String referrerAppLink = appLinkData.getArgumentBundle().getString("com.facebook.platform.APPLINK_NATIVE_URL");
                        IgawCommon.setReferralUrl(weakActivity.get(), referrerAppLink);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.setData(Uri.parse(referrerAppLink));
                        weakActivity.get().startActivity(browserIntent);
                    } catch (Exception e) {
                        CUtil.logException(e);
                    }
                }
            }
        });

        setContentView(R.layout.gate_activity);

        videobgr_view = findViewById(R.id.videobgr_view);
        video_videoview = (VideoView) findViewById(R.id.video_videoview);
        login_viewpager = (HorizontalViewPager) findViewById(R.id.login_viewpager);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The video view is sized to the full display in pixels.
        lp.width = CUtil.getDisplayWidth(this);
        lp.height = CUtil.getDisplayHeight(this);

        weakActivity.get().video_videoview.setLayoutParams(lp);
        video_videoview.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.gate_video));

        video_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (weakActivity.get() != null) {
                    mp.setLooping(true);
                    weakActivity.get().video_videoview.start();
                    weakActivity.get().isVideoReady = true;
                }
            }
        });

        // Polls every 250 ms until the playback position moves past 0, then makes the video fully
        // opaque and hides the background view. The cover therefore stays until frames are
        // actually playing. Polling stops once the activity is gone or no longer alive.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (weakActivity.get() == null || !weakActivity.get().isAlive()) {
                    return;
                }

                if (weakActivity.get().video_videoview.getCurrentPosition() != 0) {
                    weakActivity.get().video_videoview.setAlpha(1.0f);
                    weakActivity.get().videobgr_view.setVisibility(View.GONE);
                } else {
                    handler.postDelayed(this, 250);
                }
            }
        }, 250);

        LoginButtonAdapter loginButtonAdapter = new LoginButtonAdapter(this);
        // 96dp in pixels (288 px at density 3.0) is used as a negative page margin. Neighbouring
        // pages overlap by that amount and partly show beside the current button.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());

        login_viewpager.setPageMargin(-pageMargin);
        login_viewpager.setAdapter(loginButtonAdapter);
        // Keeps every page instantiated, since the adapter reuses fixed button views.
        login_viewpager.setOffscreenPageLimit(loginButtonAdapter.getCount());
        login_viewpager.setCurrentItem(0, false);

        // Facebook
        LoginManager loginManager = LoginManager.getInstance();

        fbCallbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                CUtil.logDebug("CGateActivity FacebookCallback onSuccess");

                if (weakActivity.get() != null) {
                    // A successful Facebook login goes straight to the server login with the new
                    // token.
                    weakActivity.get().didOpenFbSession();
                }
            }

            @Override
            public void onCancel() {
                CUtil.logDebug("CGateActivity FacebookCallback onCancel");

                if (weakActivity.get() != null) {
                    weakActivity.get().loginFailed();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (error != null && !CUtil.isEmptyString(error.getLocalizedMessage())) {
                    CUtil.logDebug("CGateActivity FacebookCallback onError: " + error.getLocalizedMessage());
                } else {
                    CUtil.logDebug("CGateActivity FacebookCallback onError");
                }

                // Shows an error alert if CUtil produces one, then resets the screen through
                // loginFailed.
                if (weakActivity.get() != null) {
                    weakActivity.get().checkToOpenFbSession(error);
                    weakActivity.get().loginFailed();
                }
            }
        });

        // Kakao
        kakaoSessionCallback = new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                CUtil.logDebug("CGateActivity KakaoSessionCallback onSessionOpened");

                if (weakActivity.get() != null) {
                    Session session = Session.getCurrentSession();
                    if (session != null) {
                        // Removing the callback here stops it from piling up, since
                        // openKakaoSession adds it again on every attempt.
                        session.removeCallback(weakActivity.get().kakaoSessionCallback);
                    }

                    weakActivity.get().didOpenKakaoSession();
                }
            }

            @Override
            public void onSessionOpenFailed(KakaoException error) {
                if (error != null && !CUtil.isEmptyString(error.getLocalizedMessage())) {
                    CUtil.logDebug("CGateActivity KakaoSessionCallback onSessionOpenFailed: " + error.getLocalizedMessage());
                } else {
                    CUtil.logDebug("CGateActivity KakaoSessionCallback onSessionOpenFailed");
                }

                if (weakActivity.get() != null) {
                    Session session = Session.getCurrentSession();
                    if (session != null) {
                        session.removeCallback(weakActivity.get().kakaoSessionCallback);
                    }

                    weakActivity.get().checkToOpenKakaoSession(error);
                    weakActivity.get().loginFailed();
                }
            }
        };

        // Naver
        OAuthLogin oAuthLogin = OAuthLogin.getInstance();
        // The Naver library is set up with client credentials from string resources before any
        // Naver login can start.
        oAuthLogin.init(this,
                getString(R.string.naver_oauth_client_id),
                getString(R.string.naver_oauth_client_secret),
                getString(R.string.naver_oauth_client_name));

        naverLoginHandler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                CUtil.logDebug("CGateActivity NaverLoginHandler " + (success ? "success" : "failure"));

                if (weakActivity.get() != null) {
                    if (success) {
                        weakActivity.get().didOpenNaverSession();
                    } else {
                        weakActivity.get().checkToOpenNaverSession();
                        weakActivity.get().loginFailed();
                    }
                }
            }
        };

        // If Play services are unavailable, nothing below runs: no automatic login and no update
        // check. Otherwise at most one saved provider resumes. The app's own token is used when
        // CData says it need not be updated; else the provider's existing session is reused or a
        // fresh login starts without logout.
        if (checkGooglePlayServices()) {
            // For Facebook, the login buttons stay visible during the automatic login; the other
            // providers hide them.
            if (CPrefs.get("autoLoginWithFacebook", false)) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " autoLoginWithFacebook");

                loginKind = CMiscTypes.LoginKind.FACEBOOK;
                login_viewpager.setVisibility(View.VISIBLE);

                if (!CData.getInstance().needToUpdateToken()) {
                    loginWithBelmerelMeetToken();
                } else {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();

                    if (accessToken != null && !CUtil.isEmptyString(accessToken.getToken())) {
                        didOpenFbSession();
                    } else {
                        openFbSession(false);
                    }
                }
            } else if (CPrefs.get("autoLoginWithGoogle", false)) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " autoLoginWithGoogle");

                if (!CData.getInstance().needToUpdateToken()) {
                    loginKind = CMiscTypes.LoginKind.GOOGLE;
                    login_viewpager.setVisibility(View.GONE);
                    loginWithBelmerelMeetToken();
                } else {
                    if (CClient.getInstance().isGoogleApiClientReady()) {
                        loginKind = CMiscTypes.LoginKind.GOOGLE;
                        login_viewpager.setVisibility(View.GONE);

                        // Tries a silent sign-in first. A null pending result, or a result without
                        // an ID token, falls back to the interactive sign-in without a sign-out.
                        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(CClient.getInstance().getGoogleApiClient());
                        if (opr == null) {
                            openGoogleSession(false);
                        } else {
                            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(GoogleSignInResult result) {
                                    if (weakActivity.get() != null) {
                                        if (result != null && result.getSignInAccount() != null && !CUtil.isEmptyString(result.getSignInAccount().getIdToken())) {
                                            weakActivity.get().googleIdToken = result.getSignInAccount().getIdToken();

                                            weakActivity.get().didOpenGoogleSession();
                                        } else {
                                            weakActivity.get().openGoogleSession(false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (CPrefs.get("autoLoginWithKakao", false)) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " autoLoginWithKakao");

                loginKind = CMiscTypes.LoginKind.KAKAO;
                login_viewpager.setVisibility(View.GONE);

                if (!CData.getInstance().needToUpdateToken()) {
                    loginWithBelmerelMeetToken();
                } else {
                    Session session = Session.getCurrentSession();

                    // An open session with a valid token is reused directly; otherwise the session
                    // is opened without closing it first.
                    if (session != null && session.isOpened() && session.hasValidAccessToken()) {
                        didOpenKakaoSession();
                    } else {
                        openKakaoSession(false);
                    }
                }
            } else if (CPrefs.get("autoLoginWithNaver", false)) {
                CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " autoLoginWithNaver");

                loginKind = CMiscTypes.LoginKind.NAVER;
                login_viewpager.setVisibility(View.GONE);

                if (!CData.getInstance().needToUpdateToken()) {
                    loginWithBelmerelMeetToken();
                } else {
                    // A Naver login state of OK reuses the stored token; any other state starts
                    // the Naver login activity.
                    if (oAuthLogin.getState(this) == OAuthLoginState.OK) {
                        didOpenNaverSession();
                    } else {
                        openNaverSession(false);
                    }
                }
            } else {
                // No automatic login is pending, so update checks start now. On the automatic
                // paths this call is not made here.
                CApp.getInstance().startCheckingAppUpdate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a prepared video is resumed; before onPrepared has run, the flag is still false.
        if (isVideoReady) {
            video_videoview.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isVideoReady) {
            video_videoview.pause();
        }
    }

    /**
     * Detaches the Kakao callback, so a session that outlives this activity no longer calls it.
     */
    @Override
    protected void onDestroy() {
        Session session = Session.getCurrentSession();
        if (session != null) {
            session.removeCallback(kakaoSessionCallback);
        }

        super.onDestroy();
    }

    /**
     * Routes results. The Play services request either reconnects the Google client or, on cancel,
     * shows a toast and closes the screen after 4000 ms. Everything else goes to the provider in
     * loginKind; Naver results do not pass through here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " requestCode: " + requestCode + " resultCode: " + resultCode + " loginKind: " + loginKind);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_PLAY_SERVICES_RESULT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                CClient.getInstance().connectGoogleApiClient(getApplicationContext());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                final WeakReference<CGateActivity> weakActivity = new WeakReference<>(this);
                CUtil.showToast(this, getString(R.string.need_googleplay), Toast.LENGTH_SHORT);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (weakActivity.get() != null) {
                            weakActivity.get().finish();
                        }
                    }
                }, 4000);
            }
        } else {
            if (loginKind == CMiscTypes.LoginKind.FACEBOOK) {
                // Facebook results go to the callback manager, which calls the callback registered
                // in onCreate.
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            } else if (loginKind == CMiscTypes.LoginKind.GOOGLE) {
                if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
                    // Only a successful result carrying a non-empty ID token continues;
                    // cancellation or an error fails the login.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                    if (result != null && result.isSuccess() && result.getSignInAccount() != null && !CUtil.isEmptyString(result.getSignInAccount().getIdToken())) {
                        googleIdToken = result.getSignInAccount().getIdToken();

                        didOpenGoogleSession();
                    } else {
                        loginFailed();
                    }
                }
            } else if (loginKind == CMiscTypes.LoginKind.KAKAO) {
                Session session = Session.getCurrentSession();
                if (session != null) {
                    // Lets the Kakao session finish its login, which then reports through
                    // kakaoSessionCallback.
                    session.handleActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
