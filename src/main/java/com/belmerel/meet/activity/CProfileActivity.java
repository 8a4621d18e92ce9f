/*
 * Shows one user's profile screen, where the viewer can like, block, report, send a match request
 * or answer one, and where the owner can edit their intro text and keywords. The static
 * showProfileActivity gathers a DbUser, an optional DbMatchReq and its quiz answers from the local
 * database, fetches whatever is missing or stale through CClient, and checkIfInfoReady starts the
 * activity once both parts are ready, passing them through CUtil's intent object registry.
 * onCreate reads them back and binds views and listeners, and onResume redraws the whole screen
 * whenever the user's localModTime has changed. Every tap goes through one CSingleClickListener,
 * and each server reply is saved inside an ActiveAndroid transaction before the affected view
 * group is refreshed. A match request that is marked referencedByProfileActivity at launch is
 * released again in onDestroy.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.baoyz.actionsheet.ActionSheet;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CButtonTextView;
import com.belmerel.meet.control.CClearableEditText;
import com.belmerel.meet.control.CProfileAnswerView;
import com.belmerel.meet.control.CScrollView;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMatchReqAnswer;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.fragment.CBaseFrag;
import com.belmerel.meet.fragment.CReqsFrag;
import com.belmerel.meet.tool.CBlurTransformation;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlKeyword;
import com.belmerel.meet.xml.XmlMatchReqAnswerOk;
import com.belmerel.meet.xml.XmlMatchReqAnswerParam;
import com.belmerel.meet.xml.XmlMatchReqNewOk;
import com.belmerel.meet.xml.XmlMatchReqNewParam;
import com.belmerel.meet.xml.XmlMatchReqSetOk;
import com.belmerel.meet.xml.XmlMatchReqSetParam;
import com.belmerel.meet.xml.XmlQuizGetOk;
import com.belmerel.meet.xml.XmlQuizGetParam;
import com.belmerel.meet.xml.XmlReportNewOk;
import com.belmerel.meet.xml.XmlReportNewParam;
import com.belmerel.meet.xml.XmlUserAddKeywordOk;
import com.belmerel.meet.xml.XmlUserAddKeywordParam;
import com.belmerel.meet.xml.XmlUserBlockOk;
import com.belmerel.meet.xml.XmlUserBlockParam;
import com.belmerel.meet.xml.XmlUserDelKeywordOk;
import com.belmerel.meet.xml.XmlUserDelKeywordParam;
import com.belmerel.meet.xml.XmlUserGetOk;
import com.belmerel.meet.xml.XmlUserGetParam;
import com.belmerel.meet.xml.XmlUserLikeOk;
import com.belmerel.meet.xml.XmlUserLikeParam;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.belmerel.meet.xml.XmlUserUnblockOk;
import com.belmerel.meet.xml.XmlUserUnblockParam;
import com.google.android.gms.maps.model.LatLng;
import com.igaworks.adbrix.IgawAdbrix;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Profile screen for a single user. Callbacks reach the activity through a WeakReference and most
 * of them check it first and return early when it is gone, so API replies or animations that end
 * after the screen closes usually have no effect.
 */
@SuppressWarnings({"unused", "UnusedParameters", "UnusedDeclaration"})
public class CProfileActivity extends CBaseActivity {
    // Bundle carried from the launching screen to onCreate through CUtil.putIntentObjectParam. The
    // two did* flags record which of the two possibly asynchronous lookups has finished, and
    // checkIfInfoReady reads both of them.
    public static class IntentObjectParam {
        /**
         * Launching activity, held weakly so that a slow API reply does not keep it alive.
         * onCreate stores it as fromWeakActivity.
         */
        WeakReference<Activity> weakActivity;
        DbUser dbUser;
        /**
         * Set only when the profile is opened from CReqsFrag and a non-rejected, still-referenced
         * request exists for the user. It drives the accept and reject buttons and the
         * reject-after-block behaviour.
         */
        DbMatchReq dbMatchReq;
        /**
         * Quiz answers for the match request, ordered by idx. Stays null when neither a request
         * nor a match was found.
         */
        List<DbMatchReqAnswer> dbMatchReqAnswers;
        /**
         * True once dbUser can be used: either the cached row had no forceUpate flag, or user/get
         * returned and was saved.
         */
        boolean didGetUserInfo;
        /**
         * True once answers are loaded. It is also set immediately when no matchReqId exists,
         * because then there is nothing to fetch.
         */
        boolean didGetMatchReqAnswerInfo;
    }

    // Uses the slide-in transition when the profile opens and the slide-out transition when it
    // closes. The instance override further down calls this with false.
    public static void overridePendingTransition(Activity weakActivity, boolean isStart) {
        Assert.assertNotNull(weakActivity);
        if (isStart) {
            CUtil.slideInOverridePendingTransition(weakActivity);
        } else {
            CUtil.slideOutOverridePendingTransition(weakActivity);
        }
    }

    // Entry point for opening a profile. Cached data is resolved first, and the server is called
    // only for the parts that are missing or flagged stale. The method always ends in
    // checkIfInfoReady, which opens the screen at once if nothing had to be fetched.
    public static void showProfileActivity(final Activity weakActivity, final CBaseFrag weakFromFragment, final Long userId) {
        Assert.assertNotNull(weakActivity);

        // A null id cannot be looked up, so it is reported as a data inconsistency and nothing
        // opens.
        if (userId == null) {
            CApp.handleDataInconsistency(weakActivity);
            return;
        }

        IntentObjectParam intentObjectParam = new IntentObjectParam();
        intentObjectParam.weakActivity = new WeakReference<>(weakActivity);

        // executeSingle yields null when the user is not cached yet. That case is covered later,
        // because didGetUserInfo then stays false and user/get is called.
        intentObjectParam.dbUser = new Select().from(DbUser.class).where("userId = ?", userId).executeSingle();
        Long matchReqId = null;

        // Opened from the requests list, the relevant record is the match request itself. From
        // anywhere else, an existing DbMatch supplies the matchReqId whose answers are shown.
        // Without either, matchReqId stays null.
        if (weakFromFragment != null && weakFromFragment instanceof CReqsFrag) {
            // The query skips Rejected requests and only accepts rows that the profile screen or
            // the requests list already references.
            intentObjectParam.dbMatchReq = new Select().from(DbMatchReq.class).where("userId = ? AND status != 'Rejected' AND (referencedByProfileActivity = 1 OR referencedByReqsFrag = 1)", userId).executeSingle();
            if (intentObjectParam.dbMatchReq != null) {
                // Setting this flag and saving protects the row from deleteUnreferencedMatchReqs
                // until onDestroy clears the flag again.
                intentObjectParam.dbMatchReq.referencedByProfileActivity = true;
                intentObjectParam.dbMatchReq.save();

                matchReqId = intentObjectParam.dbMatchReq.matchReqId;
            }
        } else {
            DbMatch dbMatch = new Select().from(DbMatch.class).where("userId = ?", userId).executeSingle();
            if (dbMatch != null) {
                matchReqId = dbMatch.matchReqId;
            }
        }

        // A cached user counts as ready unless its forceUpate flag asks for a fresh copy.
        // CUtil.safeBool reads the nullable flag.
        if (intentObjectParam.dbUser != null && !CUtil.safeBool(intentObjectParam.dbUser.forceUpate)) {
            intentObjectParam.didGetUserInfo = true;
        }
        // Cached answers count only when at least one row exists; an empty list falls through to
        // matchreq/answer. Without a matchReqId there are no answers to show, so that part is
        // marked ready right away.
        if (matchReqId != null) {
            List<DbMatchReqAnswer> dbMatchReqAnswers = new Select().from(DbMatchReqAnswer.class).where("matchReqId = ?", matchReqId).orderBy("idx ASC").execute();
            if (dbMatchReqAnswers != null && dbMatchReqAnswers.size() > 0) {
                intentObjectParam.dbMatchReqAnswers = dbMatchReqAnswers;
                intentObjectParam.didGetMatchReqAnswerInfo = true;
            }
        } else {
            intentObjectParam.didGetMatchReqAnswerInfo = true;
        }

        // Both fetches may run at the same time. Whichever callback finishes last finds both flags
        // set in checkIfInfoReady and opens the activity; the earlier one returns there without
        // doing anything.
        if (!intentObjectParam.didGetUserInfo) {
            getUserInfo(intentObjectParam, userId);
        }
        if (!intentObjectParam.didGetMatchReqAnswerInfo) {
            getMatchReqAnswerInfo(intentObjectParam, matchReqId);
        }
        // Covers the fully cached case. If a fetch is still pending, this call returns early
        // because one flag is still false.
        checkIfInfoReady(intentObjectParam);
    }

    // Calls user/get for userId and stores the reply through CData inside a transaction. On
    // success it puts the saved DbUser into the shared param, sets its flag, and checks readiness.
    public static void getUserInfo(final IntentObjectParam intentObjectParam, final long userId) {
        Assert.assertNotNull(intentObjectParam);

        XmlUserGetParam xmlUserGetParam = new XmlUserGetParam();
        xmlUserGetParam.userId = userId;
        CClient.getInstance().callAPI("user/get", xmlUserGetParam, XmlUserGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                // If the launching activity has gone away, there is nothing left to open, so the
                // HUD is hidden and the reply is dropped without being saved.
                Activity weakActivity = intentObjectParam.weakActivity.get();
                if (weakActivity == null) {
                    CUtil.hideHUD();
                    return;
                }

                XmlUserGetOk xmlUserGetOk = (XmlUserGetOk) xmlApiOk;

                DbUser dbUser;
                // endTransaction in the finally block rolls the save back if saveUserGetOk throws,
                // because setTransactionSuccessful is never reached in that case.
                ActiveAndroid.beginTransaction();
                try {
                    dbUser = CData.getInstance().saveUserGetOk(xmlUserGetOk);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // When saveUserGetOk returns null, didGetUserInfo stays false, so this attempt
                // never opens the profile; only the HUD is hidden.
                if (dbUser == null) {
                    CUtil.hideHUD();
                    return;
                }

                intentObjectParam.dbUser = dbUser;
                intentObjectParam.didGetUserInfo = true;
                checkIfInfoReady(intentObjectParam);
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                CUtil.hideHUD();
                return false;
            }

            @Override
            public boolean onFailure() {
                CUtil.hideHUD();
                return true;
            }
        }, true, false);
    }

    // Works like getUserInfo, but fetches the match request's quiz answers through
    // matchreq/answer. matchReqId is never null here, because showProfileActivity calls this only
    // after it found an id.
    public static void getMatchReqAnswerInfo(final IntentObjectParam intentObjectParam, long matchReqId) {
        Assert.assertNotNull(intentObjectParam);

        XmlMatchReqAnswerParam xmlMatchReqAnswerParam = new XmlMatchReqAnswerParam();
        xmlMatchReqAnswerParam.matchReqId = matchReqId;
        CClient.getInstance().callAPI("matchreq/answer", xmlMatchReqAnswerParam, XmlMatchReqAnswerOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                Activity weakActivity = intentObjectParam.weakActivity.get();
                if (weakActivity == null) {
                    CUtil.hideHUD();
                    return;
                }

                XmlMatchReqAnswerOk xmlMatchReqAnswerOk = (XmlMatchReqAnswerOk) xmlApiOk;

                List<DbMatchReqAnswer> dbMatchReqAnswers;
                ActiveAndroid.beginTransaction();
                try {
                    // saveMatchReqAnswerOk takes the activity as a parameter, which is why the
                    // weak reference is resolved and checked before the save.
                    dbMatchReqAnswers = CData.getInstance().saveMatchReqAnswerOk(weakActivity, xmlMatchReqAnswerOk);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // The list is stored exactly as returned, whether it is null or empty. onResume
                // hides the results section when the list is null or empty.
                intentObjectParam.dbMatchReqAnswers = dbMatchReqAnswers;
                intentObjectParam.didGetMatchReqAnswerInfo = true;
                checkIfInfoReady(intentObjectParam);
            }

            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                CUtil.hideHUD();
                return false;
            }

            @Override
            public boolean onFailure() {
                CUtil.hideHUD();
                return true;
            }
        }, true, false);
    }

    // Launch gate shared by the cached path and both API callbacks. It returns without doing
    // anything until both flags are true, and it hides the HUD if the launching activity has gone.
    public static void checkIfInfoReady(IntentObjectParam intentObjectParam) {
        Assert.assertNotNull(intentObjectParam);

        Activity weakActivity = intentObjectParam.weakActivity.get();
        if (weakActivity == null) {
            CUtil.hideHUD();
            return;
        }

        if (!intentObjectParam.didGetUserInfo) {
            return;
        }
        if (!intentObjectParam.didGetMatchReqAnswerInfo) {
            return;
        }

        // Both flags are cleared before launching, so a later call with the same param cannot open
        // a second profile screen.
        intentObjectParam.didGetUserInfo = false;
        intentObjectParam.didGetMatchReqAnswerInfo = false;

        CUtil.hideHUD();

        // The param object is parked in CUtil's registry, and only its key travels in the Intent.
        // onCreate reads it back with getIntentObjectParam under the same extra name.
        String intentParamKey = CUtil.putIntentObjectParam(intentObjectParam);
        Intent intent = new Intent(weakActivity, CProfileActivity.class);
        intent.putExtra("intentParamKey", intentParamKey);
        weakActivity.startActivity(intent);
        overridePendingTransition(weakActivity, true);
    }

    // ============================================================
    //  Private

    private static final int PROFILE_PIC_BLUR_RADIUS    = 20;
    // Blur radius and sampling passed to CBlurTransformation for pictures of users who are not yet
    // revealed to the viewer (see isRevealed).
    private static final int PROFILE_PIC_BLUR_SAMPLING  = 3;

    // KEYWORD_BTN_HEIGHT and the horizontal padding go through pxFromDp. The two gap values are
    // used as margins without that conversion.
    private static final int KEYWORD_BTN_HEIGHT         = 26;
    private static final int KEYWORD_BTN_HORZ_GAP       = 8;
    private static final int KEYWORD_BTN_VERT_GAP       = 8;
    // Tags that onClickKeywordButton reads to tell an existing keyword chip apart from the leading
    // add chip on one's own profile.
    private static final int KEYWORD_BTN_TAG_NORMAL     = 0;
    private static final int KEYWORD_BTN_TAG_ADD        = 100;

    // Views
    private CScrollView             form_scrollview;
    private ViewGroup               profilepic_viewgroup;
    private ViewGroup               profilepicframe_viewgroup;
    private ImageView               profilepic_imageview;
    private ImageView               profilegif_imageview;
    private ViewGroup               profileintro_viewgroup;
    private ViewGroup               profileintrotext_viewgroup;
    private TextView                profileintrotext_textview;
    private ViewGroup               profilepicbottom_viewgroup;
    private ViewGroup               play_viewgroup;
    private View                    playgap_view;
    private ViewGroup               like_viewgroup;
    private View                    likeicon_view;
    private View                    blockgap_view;
    private ViewGroup               block_viewgroup;
    private View                    blockicon_view;
    private ViewGroup               name_viewgroup;
    private TextView                name_textview;
    private ViewGroup               online_viewgroup;
    private ViewGroup               numlikes_viewgroup;
    private TextView                numlikes_textview;
    private TextView                namesub_textview;
    private TextView                isnew_textview;
    private TextView                featured_textview;
    private View                    namebottom_hairline;
    private ViewGroup               result_viewgroup;
    private TextView                resulttitle_textview;
    private CircularProgressBar     resultpercent_progressbar;
    private TextView                resultpercent_textview;
    private ViewGroup               resultanswers_viewgroup;
    private ViewGroup               loc_viewgroup;
    private TextView                loctitle_textview;
    private TextView                locdetail_textview;
    private ViewGroup               verif_viewgroup;
    private TextView                veriftitle_textview;
    private TextView                verifdetail_textview;
    private ViewGroup               verifquestion_viewgroup;
    private ViewGroup               lang_viewgroup;
    private TextView                langtitle_textview;
    private TextView                langdetail_textview;
    private ViewGroup               keyword_viewgroup;
    private ViewGroup               keywordbuttons_viewgroup;
    private TextView                keywordtitle_textview;
    private View                    bottomplaceholder_view;
    private ViewGroup               more_viewgroup;
    private ViewGroup               bottom_viewgroup;
    private ViewGroup               acceptreject_viewgroup;
    private ViewGroup               acceptbutton_viewgroup;
    private ImageView               acceptbutton_imageview;
    private TextView                acceptbutton_textview;
    private ViewGroup               rejectbutton_viewgroup;
    private ImageView               rejectbutton_imageview;
    private TextView                rejectbutton_textview;
    private ViewGroup               bottombutton_viewgroup;
    private ImageView               bottombutton_imageview;
    private TextView                bottombutton_textview;
    private ViewGroup               bottomloading_viewgroup;
    private AVLoadingIndicatorView  bottomloading_indicatorview;

    // Params
    private WeakReference<Activity> fromWeakActivity;
    private DbUser              dbUser;
    private DbMatchReq          dbMatchReq;
    private List<DbMatchReqAnswer> dbMatchReqAnswers;

    // True when the profile belongs to the signed-in user. It switches the screen to editing mode,
    // with intro and keyword editing, and hides like, block, more and the match actions.
    private boolean             isMe;
    // localModTime of dbUser when the screen was last drawn. onResume redraws only when the value
    // differs, and the initial null forces the first draw.
    private Double              userLocalModTime;
    // Header height in pixels. onCreate sets both this and form_scrollview_width to the display
    // width, so the header starts square.
    private int                 defaultProfilePicViewHeight;
    private int                 form_scrollview_width;
    // The play, like and block buttons over the picture. getQuizInfo greys them out and disables
    // them while it runs.
    private List<ViewGroup>     profilePicBottomButtons;

    // Receives the local notifNewMatch broadcast while it is registered through
    // registerLocalBroadcastReceiver. Only that action is handled.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        @Override
        public void onReceive(Context context, Intent intent) {
            CUtil.logDebug("CProfileActivity BroadcastReceiver onReceive: " + intent);
            if (weakActivity.get() == null) {
                return;
            }
            if (intent.getAction().equals("notifNewMatch")) {
                weakActivity.get().notifNewMatch(intent);
            }
        }
    };

    // Central tap handler for the screen. It compares the clicked view with the activity's fields
    // and runs the matching branch, so a newly added clickable view also needs a branch here.
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        @Override
        public void onSingleClick(View view) {
            CProfileActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            if (view == activity.navbarback_viewgroup) {
                activity.onBackPressed();
            } else if (view == activity.more_viewgroup) {
                List<String> otherButtonTitles = new ArrayList<>();
                otherButtonTitles.add(activity.getString(R.string.report_title));

                ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
                        .setFont(CUtil.getHelveticaLightFont(activity))
                        .setCancelButtonTitle(activity.getString(R.string.cancel))
                        .setOtherButtonTitles(otherButtonTitles.toArray(new String[otherButtonTitles.size()]))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (weakActivity.get() == null) {
                                    return;
                                }
                                if (index == 0) {   // Report
                                    weakActivity.get().report();
                                }
                            }
                        }).show();
            } else if (view == activity.profilepic_viewgroup) {
                if (CUtil.isEmptyString(activity.profileintrotext_textview.getText().toString())) {
                    return;
                }
                if (activity.profileintro_viewgroup.getVisibility() == View.VISIBLE) {
                    // The fade-out uses fillAfter so the overlay stays transparent until
                    // onAnimationEnd marks both views INVISIBLE. The next tap relies on that
                    // visibility to take the fade-in branch.
                    activity.profileintro_viewgroup.clearAnimation();
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (weakActivity.get() == null) {
                                return;
                            }
                            weakActivity.get().profileintro_viewgroup.setVisibility(View.INVISIBLE);
                            weakActivity.get().profileintrotext_viewgroup.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    activity.profileintro_viewgroup.startAnimation(alphaAnimation);
                } else {
                    // Both views are made visible before the fade-in starts; otherwise the
                    // animation would run on hidden views.
                    activity.profileintro_viewgroup.setVisibility(View.VISIBLE);
                    activity.profileintrotext_viewgroup.setVisibility(View.VISIBLE);

                    activity.profileintro_viewgroup.clearAnimation();
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setFillAfter(true);
                    activity.profileintro_viewgroup.startAnimation(alphaAnimation);
                }
            } else if (view == activity.play_viewgroup) {
                if (CUtil.isEmptyString(activity.dbUser.profileVidS3)) {
                    return;
                }

                boolean needToPurchase = CData.getInstance().needToPurchase();

                if (activity.isMe) {
                    activity.playVideo();
                    return;
                }

                boolean isRevealed = activity.isRevealed();
                if (!isRevealed) {
                    // The name in the button falls back to lastName when firstName is null.
                    String name = activity.dbUser.firstName != null ? activity.dbUser.firstName : activity.dbUser.lastName;

                    CAlertView alertView = new CAlertView(activity, R.drawable.meet_alert_info, ContextCompat.getColor(activity, R.color.global_tint_color), Color.WHITE);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(activity.getString(R.string.answer_questions_first), activity.getString(R.string.answer_questions_first_desc));
                    alertView.addButton(String.format(activity.getString(R.string.answer_questions), name), new CSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            if (weakActivity.get() == null) {
                                return;
                            }
                            weakActivity.get().answerQuestions();
                        }
                    });
                    alertView.addCloseButton(activity.getString(R.string.dismiss));
                    alertView.show();

                    return;
                }

                if (needToPurchase) {
                    CAlertView alertView = new CAlertView(activity, R.drawable.meet_tab_premium_on, ContextCompat.getColor(activity, R.color.global_tint_color), Color.WHITE);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(activity.getString(R.string.premium_service), activity.getString(R.string.premium_service_for_video_playback));
                    alertView.addButton(activity.getString(R.string.upgrade_to_premium), new CSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            if (weakActivity.get() == null) {
                                return;
                            }
                            // Sets autoMoveToPremiumTab in the stored settings and leaves this
                            // screen through onBackPressed.
                            DbSetting dbSetting = CData.getInstance().getSetting();
                            Assert.assertNotNull(dbSetting);
                            dbSetting.autoMoveToPremiumTab = true;
                            dbSetting.save();

                            weakActivity.get().onBackPressed();
                        }
                    });
                    alertView.addCloseButton(activity.getString(R.string.dismiss));
                    alertView.show();

                    return;
                }

                activity.playVideo();
            } else if (view == activity.like_viewgroup) {
                CUtil.playAudio(R.raw.meet_like);

                final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(200);
                scaleAnimation.setFillAfter(false);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (weakActivity.get() == null) {
                            return;
                        }
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.4f, 0.7f, 1.4f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(150);
                        scaleAnimation.setFillAfter(false);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (weakActivity.get() == null) {
                                    return;
                                }
                                ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                scaleAnimation.setDuration(150);
                                scaleAnimation.setFillAfter(false);
                                weakActivity.get().likeicon_view.startAnimation(scaleAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        weakActivity.get().likeicon_view.startAnimation(scaleAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                activity.likeicon_view.startAnimation(scaleAnimation);

                XmlUserLikeParam xmlUserLikeParam = new XmlUserLikeParam();
                xmlUserLikeParam.targetUserId = activity.dbUser.userId;
                CClient.getInstance().callAPI("user/like", xmlUserLikeParam, XmlUserLikeOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        Assert.assertNotNull(xmlApiOk);

                        CProfileActivity activity = weakActivity.get();
                        if (activity == null) {
                            return;
                        }

                        XmlUserLikeOk xmlUserLikeOk = (XmlUserLikeOk)xmlApiOk;

                        // The count before saving lets the reply be sorted into cases. From zero,
                        // the new counter fades in from transparent. A non-zero count that did not
                        // change means the like was already on record, so a toast says so.
                        int prevNumLikes = activity.dbUser.numLikes;

                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserLikeOk(xmlUserLikeOk, activity.dbUser);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        activity.updateNameViewGroup();

                        if (prevNumLikes == 0) {
                            activity.numlikes_viewgroup.setAlpha(0.0f);
                            activity.numlikes_viewgroup.animate().setDuration(300).alpha(1.0f).start();
                        } else {
                            if (prevNumLikes == activity.dbUser.numLikes) {
                                String fullName = CUtil.getFullName(activity, activity.dbUser.firstName, activity.dbUser.lastName);
                                String message = String.format(activity.getString(R.string.already_liked), fullName);
                                CUtil.showToast(weakActivity.get(), message, CConfig.TOAST_DISPLAY_AFTER);
                            }
                        }
                    }
                }, false, false);
            } else if (view == activity.block_viewgroup) {
                // The same button blocks or unblocks, depending on dbUser.blocked.
                // updateProfileBottomViewGroup picks the matching icon after each change.
                boolean shallBlock = !CUtil.safeBool(activity.dbUser.blocked);
                if (shallBlock) {
                    XmlUserBlockParam xmlUserBlockParam = new XmlUserBlockParam();
                    xmlUserBlockParam.targetUserId = activity.dbUser.userId;
                    CClient.getInstance().callAPI("user/block", xmlUserBlockParam, XmlUserBlockOk.class, new CClient.CallApiListener() {
                        @Override
                        public void onApiOk(Object xmlApiOk) {
                            Assert.assertNotNull(xmlApiOk);

                            if (weakActivity.get() == null) {
                                return;
                            }

                            ActiveAndroid.beginTransaction();
                            try {
                                CData.getInstance().saveUserBlockOk(weakActivity.get().dbUser);
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }

                            String fullName = CUtil.getFullName(activity, activity.dbUser.firstName, activity.dbUser.lastName);
                            String message = String.format(activity.getString(R.string.has_blocked), fullName);
                            CUtil.showToast(weakActivity.get(), message, CConfig.TOAST_DISPLAY_AFTER);

                            weakActivity.get().updateProfileBottomViewGroup();

                            // After blocking, a visible reject button means an incoming request is
                            // pending. The reject branch is then run as if it had been tapped, and
                            // it finishes the screen once its reply arrives. Otherwise the bottom
                            // bar is refreshed and the screen goes back.
                            if (weakActivity.get().rejectbutton_viewgroup.getVisibility() == View.VISIBLE) {
                                weakActivity.get().onClickListener.onSingleClick(weakActivity.get().rejectbutton_viewgroup);
                            } else {
                                weakActivity.get().updateBottomViewGroup();
                                weakActivity.get().onBackPressed();
                            }
                        }
                    }, true, true);
                } else {
                    XmlUserUnblockParam xmlUserUnblockParam = new XmlUserUnblockParam();
                    xmlUserUnblockParam.targetUserId = activity.dbUser.userId;
                    CClient.getInstance().callAPI("user/unblock", xmlUserUnblockParam, XmlUserUnblockOk.class, new CClient.CallApiListener() {
                        @Override
                        public void onApiOk(Object xmlApiOk) {
                            Assert.assertNotNull(xmlApiOk);

                            if (weakActivity.get() == null) {
                                return;
                            }

                            ActiveAndroid.beginTransaction();
                            try {
                                CData.getInstance().saveUserUnblockOk(activity.dbUser);
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }

                            String fullName = CUtil.getFullName(activity, activity.dbUser.firstName, activity.dbUser.lastName);
                            String message = String.format(activity.getString(R.string.has_blocked), fullName);
                            CUtil.showToast(weakActivity.get(), message, CConfig.TOAST_DISPLAY_AFTER);

                            weakActivity.get().updateProfileBottomViewGroup();
                            weakActivity.get().updateBottomViewGroup();
                        }
                    }, true, true);
                }
            } else if (view == activity.profileintrotext_viewgroup) {
                final CAlertView alertView = new CAlertView(activity, R.drawable.meet_btn_write, ContextCompat.getColor(activity, R.color.global_tint_color), Color.WHITE);
                final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
                alertView.setShouldDismissOnTapOutside(true);
                alertView.setNoHideOnClick(true);
                alertView.setTitle(null, activity.getString(R.string.input_intro_text));
                final CClearableEditText editText = alertView.getClearableEditText();
                editText.setVisibility(View.VISIBLE);
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // Prefills the field with the current intro text after clearing it. When there is
                // no intro, the field is left as the dialog provides it.
                if (!CUtil.isEmptyString(activity.dbUser.introText)) {
                    editText.setText("");
                    editText.append(activity.dbUser.introText);
                }

                alertView.addButton(activity.getString(R.string.done), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakActivity.get() == null || weakAlertView.get() == null) {
                            return;
                        }

                        EditText editText_ = weakAlertView.get().getClearableEditText();
                        // The trimmed text goes to setIntroText, which also handles an empty
                        // string by clearing the intro on the server.
                        String introText = editText_.getText().toString().trim();
                        weakActivity.get().setIntroText(introText);

                        weakAlertView.get().dismiss();
                    }
                });
                alertView.addButton(activity.getString(R.string.cancel), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakAlertView.get() == null) {
                            return;
                        }
                        weakAlertView.get().dismiss();
                    }
                });
                alertView.show();
            } else if (view == activity.verifquestion_viewgroup) {
                CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_INFO);
                alertView.setShouldDismissOnTapOutside(true);
                alertView.setTitle(activity.getString(R.string.about_verification), activity.getString(R.string.about_verification_desc));
                alertView.addCloseButton(activity.getString(R.string.dismiss));
                alertView.show();
            } else if (view == activity.bottombutton_viewgroup) {
                // On one's own profile the bottom button edits the intro. For others it opens the
                // quiz while answers are still required, and otherwise asks for an optional
                // message to send with a match request.
                if (activity.isMe) {
                    activity.onClickListener.onSingleClick(activity.profileintrotext_viewgroup);
                } else {
                    if (activity.dbUser.needToAnswer) {
                        activity.answerQuestions();
                        return;
                    }

                    final CAlertView alertView = new CAlertView(activity, R.drawable.meet_btn_cupidarrow, ContextCompat.getColor(activity, R.color.global_tint_color), Color.WHITE);
                    final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
                    alertView.setShouldDismissOnTapOutside(false);
                    alertView.setTitle(activity.bottombutton_textview.getText().toString(), activity.getString(R.string.input_matchreq_msg));
                    final EditText editText = alertView.getEditText();
                    editText.setVisibility(View.VISIBLE);
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText.setHint(R.string.hey);
                    alertView.addButton(activity.getString(R.string.send), new CSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            if (weakActivity.get() == null || weakAlertView.get() == null) {
                                return;
                            }
                            EditText editText = weakAlertView.get().getEditText();
                            String msg = editText.getText().toString().trim();

                            XmlMatchReqNewParam xmlMatchReqNewParam = new XmlMatchReqNewParam();
                            xmlMatchReqNewParam.hostUserId = activity.dbUser.userId;
                            // An empty message is left out of the request. A message longer than
                            // MAX_MATCHREQ_MSG_LEN is cut to that many characters and followed by
                            // "...". For example, with a limit of 10, a 15-character text becomes
                            // 13 characters.
                            if (!CUtil.isEmptyString(msg)) {
                                if (msg.length() > CConfig.MAX_MATCHREQ_MSG_LEN) {
                                    msg = String.format("%s...", msg.substring(0, CConfig.MAX_MATCHREQ_MSG_LEN));
                                }
                                xmlMatchReqNewParam.msg = msg;
                            }
                            CClient.getInstance().callAPI("matchreq/new", xmlMatchReqNewParam, XmlMatchReqNewOk.class, new CClient.CallApiListener() {
                                @Override
                                public void onApiOk(Object xmlApiOk) {
                                    Assert.assertNotNull(xmlApiOk);
                                    if (weakActivity.get() == null) {
                                        return;
                                    }

                                    XmlMatchReqNewOk xmlMatchReqNewOk = (XmlMatchReqNewOk)xmlApiOk;

                                    ActiveAndroid.beginTransaction();
                                    try {
                                        CData.getInstance().saveMatchReqNewOk(xmlMatchReqNewOk, weakActivity.get().dbUser);
                                        ActiveAndroid.setTransactionSuccessful();
                                    } finally {
                                        ActiveAndroid.endTransaction();
                                    }

                                    weakActivity.get().didSendMatchRequest();
                                }
                                @Override
                                public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                                    // Data Already Exists is treated as a request that has already
                                    // gone through. Match info is flagged for a refresh, the user
                                    // is marked Accepted so the bottom bar hides, and true is
                                    // returned to CClient. Every other error returns false.
                                    if (weakActivity.get() != null) {
                                        if (errorReason != null && errorReason.equals("Data Already Exists")) {
                                            DbSetting dbSetting = CData.getInstance().getSetting();
                                            Assert.assertNotNull(dbSetting);

                                            dbSetting.needToGetMyMatchInfo = true;
                                            dbSetting.save();

                                            weakActivity.get().dbUser.matchReqStatus = "Accepted";
                                            weakActivity.get().dbUser.save();

                                            weakActivity.get().updateBottomViewGroup();
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            }, true, true);
                        }
                    });
                    alertView.addCloseButton(activity.getString(R.string.cancel));
                    alertView.show();
                }
            } else if (view == activity.acceptbutton_viewgroup) {
                XmlMatchReqSetParam xmlMatchReqSetParam = new XmlMatchReqSetParam();
                xmlMatchReqSetParam.matchReqId = activity.dbMatchReq.matchReqId;
                xmlMatchReqSetParam.status = "Accepted";
                CClient.getInstance().callAPI("matchreq/set", xmlMatchReqSetParam, XmlMatchReqSetOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        Assert.assertNotNull(xmlApiOk);
                        if (weakActivity.get() == null) {
                            return;
                        }
                        XmlMatchReqSetOk xmlMatchReqSetOk = (XmlMatchReqSetOk)xmlApiOk;

                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveMatchReqSetOk(xmlMatchReqSetOk, activity.dbMatchReq);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        IgawAdbrix.retention("accepted_match_req");
                        weakActivity.get().finish();
                    }
                    @Override
                    public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                        if (weakActivity.get() != null) {
                            if (errorReason != null && errorReason.equals("Data Already Exists")) {
                                DbSetting dbSetting = CData.getInstance().getSetting();
                                Assert.assertNotNull(dbSetting);

                                dbSetting.needToGetMyReqInfo = true;
                                dbSetting.needToGetMyMatchInfo = true;
                                dbSetting.save();

                                weakActivity.get().finish();
                                return true;
                            }
                        }
                        return false;
                    }
                }, true, true);
            } else if (view == activity.rejectbutton_viewgroup) {
                XmlMatchReqSetParam xmlMatchReqSetParam = new XmlMatchReqSetParam();
                xmlMatchReqSetParam.matchReqId = activity.dbMatchReq.matchReqId;
                xmlMatchReqSetParam.status = "Rejected";
                CClient.getInstance().callAPI("matchreq/set", xmlMatchReqSetParam, XmlMatchReqSetOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        Assert.assertNotNull(xmlApiOk);
                        if (weakActivity.get() == null) {
                            return;
                        }
                        XmlMatchReqSetOk xmlMatchReqSetOk = (XmlMatchReqSetOk)xmlApiOk;

                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveMatchReqSetOk(xmlMatchReqSetOk, activity.dbMatchReq);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        IgawAdbrix.retention("rejected_match_req");
                        weakActivity.get().finish();
                    }
                }, true, true);
            }
        }
    };

    // A profile counts as revealed when it is the viewer's own, the server marked it revealed, a
    // match request was passed in, or a DbMatch row exists for the user. The last check queries
    // the database on every call. Unrevealed profiles get blurred pictures, a relative age, no
    // like button and a prompt instead of the video.
    private boolean isRevealed() {
        if (isMe) {
            return true;
        }
        if (dbUser.revealed) {
            return true;
        }
        if (dbMatchReq != null) {
            return true;
        }
        DbMatch dbMatch = new Select().from(DbMatch.class).where("userId = ?", dbUser.userId).executeSingle();
        return dbMatch != null;
    }

    private void notifNewMatch(Intent intent) {
        Assert.assertNotNull(intent);

        // A missing extra reads as 0L. equals compares the boxed ids, so only a match with this
        // profile's user refreshes the bottom bar.
        Long opponentUserId = new Long(intent.getLongExtra("opponentUserId", 0L));
        if (dbUser.userId.equals(opponentUserId)) {
            updateBottomViewGroup();
        }
    }

    // Stretches the header picture while the scroll view is pulled past its top and keeps it
    // centred. On a 1080 px display pulled 200 px: height is 1280, width is max(1280, 1080) =
    // 1280, and both margins are 540 - 640 = -100. Overlay controls fade linearly over half the
    // header height, so alpha is 1 - 200/540 ≈ 0.63 here, and 0 from 540 px on.
    private void updateProfilePicSize(boolean needsAnimation) {
        if (form_scrollview_overScrollAmount > 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)profilepic_imageview.getLayoutParams();

            layoutParams.height = defaultProfilePicViewHeight + form_scrollview_overScrollAmount;
            layoutParams.width = Math.max(layoutParams.height, form_scrollview_width);
            layoutParams.topMargin = defaultProfilePicViewHeight / 2 - layoutParams.height / 2;
            layoutParams.leftMargin = form_scrollview_width / 2 - layoutParams.width / 2;

            profilepic_imageview.setLayoutParams(layoutParams);
            profilegif_imageview.setLayoutParams(layoutParams);

            int alphaOverscrolledAmount = (int)(defaultProfilePicViewHeight / 2.0f);
            float alpha = form_scrollview_overScrollAmount < alphaOverscrolledAmount ? 1.0f - ((float)form_scrollview_overScrollAmount / (float)alphaOverscrolledAmount) : 0.0f;
            navbarback_viewgroup.setAlpha(alpha);
            more_viewgroup.setAlpha(alpha);
            profileintrotext_viewgroup.setAlpha(alpha);
            profilepicbottom_viewgroup.setAlpha(alpha);
        } else {
            if (needsAnimation) {
                // ViewPropertyObjectAnimator animates layout size and margins, which View.animate
                // does not cover.
                ViewPropertyObjectAnimator.animate(profilepic_imageview).height(defaultProfilePicViewHeight).width(form_scrollview_width).topMargin(0).leftMargin(0).start();
                ViewPropertyObjectAnimator.animate(profilegif_imageview).height(defaultProfilePicViewHeight).width(form_scrollview_width).topMargin(0).leftMargin(0).start();

                navbarback_viewgroup.animate().alpha(1.0f).start();
                more_viewgroup.animate().alpha(1.0f).start();
                profileintrotext_viewgroup.animate().alpha(1.0f).start();
                profilepicbottom_viewgroup.animate().alpha(1.0f).start();
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)profilepic_imageview.getLayoutParams();
                layoutParams.height = defaultProfilePicViewHeight;
                layoutParams.width = form_scrollview_width;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;

                profilepic_imageview.setLayoutParams(layoutParams);
                profilegif_imageview.setLayoutParams(layoutParams);

                navbarback_viewgroup.setAlpha(1.0f);
                more_viewgroup.setAlpha(1.0f);

                profilepicbottom_viewgroup.setAlpha(1.0f);
            }
        }
    }

    // Rebuilds the keyword chips from dbUser.keywords, a ;-separated string, into rows of
    // horizontal LinearLayouts that wrap once a row gets wider than the form. The section is
    // hidden on others' profiles that have no keywords; on one's own profile it always shows, for
    // the add chip.
    private void updateKeywordViewGroup() {
        keywordbuttons_viewgroup.removeAllViews();

        String[] keywordArr = null;
        if (!CUtil.isEmptyString(dbUser.keywords)) {
            keywordArr = dbUser.keywords.split(";");
        }
        int keywordCount;
        if (keywordArr != null && keywordArr.length > 0 || isMe) {
            keyword_viewgroup.setVisibility(View.VISIBLE);
        } else {
            keyword_viewgroup.setVisibility(View.GONE);
            return;
        }

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        Typeface typeface = CUtil.getHelveticaThinFont(this);
        int textColor = 0xFF5F4C51;
        int btnHeight = CUtil.pxFromDp(this, KEYWORD_BTN_HEIGHT);
        int btnHorzPadding = CUtil.pxFromDp(this, KEYWORD_BTN_HORZ_GAP + 3);

        keywordCount = 0;
        if (keywordArr != null) {
            keywordCount = keywordArr.length;
        }
        // The row limit is the display width minus the form's horizontal padding on both sides.
        int maxBtnViewGroupWidth = CUtil.getDisplayWidth(this) - getResources().getDimensionPixelSize(R.dimen.profile_activity_form_filed_horz_padding) * 2;
        CSingleClickListener onClickListener = new CSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                weakActivity.get().onClickKeywordButton((CButtonTextView)view);
            }
        };

        LinearLayout.LayoutParams horz_buttons_viewgroup_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout horz_buttons_viewgroup = new LinearLayout(CProfileActivity.this);
        horz_buttons_viewgroup.setOrientation(LinearLayout.HORIZONTAL);
        keywordbuttons_viewgroup.addView(horz_buttons_viewgroup, horz_buttons_viewgroup_params);

        // The "add" button takes the first slot for the own profile
        if (isMe) {
            keywordCount++;
        }
        // The total number of chips, add chip included, is capped at MAX_VISIBLE_KEYWORDS. For
        // example, on one's own profile with keywords a;b;c there are 4 slots: slot 0 is the add
        // chip, and slots 1 to 3 show keywordArr[0] to keywordArr[2].
        keywordCount = Math.min(keywordCount, CConfig.MAX_VISIBLE_KEYWORDS);

        for (int i = 0; i < keywordCount; i++) {
            final CButtonTextView keywordButtonTextView = new CButtonTextView(CProfileActivity.this);
            keywordButtonTextView.setTag(KEYWORD_BTN_TAG_NORMAL);
            keywordButtonTextView.setBackgroundResource(R.drawable.meet_btn_keyword_normal);
            keywordButtonTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            keywordButtonTextView.setMaxLines(1);
            keywordButtonTextView.setTypeface(typeface);
            keywordButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            keywordButtonTextView.setTextColor(textColor);
            keywordButtonTextView.setPadding(btnHorzPadding, 0, btnHorzPadding, 0);
            keywordButtonTextView.setOnClickListener(onClickListener);
            // For the owner, index i - 1 skips past the add chip. For others, i maps straight onto
            // the array.
            if (isMe) {
                if (i == 0) {
                    keywordButtonTextView.setTag(KEYWORD_BTN_TAG_ADD);
                    keywordButtonTextView.setBackgroundResource(R.drawable.meet_btn_keyword_add);
                    keywordButtonTextView.setTypeface(CUtil.getHelveticaFont(this));
                    keywordButtonTextView.setTextColor(Color.WHITE);
                    keywordButtonTextView.setText(getString(R.string.add_keyword));
                } else {
                    keywordButtonTextView.setText(keywordArr[i - 1]);
                }
            } else {
                keywordButtonTextView.setText(keywordArr[i]);
            }

            LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, btnHeight);
            // Every chip except the first in a row gets a left gap.
            if (horz_buttons_viewgroup.getChildCount() > 0) {
                button_params.leftMargin = KEYWORD_BTN_HORZ_GAP;
            }
            horz_buttons_viewgroup.addView(keywordButtonTextView, button_params);

            // Wrap to a new row when the current row gets wider than the form
            horz_buttons_viewgroup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (horz_buttons_viewgroup.getMeasuredWidth() > maxBtnViewGroupWidth) {
                // The chip that caused the overflow is taken out and moved into a fresh row, where
                // it starts with no left margin. The new row gets KEYWORD_BTN_VERT_GAP as its top
                // margin through the shared params object.
                boolean reuseButton = horz_buttons_viewgroup.getChildCount() > 0;
                if (reuseButton) {
                    horz_buttons_viewgroup.removeView(keywordButtonTextView);
                }

                horz_buttons_viewgroup = new LinearLayout(CProfileActivity.this);
                horz_buttons_viewgroup.setOrientation(LinearLayout.HORIZONTAL);

                horz_buttons_viewgroup_params.topMargin = KEYWORD_BTN_VERT_GAP;
                keywordbuttons_viewgroup.addView(horz_buttons_viewgroup, horz_buttons_viewgroup_params);

                if (reuseButton) {
                    button_params.leftMargin = 0;
                    horz_buttons_viewgroup.addView(keywordButtonTextView, button_params);
                }
            }
        }
    }

    // Decides which buttons over the picture show. Play shows when a video exists, like for
    // others' revealed profiles, and block for others whose matchReqStatus is empty. Spacers
    // appear only when two or more buttons show: playgap when play is shown, blockgap when block
    // is shown. For example, play plus like shows only playgap.
    private void updateProfileBottomViewGroup() {
        play_viewgroup.setVisibility(CUtil.isEmptyString(dbUser.profileVidS3) ? View.GONE : View.VISIBLE);
        like_viewgroup.setVisibility(!isMe && isRevealed() ? View.VISIBLE : View.GONE);
        block_viewgroup.setVisibility(!isMe && CUtil.isEmptyString(dbUser.matchReqStatus) ? View.VISIBLE : View.GONE);
        if (block_viewgroup.getVisibility() == View.VISIBLE) {
            boolean shallBlock = !CUtil.safeBool(dbUser.blocked);
            if (shallBlock) {
                blockicon_view.setBackground(ContextCompat.getDrawable(this, R.drawable.meet_btn_block));
            } else {
                blockicon_view.setBackground(ContextCompat.getDrawable(this, R.drawable.meet_btn_unblock));
            }
        }
        int numVisiblePlayButtons = 0;
        numVisiblePlayButtons += play_viewgroup.getVisibility() == View.VISIBLE ? 1 : 0;
        numVisiblePlayButtons += like_viewgroup.getVisibility() == View.VISIBLE ? 1 : 0;
        numVisiblePlayButtons += block_viewgroup.getVisibility() == View.VISIBLE ? 1 : 0;

        playgap_view.setVisibility(View.GONE);
        blockgap_view.setVisibility(View.GONE);
        if (numVisiblePlayButtons > 1) {
            if (play_viewgroup.getVisibility() == View.VISIBLE) {
                playgap_view.setVisibility(View.VISIBLE);
            }
            if (block_viewgroup.getVisibility() == View.VISIBLE) {
                blockgap_view.setVisibility(View.VISIBLE);
            }
        }
    }

    // The like counter shows only for a non-zero count. The like handler fades it in when the
    // count leaves zero.
    private void updateNameViewGroup() {
        if (dbUser.numLikes != 0) {
            numlikes_viewgroup.setVisibility(View.VISIBLE);
            numlikes_textview.setText(String.valueOf(dbUser.numLikes));
        } else {
            numlikes_viewgroup.setVisibility(View.GONE);
        }
    }

    // Chooses the bottom bar state; the first matching case wins. Own profile: edit intro. An
    // existing match hides the bar. A pending incoming request with answers shows accept and
    // reject. An accepted request hides the bar. An outgoing pending request shows a disabled
    // waiting label. An Accepted status hides the bar. Unanswered questions show the quiz button.
    // A blocked user hides the bar. Otherwise a send-request button shows.
    private void updateBottomViewGroup() {
        String firstName = dbUser.firstName != null ? dbUser.firstName : dbUser.lastName;

        DbMatch dbMatch = null;
        // The DbMatch lookup is skipped only when the opener is a CMainActivity showing the
        // request tab. In that case dbMatch stays null and the match case cannot apply. A null or
        // other opener always runs the lookup.
        if (fromWeakActivity.get() == null || !(fromWeakActivity.get() instanceof CMainActivity) || ((CMainActivity)fromWeakActivity.get()).getSelectedTabIndex() != CMiscTypes.TabIndex.REQ) {
            dbMatch = new Select().from(DbMatch.class).where("userId = ? AND (referencedByMatchsFrag = 1 OR referencedByChatActivity = 1)", dbUser.userId).executeSingle();
        }

        bottom_viewgroup.setVisibility(View.VISIBLE);

        // Everything is reset first, so each call starts from the same state whatever the previous
        // call left behind.
        bottombutton_viewgroup.setVisibility(View.GONE);
        bottombutton_viewgroup.setClickable(true);
        bottombutton_imageview.setVisibility(View.GONE);
        bottombutton_imageview.setImageDrawable(null);
        bottombutton_textview.setText(null);
        acceptbutton_viewgroup.setVisibility(View.GONE);
        rejectbutton_viewgroup.setVisibility(View.GONE);

        if (isMe) {
            bottombutton_viewgroup.setVisibility(View.VISIBLE);
            bottombutton_viewgroup.setBackgroundColor(ContextCompat.getColor(this, R.color.global_tint_color));
            bottombutton_imageview.setVisibility(View.VISIBLE);
            bottombutton_imageview.setImageResource(R.drawable.meet_btn_write);
            bottombutton_textview.setText(R.string.input_intro_text);
        } else {
            if (dbMatch != null) {
                bottom_viewgroup.setVisibility(View.GONE);
            } else if (dbMatchReqAnswers != null && dbMatchReq != null && dbMatchReq.status.equals("Pending")) {
                acceptbutton_viewgroup.setVisibility(View.VISIBLE);
                rejectbutton_viewgroup.setVisibility(View.VISIBLE);
            } else if (dbMatchReq != null && dbMatchReq.status.equals("Accepted")) {
                bottom_viewgroup.setVisibility(View.GONE);
            } else if (dbMatchReq == null && dbUser.matchReqStatus != null && dbUser.matchReqStatus.equals("Pending")) {
                bottombutton_viewgroup.setVisibility(View.VISIBLE);
                bottombutton_viewgroup.setClickable(false);
                bottombutton_viewgroup.setBackgroundColor(0xFF34C094);
                bottombutton_textview.setText(String.format(getString(R.string.waiting_for_response_from), firstName));
            } else if (dbUser.matchReqStatus != null && dbUser.matchReqStatus.equals("Accepted")) {
                bottom_viewgroup.setVisibility(View.GONE);
            } else if (dbUser.needToAnswer) {
                bottombutton_viewgroup.setVisibility(View.VISIBLE);
                bottombutton_viewgroup.setBackgroundColor(ContextCompat.getColor(this, R.color.global_tint_color));
                bottombutton_imageview.setVisibility(View.VISIBLE);
                bottombutton_imageview.setImageResource(R.drawable.meet_btn_question);
                bottombutton_textview.setText(String.format(getString(R.string.answer_questions), firstName));
            } else if (CUtil.safeBool(dbUser.blocked)) {
                bottom_viewgroup.setVisibility(View.GONE);
            } else {
                bottombutton_viewgroup.setVisibility(View.VISIBLE);
                bottombutton_viewgroup.setBackgroundColor(ContextCompat.getColor(this, R.color.global_tint_color));
                bottombutton_imageview.setVisibility(View.VISIBLE);
                bottombutton_imageview.setImageResource(R.drawable.meet_btn_cupidarrow);
                bottombutton_textview.setText(String.format(getString(R.string.send_match_request), firstName));
            }
        }

        // The placeholder copies the bar's visibility, so the scroll content reserves space for
        // the bar exactly when the bar shows.
        bottomplaceholder_view.setVisibility(bottom_viewgroup.getVisibility());
    }

    // Opens CVideoActivity with the URL that getCfUsrUri builds from profileVidS3. When that URL
    // is empty, nothing opens. The profile colour is passed along only when it is set.
    private void playVideo() {
        String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profileVidS3);
        if (CUtil.isEmptyString(url)) {
            return;
        }
        Intent intent = new Intent(this, CVideoActivity.class);
        intent.putExtra("title", CUtil.getFullName(this, dbUser.firstName, dbUser.lastName));
        intent.putExtra("videoUri", url);
        if (!CUtil.isEmptyString(dbUser.profileColor)) {
            intent.putExtra("profileColor", dbUser.profileColor);
        }
        startActivity(intent);
        CVideoActivity.overridePendingTransition(this, true);
    }

    // Captures the current screen as a bitmap and hands it, together with dbUser, to
    // CQuizAnswerActivity through the intent object registry, then plays that screen's opening
    // transition.
    private void answerQuestions() {
        View rootView = CUtil.getContentView(this);
        Assert.assertNotNull(rootView);

        Bitmap bgrBitmap = CUtil.getBitmapFromView(rootView);

        CQuizAnswerActivity.IntentObjectParam intentObjectParam = new CQuizAnswerActivity.IntentObjectParam();
        intentObjectParam.dbUser = dbUser;
        intentObjectParam.bgrBitmap = bgrBitmap;

        String intentParamKey = CUtil.putIntentObjectParam(intentObjectParam);
        Intent intent = new Intent(this, CQuizAnswerActivity.class);
        intent.putExtra("intentParamKey", intentParamKey);
        startActivity(intent);
        CQuizAnswerActivity.overridePendingTransition(this, true);
    }

    // Called after matchreq/new has been saved. It redraws both button areas, then shows a Crouton
    // for 3500 ms that a tap hides early.
    private void didSendMatchRequest() {
        updateProfileBottomViewGroup();
        updateBottomViewGroup();

        String firstName = dbUser.firstName != null ? dbUser.firstName : dbUser.lastName;
        String text = String.format(getString(R.string.sent_match_request_to), firstName);

        int imageWidth = CUtil.pxFromDp(this, 20.0f);
        final Style style = new Style.Builder()
                .setFontName("HelveticaNeue.ttf")
                .setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
                .setTextSize(13)
                .setTextColor(android.R.color.white)
                .setBackgroundColor(R.color.global_tint_color_80percent)
                .setImageResource(R.drawable.meet_toast_smile)
                .setImageSize(imageWidth, imageWidth)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setPaddingInPixels(CUtil.pxFromDp(this, 16.0f)).build();

        Configuration.Builder builder = new Configuration.Builder()
                .setDuration(3500);
        // From Lollipop on, the Crouton is moved down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setTopMargin(CUtil.getStatusBarHeight(this));
        }

        final Crouton crouton = Crouton.makeText(CProfileActivity.this, text, style);
        crouton.setConfiguration(builder.build());
        crouton.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                crouton.hide();
            }
        });
        crouton.show();

        // After the confirmation, CUtil.alertPushNotifDisabled runs and IgawAdbrix.retention
        // receives the event name sent_match_req.
        CUtil.alertPushNotifDisabled(this, false);
        IgawAdbrix.retention("sent_match_req");
    }

    // Loads the user's quiz through quiz/get. Meanwhile the three buttons over the picture are
    // greyed to 0.3 alpha and made unclickable, and a loading indicator shows.
    private void getQuizInfo() {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        for (ViewGroup viewGroup : profilePicBottomButtons) {
            viewGroup.setClickable(false);
            viewGroup.setAlpha(0.3f);
        }
        bottomloading_viewgroup.setVisibility(View.VISIBLE);
        bottomloading_indicatorview.setVisibility(View.VISIBLE);

        XmlQuizGetParam xmlQuizGetParam = new XmlQuizGetParam();
        xmlQuizGetParam.hostUserId = dbUser.userId;
        CClient.getInstance().callAPI("quiz/get", xmlQuizGetParam, XmlQuizGetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                CProfileActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                XmlQuizGetOk xmlQuizGetOk = (XmlQuizGetOk) xmlApiOk;
                ActiveAndroid.beginTransaction();
                try {
                    CData.getInstance().saveQuizGetOk(activity, xmlQuizGetOk);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // The buttons become clickable immediately. A custom Animation on their parent
                // then raises each button's alpha from 0.3 to 1.0 over 300 ms; halfway through,
                // alpha is 0.3 + 0.7 × 0.5 = 0.65.
                for (ViewGroup viewGroup : activity.profilePicBottomButtons) {
                    viewGroup.setClickable(true);
                }
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        CProfileActivity profileActivity = weakActivity.get();
                        if (profileActivity == null) {
                            return;
                        }
                        for (ViewGroup button : profileActivity.profilePicBottomButtons) {
                            button.setAlpha(0.3f + 0.7f * interpolatedTime);
                        }
                    }
                };
                animation.setDuration(300);
                activity.profilepicbottom_viewgroup.startAnimation(animation);

                activity.bottomloading_viewgroup.setVisibility(View.GONE);
                activity.bottomloading_indicatorview.setVisibility(View.INVISIBLE);
            }
            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                // Both error paths go to getQuizInfoFailed while the activity still exists.
                // Otherwise true is returned and no UI is shown.
                return weakActivity.get() != null ? weakActivity.get().getQuizInfoFailed(errorReason) : true;
            }
            @Override
            public boolean onFailure() {
                return weakActivity.get() != null ? weakActivity.get().getQuizInfoFailed(null) : true;
            }
        }, false, false);
    }

    // Incorrect Argument and Inconsistent Data mean the quiz cannot be loaded. The alert for them
    // flags needsRefreshMeetFrag when dismissed and closes the screen. Any other error, including
    // a failure passed as null, offers a retry that calls getQuizInfo again. The method always
    // returns true to CClient.
    private boolean getQuizInfoFailed(String errorReason) {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);
        if (errorReason != null && (errorReason.equals("Incorrect Argument") || errorReason.equals("Inconsistent Data"))) {
            CAlertView alertView = new CAlertView(CProfileActivity.this, CAlertView.STYLE_ERROR);
            alertView.setShouldDismissOnTapOutside(true);
            alertView.setTitle(null, getString(R.string.data_not_exists));
            alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    DbSetting dbSetting = CData.getInstance().getSetting();
                    Assert.assertNotNull(dbSetting);
                    dbSetting.needsRefreshMeetFrag = true;
                    dbSetting.save();
                    if (weakActivity.get() != null) {
                        weakActivity.get().finish();
                    }
                }
            });
            alertView.show();
        } else {
            CAlertView alertView = new CAlertView(CProfileActivity.this, CAlertView.STYLE_ERROR);
            alertView.setShouldDismissOnTapOutside(false);
            // Tapping outside does not close this alert, so the user has to retry.
            alertView.setTitle(getString(R.string.network_error), getString(R.string.no_response_from_server));
            alertView.addButton(getString(R.string.retry), new CSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    CProfileActivity activity = weakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    activity.getQuizInfo();
                }
            });
            alertView.show();
        }
        return true;
    }

    // Adds one keyword through user/addkeyword. Empty input just closes the dialog. Otherwise the
    // keyword is trimmed and, if longer than MAX_KEYWORD_MSG_LEN, cut to that length and followed
    // by "...". The dialog stays open until the reply arrives.
    private void addKeyword(final String keyword, final CAlertView alertView) {
        Assert.assertNotNull(keyword);
        Assert.assertNotNull(alertView);

        if (CUtil.isEmptyString(keyword)) {
            alertView.dismiss();
            return;
        }

        String newKeyword = keyword.trim();
        if (newKeyword.length() > CConfig.MAX_KEYWORD_MSG_LEN) {
            newKeyword = String.format("%s...", newKeyword.substring(0, CConfig.MAX_KEYWORD_MSG_LEN));
        }

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);
        final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
        final String finalKeyword = newKeyword;

        ArrayList<XmlKeyword> keywords = new ArrayList<>();
        keywords.add(new XmlKeyword(newKeyword));

        XmlUserAddKeywordParam xmlUserAddKeywordParam = new XmlUserAddKeywordParam();
        xmlUserAddKeywordParam.keywords = keywords;
        CClient.getInstance().callAPI("user/addkeyword", xmlUserAddKeywordParam, XmlUserAddKeywordOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);
                if (weakAlertView.get() == null) {
                    return;
                }
                CProfileActivity activity = weakActivity.get();
                if (activity == null) {
                    weakAlertView.get().dismiss();
                    return;
                }

                // The new keyword goes to the front of the stored list. For example, old keywords
                // b;c plus a give a;b;c. With no old keywords, it is stored alone.
                String oldKeywordsStr = activity.dbUser.keywords;
                String newKeywordsStr = finalKeyword;
                if (!CUtil.isEmptyString(oldKeywordsStr)) {
                    String[] keywordArr = oldKeywordsStr.split(";");
                    List<String> keywordList = new ArrayList<>(Arrays.asList(keywordArr));
                    keywordList.add(0, finalKeyword);
                    newKeywordsStr = TextUtils.join(";", keywordList);
                }
                activity.dbUser.keywords = newKeywordsStr;
                activity.dbUser.save();

                // Redrawing and dismissal are posted to a Handler instead of running inline. Both
                // are skipped if the dialog no longer exists, and the redraw is also skipped if
                // the activity is gone.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakAlertView.get() != null) {
                            if (weakActivity.get() != null) {
                                weakActivity.get().updateKeywordViewGroup();
                            }
                            weakAlertView.get().dismiss();
                        }
                    }
                });
            }
            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                if (weakAlertView.get() != null) {
                    weakAlertView.get().dismiss();
                }
                // Errors and failures only close the dialog, and false is returned to CClient.
                // Nothing is stored locally.
                return false;
            }
            @Override
            public boolean onFailure() {
                if (weakAlertView.get() != null) {
                    weakAlertView.get().dismiss();
                }
                return false;
            }
        }, false, false);
    }

    // Removes one keyword through user/delkeyword, then deletes it from the stored ;-list.
    // List.remove drops only the first equal entry, so a;b;a minus a gives b;a.
    private void deleteKeyword(final String keyword, final CAlertView alertView) {
        Assert.assertNotNull(keyword);
        Assert.assertNotNull(alertView);

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);
        final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);

        ArrayList<XmlKeyword> keywords = new ArrayList<>();
        keywords.add(new XmlKeyword(keyword));

        XmlUserDelKeywordParam xmlUserDelKeywordParam = new XmlUserDelKeywordParam();
        xmlUserDelKeywordParam.keywords = keywords;
        CClient.getInstance().callAPI("user/delkeyword", xmlUserDelKeywordParam, XmlUserDelKeywordOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);
                if (weakAlertView.get() == null) {
                    return;
                }
                CProfileActivity activity = weakActivity.get();
                if (activity == null) {
                    weakAlertView.get().dismiss();
                    return;
                }

                String oldKeywordsStr = activity.dbUser.keywords;
                String newKeywordsStr = oldKeywordsStr;
                if (!CUtil.isEmptyString(oldKeywordsStr)) {
                    String[] keywordArr = oldKeywordsStr.split(";");
                    List<String> keywordList = new ArrayList<>(Arrays.asList(keywordArr));
                    keywordList.remove(keyword);
                    newKeywordsStr = TextUtils.join(";", keywordList);
                }
                activity.dbUser.keywords = newKeywordsStr;
                activity.dbUser.save();

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakAlertView.get() != null) {
                            if (weakActivity.get() != null) {
                                weakActivity.get().updateKeywordViewGroup();
                            }
                            weakAlertView.get().dismiss();
                        }
                    }
                });
            }
            @Override
            public boolean onApiError(String errorReason, String errorExtra, String alertTitle, String alertMessage) {
                if (weakAlertView.get() != null) {
                    weakAlertView.get().dismiss();
                }
                return false;
            }
            @Override
            public boolean onFailure() {
                if (weakAlertView.get() != null) {
                    weakAlertView.get().dismiss();
                }
                return false;
            }
        }, false, false);
    }

    // Sends the intro text through user/set. Empty input is sent as an empty string, which clears
    // the intro. Otherwise the text is trimmed and, if longer than MAX_INTRO_TEXT_LEN, cut to that
    // length and followed by "...". The value actually sent is kept for the UI update.
    private void setIntroText(String introText) {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
        if (CUtil.isEmptyString(introText)) {
            xmlUserSetParam.introText = "";
        } else {
            String newIntroText = introText.trim();
            if (newIntroText.length() > CConfig.MAX_INTRO_TEXT_LEN) {
                newIntroText = String.format("%s...", newIntroText.substring(0, CConfig.MAX_INTRO_TEXT_LEN));
            }
            xmlUserSetParam.introText = newIntroText;
            introText = newIntroText;
        }

        final String finalIntroText = introText;
        CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                CProfileActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                ActiveAndroid.beginTransaction();
                try {
                    CData.getInstance().saveUserSetOk(xmlUserSetOk);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // When the intro is cleared, the overlay fades out if it was showing, and the text
                // is emptied when the animation ends. A new text is set at once and faded in only
                // if the overlay was hidden.
                if (CUtil.isEmptyString(finalIntroText)) {
                    if (activity.profileintro_viewgroup.getVisibility() != View.VISIBLE) {
                        activity.profileintrotext_textview.setText(null);
                    } else {
                        activity.profileintro_viewgroup.clearAnimation();
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setInterpolator(new AccelerateInterpolator());
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setFillAfter(true);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                CProfileActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return;
                                }

                                activity.profileintrotext_textview.setText(null);
                                activity.profileintro_viewgroup.setVisibility(View.INVISIBLE);
                                activity.profileintrotext_viewgroup.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        activity.profileintro_viewgroup.startAnimation(alphaAnimation);
                    }
                } else {
                    activity.profileintrotext_textview.setText(finalIntroText);
                    if (activity.profileintro_viewgroup.getVisibility() != View.VISIBLE) {
                        activity.profileintro_viewgroup.setVisibility(View.VISIBLE);
                        activity.profileintrotext_viewgroup.setVisibility(View.VISIBLE);

                        activity.profileintro_viewgroup.clearAnimation();
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setInterpolator(new AccelerateInterpolator());
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setFillAfter(true);
                        activity.profileintro_viewgroup.startAnimation(alphaAnimation);
                    }
                }
            }
        }, true, true);
    }

    // Report dialog. An empty message keeps the dialog open and sends nothing. On send, the user
    // is blocked first and report/new is posted only after the block succeeds. The target id and
    // the confirmation text are taken from dbUser before the dialog opens.
    private void report() {
        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        final CAlertView alertView = new CAlertView(CProfileActivity.this, R.drawable.meet_alert_vital, ContextCompat.getColor(CProfileActivity.this, R.color.alertview_negative_color), Color.WHITE);
        final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
        alertView.setShouldDismissOnTapOutside(false);
        alertView.setTitle(getString(R.string.report_title), getString(R.string.report_desc));
        final EditText editText = alertView.getEditText();
        editText.setVisibility(View.VISIBLE);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setHint(R.string.report_input);

        final Long targetUserId = dbUser.userId;
        final String fullName = CUtil.getFullName(CProfileActivity.this, dbUser.firstName, dbUser.lastName);
        final String reportCompleteMsg = String.format(getString(R.string.report_complete), fullName);
        alertView.addButton(getString(R.string.report), new CSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (weakActivity.get() == null || weakAlertView.get() == null) {
                    return;
                }
                EditText editText = weakAlertView.get().getEditText();
                String msg = editText.getText().toString().trim();
                if (CUtil.isEmptyString(msg)) {
                    return;
                }
                // Messages longer than MAX_REPORT_MSG_LEN are cut to that length and followed by
                // "...", the same rule used for match request messages.
                if (msg.length() > CConfig.MAX_REPORT_MSG_LEN) {
                    msg = String.format("%s...", msg.substring(0, CConfig.MAX_REPORT_MSG_LEN));
                }
                final String reportMsg = msg;

                XmlUserBlockParam xmlUserBlockParam = new XmlUserBlockParam();
                xmlUserBlockParam.targetUserId = targetUserId;
                CClient.getInstance().callAPI("user/block", xmlUserBlockParam, XmlUserBlockOk.class, new CClient.CallApiListener() {
                    @Override
                    public void onApiOk(Object xmlApiOk) {
                        Assert.assertNotNull(xmlApiOk);
                        if (weakActivity.get() == null) {
                            return;
                        }
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserBlockOk(weakActivity.get().dbUser);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        weakActivity.get().updateProfileBottomViewGroup();

                        XmlReportNewParam xmlReportNewParam = new XmlReportNewParam();
                        xmlReportNewParam.targetUserId = targetUserId;
                        xmlReportNewParam.msg = reportMsg;
                        CClient.getInstance().callAPI("report/new", xmlReportNewParam, XmlReportNewOk.class, new CClient.CallApiListener() {
                            @Override
                            public void onApiOk(Object xmlApiOk) {
                                Assert.assertNotNull(xmlApiOk);
                                if (weakActivity.get() == null) {
                                    return;
                                }
                                CUtil.showToast(weakActivity.get(), reportCompleteMsg, CConfig.TOAST_DISPLAY_AFTER);

                                // Same exit as a plain block: a visible reject button triggers the
                                // reject branch, otherwise the screen goes back.
                                if (weakActivity.get().rejectbutton_viewgroup.getVisibility() == View.VISIBLE) {
                                    weakActivity.get().onClickListener.onSingleClick(weakActivity.get().rejectbutton_viewgroup);
                                } else {
                                    weakActivity.get().onBackPressed();
                                }
                            }
                        }, true, true);
                    }
                }, true, true);
            }
        });
        alertView.addCloseButton(getString(R.string.cancel));
        alertView.show();
    }

    // Keyword chip tap. On one's own profile, a normal chip asks whether to delete it and the add
    // chip asks for a new keyword; both dialogs stay open until addKeyword or deleteKeyword
    // dismisses them. On others' profiles, the chip's text is copied to the clipboard and a toast
    // confirms it.
    private void onClickKeywordButton(final CButtonTextView keywordButtonTextView) {
        Assert.assertNotNull(keywordButtonTextView);

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        final String keyword = keywordButtonTextView.getText().toString();
        if (isMe) {
            // getTag returns the Integer stored in updateKeywordViewGroup, which the cast unboxes.
            if ((int)keywordButtonTextView.getTag() == KEYWORD_BTN_TAG_NORMAL) {
                CAlertView alertView = new CAlertView(CProfileActivity.this, R.drawable.meet_alert_question, ContextCompat.getColor(CProfileActivity.this, R.color.alertview_negative_color), Color.WHITE);
                final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
                alertView.setShouldDismissOnTapOutside(false);
                alertView.setNoHideOnClick(true);
                alertView.setTitle(null, String.format(getString(R.string.ask_delete_keyword), keyword));
                alertView.addButton(getString(R.string.delete), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakActivity.get() == null || weakAlertView.get() == null) {
                            return;
                        }
                        weakActivity.get().deleteKeyword(keyword, weakAlertView.get());
                    }
                });
                alertView.addButton(getString(R.string.cancel), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakActivity.get() == null || weakAlertView.get() == null) {
                            return;
                        }
                        weakAlertView.get().dismiss();
                    }
                });
                alertView.show();
            } else if ((int)keywordButtonTextView.getTag() == KEYWORD_BTN_TAG_ADD) {
                final CAlertView alertView = new CAlertView(CProfileActivity.this, R.drawable.meet_alert_add, ContextCompat.getColor(CProfileActivity.this, R.color.global_tint_color), Color.WHITE);
                final WeakReference<CAlertView> weakAlertView = new WeakReference<>(alertView);
                alertView.setShouldDismissOnTapOutside(false);
                alertView.setNoHideOnClick(true);
                alertView.setTitle(getString(R.string.add_keyword), getString(R.string.add_keyword_desc));
                final EditText editText = alertView.getEditText();
                editText.setVisibility(View.VISIBLE);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                alertView.addButton(getString(R.string.done), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakActivity.get() == null || weakAlertView.get() == null) {
                            return;
                        }
                        final EditText editText = weakAlertView.get().getEditText();
                        String keyword = editText.getText().toString().trim();
                        weakActivity.get().addKeyword(keyword, weakAlertView.get());
                    }
                });
                alertView.addButton(getString(R.string.cancel), new CSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (weakActivity.get() == null || weakAlertView.get() == null) {
                            return;
                        }
                        weakAlertView.get().dismiss();
                    }
                });
                alertView.show();
            }
        } else {
            CUtil.copyTextToClipboard(this, keyword);
            CUtil.showToast(this, R.string.keyword_copied_to_clipboard, CConfig.TOAST_DISPLAY_AFTER);
        }
    }

    // Back runs the base handling first and then plays the back sound.
    @Override
    public void didBack() {
        super.didBack();

        CUtil.playAudio(R.raw.meet_back);
    }

    // Closing uses the slide-out transition from the static helper.
    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();

        overridePendingTransition(this, false);
    }

    // Registration is limited to the local notifNewMatch action. unregisterLocalBroadcastReceiver
    // removes the same receiver.
    @Override
    protected void registerLocalBroadcastReceiver() {
        super.registerLocalBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter("notifNewMatch");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void unregisterLocalBroadcastReceiver() {
        super.unregisterLocalBroadcastReceiver();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    // Builds the screen from the parked IntentObjectParam. A missing param, opener or user is
    // handled as a data inconsistency, and nothing else is set up.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        setup(new int[]{R.id.navbarback_viewgroup}, false);

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        String intentParamKey = getIntent().getStringExtra("intentParamKey");
        IntentObjectParam intentObjectParam = (IntentObjectParam)CUtil.getIntentObjectParam(intentParamKey);
        if (intentObjectParam == null || intentObjectParam.weakActivity == null || intentObjectParam.dbUser == null) {
            CApp.handleDataInconsistency(this);
            return;
        }

        // The fields are copied from the param; dbMatchReq and dbMatchReqAnswers may be null.
        fromWeakActivity = intentObjectParam.weakActivity;

        dbUser = intentObjectParam.dbUser;
        dbMatchReq = intentObjectParam.dbMatchReq;
        dbMatchReqAnswers = intentObjectParam.dbMatchReqAnswers;

        form_scrollview = (CScrollView)findViewById(R.id.form_scrollview);
        profilepic_viewgroup = (ViewGroup)findViewById(R.id.profilepic_viewgroup);
        profilepicframe_viewgroup = (ViewGroup)findViewById(R.id.profilepicframe_viewgroup);
        profilepic_imageview = (ImageView)findViewById(R.id.profilepic_imageview);
        profilegif_imageview = (ImageView)findViewById(R.id.profilegif_imageview);
        profileintro_viewgroup = (ViewGroup)findViewById(R.id.profileintro_viewgroup);
        profileintrotext_viewgroup = (ViewGroup)findViewById(R.id.profileintrotext_viewgroup);
        profileintrotext_textview = (TextView)findViewById(R.id.profileintrotext_textview);
        profilepicbottom_viewgroup = (ViewGroup)findViewById(R.id.profilepicbottom_viewgroup);
        play_viewgroup = (ViewGroup)findViewById(R.id.play_viewgroup);
        playgap_view = findViewById(R.id.playgap_view);
        like_viewgroup = (ViewGroup)findViewById(R.id.like_viewgroup);
        likeicon_view = findViewById(R.id.likeicon_view);
        blockgap_view = findViewById(R.id.blockgap_view);
        block_viewgroup = (ViewGroup)findViewById(R.id.block_viewgroup);
        blockicon_view = findViewById(R.id.blockicon_view);
        name_viewgroup = (ViewGroup)findViewById(R.id.name_viewgroup);
        name_textview = (TextView)findViewById(R.id.name_textview);
        online_viewgroup = (ViewGroup)findViewById(R.id.online_viewgroup);
        numlikes_viewgroup = (ViewGroup)findViewById(R.id.numlikes_viewgroup);
        numlikes_textview = (TextView)findViewById(R.id.numlikes_textview);
        namesub_textview = (TextView)findViewById(R.id.namesub_textview);
        isnew_textview = (TextView)findViewById(R.id.isnew_textview);
        featured_textview = (TextView)findViewById(R.id.featured_textview);
        namebottom_hairline = findViewById(R.id.namebottom_hairline);
        result_viewgroup = (ViewGroup)findViewById(R.id.result_viewgroup);
        resulttitle_textview = (TextView)findViewById(R.id.resulttitle_textview);
        resultpercent_progressbar = (CircularProgressBar)findViewById(R.id.resultpercent_progressbar);
        resultpercent_textview = (TextView)findViewById(R.id.resultpercent_textview);
        resultanswers_viewgroup = (ViewGroup)findViewById(R.id.resultanswers_viewgroup);
        loc_viewgroup = (ViewGroup)findViewById(R.id.loc_viewgroup);
        loctitle_textview = (TextView)findViewById(R.id.loctitle_textview);
        locdetail_textview = (TextView)findViewById(R.id.locdetail_textview);
        verif_viewgroup = (ViewGroup)findViewById(R.id.verif_viewgroup);
        veriftitle_textview = (TextView)findViewById(R.id.veriftitle_textview);
        verifdetail_textview = (TextView)findViewById(R.id.verifdetail_textview);
        verifquestion_viewgroup = (ViewGroup)findViewById(R.id.verifquestion_viewgroup);
        lang_viewgroup = (ViewGroup)findViewById(R.id.lang_viewgroup);
        langtitle_textview = (TextView)findViewById(R.id.langtitle_textview);
        langdetail_textview = (TextView)findViewById(R.id.langdetail_textview);
        keyword_viewgroup = (ViewGroup)findViewById(R.id.keyword_viewgroup);
        keywordtitle_textview = (TextView)findViewById(R.id.keywordtitle_textview);
        keywordbuttons_viewgroup = (ViewGroup)findViewById(R.id.keywordbuttons_viewgroup);
        bottomplaceholder_view = findViewById(R.id.bottomplaceholder_view);
        more_viewgroup = (ViewGroup)findViewById(R.id.more_viewgroup);
        bottom_viewgroup = (ViewGroup)findViewById(R.id.bottom_viewgroup);
        acceptreject_viewgroup = (ViewGroup)findViewById(R.id.acceptreject_viewgroup);
        acceptbutton_viewgroup = (ViewGroup)findViewById(R.id.acceptbutton_viewgroup);
        acceptbutton_imageview = (ImageView)findViewById(R.id.acceptbutton_imageview);
        acceptbutton_textview = (TextView)findViewById(R.id.acceptbutton_textview);
        rejectbutton_viewgroup = (ViewGroup)findViewById(R.id.rejectbutton_viewgroup);
        rejectbutton_imageview = (ImageView)findViewById(R.id.rejectbutton_imageview);
        rejectbutton_textview = (TextView)findViewById(R.id.rejectbutton_textview);
        bottombutton_viewgroup = (ViewGroup)findViewById(R.id.bottombutton_viewgroup);
        bottombutton_imageview = (ImageView)findViewById(R.id.bottombutton_imageview);
        bottombutton_textview = (TextView)findViewById(R.id.bottombutton_textview);
        bottomloading_viewgroup = (ViewGroup)findViewById(R.id.bottomloading_viewgroup);
        bottomloading_indicatorview = (AVLoadingIndicatorView)findViewById(R.id.bottomloading_indicatorview);

        Typeface typeface = CUtil.getHelveticaThinFont(this);
        name_textview.setTypeface(typeface);
        namesub_textview.setTypeface(typeface);
        loctitle_textview.setTypeface(typeface);
        locdetail_textview.setTypeface(typeface);
        veriftitle_textview.setTypeface(typeface);
        verifdetail_textview.setTypeface(typeface);
        langtitle_textview.setTypeface(typeface);
        langdetail_textview.setTypeface(typeface);
        keywordtitle_textview.setTypeface(typeface);
        resulttitle_textview.setTypeface(typeface);

        typeface = CUtil.getHelveticaMediumFont(this);
        profileintrotext_textview.setTypeface(typeface);

        typeface = CUtil.getHelveticaFont(this);
        numlikes_textview.setTypeface(typeface);
        isnew_textview.setTypeface(typeface);
        featured_textview.setTypeface(typeface);

        // getQuizInfo greys out and restores exactly the buttons in this list.
        profilePicBottomButtons = new ArrayList<>();
        profilePicBottomButtons.add(play_viewgroup);
        profilePicBottomButtons.add(like_viewgroup);
        profilePicBottomButtons.add(block_viewgroup);

        // Comparing with the signed-in id from CClient decides owner mode for the whole screen.
        isMe = dbUser.userId.equals(CClient.getInstance().getMyUserId());

        if (isMe) {
            more_viewgroup.setVisibility(View.GONE);
        }

        form_scrollview_width = CUtil.getDisplayWidth(this);
        // The header is square: its height equals the display width.
        defaultProfilePicViewHeight = form_scrollview_width;

        // Pulling past the top gives a negative deltaY, which is added up as a positive
        // over-scroll amount and applied without animation. Any other delta resets the amount and
        // animates the picture back.
        form_scrollview.setOnOverScrolledListener(new CScrollView.OnOverScrolledListener() {
            @Override
            public void onOverScrolled(CScrollView view, int deltaX, int deltaY) {
                CProfileActivity activity = weakActivity.get();
                CUtil.logDebug(CUtil.getClassName(activity) + " " + CUtil.getMethodName() + " deltaY:" + deltaY);

                if (deltaY < 0) {
                    activity.form_scrollview_overScrollAmount -= deltaY;
                    activity.updateProfilePicSize(false);
                } else {
                    activity.form_scrollview_overScrollAmount = 0;
                    activity.updateProfilePicSize(true);
                }
            }
        });
        // When the finger lifts, any over-scroll is cleared and the picture animates back.
        // Returning false lets the scroll view still handle the touch itself.
        form_scrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                CProfileActivity activity = weakActivity.get();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    CUtil.logDebug(CUtil.getClassName(activity) + " " + CUtil.getMethodName() + " ACTION_UP");
                    int overScrolledAmount = activity.form_scrollview_overScrollAmount;
                    activity.form_scrollview_overScrollAmount = 0;
                    if (overScrolledAmount > 0) {
                        activity.updateProfilePicSize(true);
                    }
                }
                return false;
            }
        });

        navbarback_viewgroup.setOnClickListener(onClickListener);
        more_viewgroup.setOnClickListener(onClickListener);
        profilepic_viewgroup.setOnClickListener(onClickListener);
        play_viewgroup.setOnClickListener(onClickListener);
        like_viewgroup.setOnClickListener(onClickListener);
        block_viewgroup.setOnClickListener(onClickListener);

        // Only the owner can tap the intro overlay to edit it.
        if (isMe) {
            profileintrotext_viewgroup.setOnClickListener(onClickListener);
        }

        verifquestion_viewgroup.setOnClickListener(onClickListener);
        acceptbutton_viewgroup.setOnClickListener(onClickListener);
        rejectbutton_viewgroup.setOnClickListener(onClickListener);
        bottombutton_viewgroup.setOnClickListener(onClickListener);

        // Quiz data is loaded right away when the user is flagged as needing it.
        if (dbUser.needToGetQuizs) {
            getQuizInfo();
        }
    }

    // Last drawn blur state and picture keys. onResume compares against them so that unchanged
    // images are not loaded again.
    private Boolean             lastBlurEnabled;
    private String              lastProfileGifS3;
    private String              lastProfilePicS3;
    // Glide targets of the current loads. They are cleared before new loads start into the same
    // views.
    private Target              target_profilepic_imageview;
    private Target              target_profilegif_imageview;

    // Accumulated pull past the top, in pixels. 0 means the header is at its normal size.
    private int                 form_scrollview_overScrollAmount;

    // Redraws everything from dbUser only when its localModTime has changed since the last draw,
    // which includes the first resume.
    @Override
    public void onResume() {
        super.onResume();

        final WeakReference<CProfileActivity> weakActivity = new WeakReference<>(CProfileActivity.this);

        if (userLocalModTime == null || !userLocalModTime.equals(dbUser.localModTime)) {
            userLocalModTime = dbUser.localModTime;

            updateProfileBottomViewGroup();
            updateBottomViewGroup();

            final int maxSize = CUtil.getDisplayWidth(this);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)profilepic_viewgroup.getLayoutParams();

            // The header is forced to at least the display width in height, through both the
            // minimum height and the layout params.
            if (profilepic_viewgroup.getMinimumHeight() < maxSize) {
                profilepic_viewgroup.setMinimumHeight(maxSize);
            }
            if (layoutParams.height < maxSize) {
                layoutParams.height = maxSize;
                profilepic_viewgroup.setLayoutParams(layoutParams);
            }

            if (CUtil.isEmptyString(dbUser.introText)) {
                profileintrotext_textview.setText(null);

                profileintro_viewgroup.clearAnimation();
                profileintro_viewgroup.setVisibility(View.INVISIBLE);
                profileintrotext_viewgroup.setVisibility(View.INVISIBLE);
            } else {
                profileintrotext_textview.setText(dbUser.introText);

                profileintro_viewgroup.clearAnimation();
                profileintro_viewgroup.setVisibility(View.VISIBLE);
                profileintrotext_viewgroup.setVisibility(View.VISIBLE);
            }

            // Null picture keys become empty strings, so the change check below can compare them
            // with equals.
            boolean nowBlurEnable = !isRevealed();
            if (lastProfileGifS3 == null) {
                lastProfileGifS3 = "";
            }
            if (lastProfilePicS3 == null) {
                lastProfilePicS3 = "";
            }
            String thisProfileGifS3 = dbUser.profileGifS3 != null ? dbUser.profileGifS3 : "";
            String thisProfilePicS3 = dbUser.profilePicS3 != null ? dbUser.profilePicS3 : "";

            // Reload the pictures only when the color, blur state or picture sources changed
            if (dbUser.profileColor == null || lastBlurEnabled == null || lastBlurEnabled != nowBlurEnable || !lastProfileGifS3.equals(thisProfileGifS3) || !lastProfilePicS3.equals(thisProfilePicS3)) {
                // The new state is recorded before loading, so the next resume sees no change.
                lastBlurEnabled = nowBlurEnable;
                lastProfileGifS3 = thisProfileGifS3;
                lastProfilePicS3 = thisProfilePicS3;

                DbSetting dbSetting = CData.getInstance().getSetting();
                Assert.assertNotNull(dbSetting);

                int nowColorInt;
                if (CUtil.isEmptyString(dbUser.profileColor)) {
                    nowColorInt = ContextCompat.getColor(this, R.color.default_profile_color);
                } else {
                    // Color.parseColor accepts the usual #RRGGBB and #AARRGGBB forms. With no
                    // stored colour, the default profile colour resource is used.
                    nowColorInt = Color.parseColor(dbUser.profileColor);
                }
                profilepic_viewgroup.setBackgroundColor(nowColorInt);

                if (target_profilepic_imageview != null) {
                    Glide.clear(target_profilepic_imageview);
                    target_profilepic_imageview = null;
                }
                profilepic_imageview.setImageDrawable(null);
                if (target_profilegif_imageview != null) {
                    Glide.clear(target_profilegif_imageview);
                    target_profilegif_imageview = null;
                }
                profilegif_imageview.setImageDrawable(null);
                // The GIF loads only when one exists and the gifAnimation setting is on. The still
                // picture loads whenever one is present. When the profile is not revealed, both
                // get the same blur transform, sized to the display width.
                boolean doGifAnimation = !CUtil.isEmptyString(dbUser.profileGifS3) && CUtil.safeBool(dbSetting.gifAnimation);
                if (doGifAnimation) {
                    String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profileGifS3);

                    // DiskCacheStrategy.SOURCE makes Glide cache the original download rather than
                    // transformed results.
                    DrawableRequestBuilder<String> targetBuilder = Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    if (nowBlurEnable) {
                        targetBuilder.bitmapTransform(new CBlurTransformation(CProfileActivity.this, PROFILE_PIC_BLUR_RADIUS, PROFILE_PIC_BLUR_SAMPLING, form_scrollview_width, form_scrollview_width));
                    }
                    target_profilegif_imageview = targetBuilder.into(profilegif_imageview);
                }
                if (!CUtil.isEmptyString(dbUser.profilePicS3)) {
                    String url = CS3Mgr.getInstance().getCfUsrUri(dbUser.profilePicS3);

                    DrawableRequestBuilder<String> targetBuilder = Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    if (nowBlurEnable) {
                        targetBuilder.bitmapTransform(new CBlurTransformation(CProfileActivity.this, PROFILE_PIC_BLUR_RADIUS, PROFILE_PIC_BLUR_SAMPLING, form_scrollview_width, form_scrollview_width));
                    }
                    target_profilepic_imageview = targetBuilder.into(profilepic_imageview);
                }
            }

            LatLng latLng = null;
            if (dbUser.locLat != null && dbUser.locLong != null) {
                latLng = new LatLng(dbUser.locLat, dbUser.locLong);
            }

            name_textview.setText(CUtil.getFullName(this, dbUser.firstName, dbUser.lastName));

            isnew_textview.setVisibility(CUtil.safeBool(dbUser.isNew) ? View.VISIBLE : View.GONE);
            featured_textview.setVisibility(CUtil.safeBool(dbUser.featured) ? View.VISIBLE : View.GONE);

            // The owner always sees the online indicator and no age line. For others, it follows
            // isOnline.
            if (isMe) {
                namesub_textview.setVisibility(View.GONE);

                online_viewgroup.setVisibility(View.VISIBLE);
            } else {
                // Revealed profiles show the absolute age and others a relative one. The distance
                // is added after a comma when it could be computed.
                String relativeAge = isRevealed() ? CUtil.getAbsoluteAge(this, dbUser.birthYear, false) : CUtil.getRelativeAge(this, dbUser.birthYear, false);
                String distanceStr = null;
                if (latLng != null) {
                    distanceStr = CUtil.getDistanceFromMe(this, latLng.latitude, latLng.longitude);
                }
                namesub_textview.setText(!CUtil.isEmptyString(distanceStr) ? String.format("%s, %s", relativeAge, distanceStr) : relativeAge);
                namesub_textview.setVisibility(View.VISIBLE);

                online_viewgroup.setVisibility(dbUser.isOnline == true ? View.VISIBLE : View.GONE);
            }
            updateNameViewGroup();

            // INVISIBLE hides the hairline under the name but keeps its space when the answers
            // section follows.
            namebottom_hairline.setVisibility(dbMatchReqAnswers != null && dbMatchReqAnswers.size() > 0 ? View.INVISIBLE : View.VISIBLE);

            if (dbMatchReqAnswers != null && dbMatchReqAnswers.size() > 0) {
                // The answers section is built only while it is not yet visible, so later resumes
                // keep the existing rows.
                if (result_viewgroup.getVisibility() != View.VISIBLE) {
                    int numCorrectAnswers = 0;
                    resultanswers_viewgroup.removeAllViews();
                    if (dbMatchReqAnswers != null) {
                        for (DbMatchReqAnswer dbMatchReqAnswer : dbMatchReqAnswers) {
                            if (dbMatchReqAnswer.answer.equals(dbMatchReqAnswer.correctAnswer)) {
                                numCorrectAnswers++;
                            }
                            CProfileAnswerView profileAnswerView = CProfileAnswerView.newProfileAnswerView(this, resultanswers_viewgroup, dbMatchReqAnswer);
                            resultanswers_viewgroup.addView(profileAnswerView);
                        }
                    }

                    // The percentage uses integer division before converting to float. For
                    // example, 2 correct out of 3 gives 200 / 3 = 66, shown as 66%.
                    float correctPercent = (float)(numCorrectAnswers * 100 / dbMatchReqAnswers.size());
                    resultpercent_progressbar.setProgress(correctPercent);
                    resultpercent_textview.setText(String.format("%d%%", (int)correctPercent));

                    result_viewgroup.setVisibility(View.VISIBLE);
                }
            } else {
                result_viewgroup.setVisibility(View.GONE);
            }

            Locale locale = null;
            // Location shows only when a country code exists. The text comes from cityName,
            // combined with subCityName through address_format when a sub-city is present.
            if (!CUtil.isEmptyString(dbUser.countryCode)) {
                locale = new Locale("", dbUser.countryCode);
            }

            if (locale != null) {
                if (!CUtil.isEmptyString(dbUser.subCityName)) {
                    locdetail_textview.setText(String.format(getString(R.string.address_format), dbUser.cityName, dbUser.subCityName));
                } else {
                    locdetail_textview.setText(dbUser.cityName);
                }
                loc_viewgroup.setVisibility(View.VISIBLE);
            } else {
                loc_viewgroup.setVisibility(View.GONE);
            }

            lang_viewgroup.setVisibility(View.VISIBLE);
            // Stored languages are ;-separated, so English;Korean becomes English, Korean. Without
            // them, the display name of langCode is used, and with neither the row is hidden.
            if (!CUtil.isEmptyString(dbUser.languages)) {
                String detailText = dbUser.languages.replaceAll(";", ", ");

                langdetail_textview.setText(detailText);
            } else {
                String langStr = null;
                if (dbUser.langCode != null) {
                    Locale langLocale = new Locale(dbUser.langCode, "");
                    if (langLocale != null) {
                        langStr = langLocale.getDisplayLanguage();
                    }
                }

                if (!CUtil.isEmptyString(langStr)) {
                    langdetail_textview.setText(langStr);
                } else {
                    lang_viewgroup.setVisibility(View.GONE);
                }
            }

            // Keyword chips are built 300 ms later through a Handler, and only if the activity
            // still exists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakActivity.get() != null) {
                        weakActivity.get().updateKeywordViewGroup();
                    }
                }
            }, 300);
        }
    }

    // Releases the request marked in showProfileActivity, then lets CData delete match requests
    // that are no longer referenced. super.onDestroy runs last.
    @Override
    protected void onDestroy() {
        if (dbMatchReq != null) {
            dbMatchReq.referencedByProfileActivity = false;
            dbMatchReq.save();
            CData.getInstance().deleteUnreferencedMatchReqs();
        }
        super.onDestroy();
    }
}
