/*
 * Settings screen that copies the stored user settings into switches and a km/miles selector, and
 * sends each change to the server. onCreate looks up the views and sets fonts. onResume restores
 * every control from the local setting record and only then attaches the listeners, once per
 * instance. A change reaches onSwitchStateChange or onCheckedChanged, which posts a one-field
 * user/set request and, if the screen still exists, saves the reply in a database transaction.
 * Other rows open media, web pages, sharing, rating and the language screen; logout and account
 * deletion call the server and then run DeleteCacheTask, which clears caches and restarts at the
 * gate screen.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CMiscTypes;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.RateThisApp;
import com.belmerel.meet.xml.XmlUserDelOk;
import com.belmerel.meet.xml.XmlUserDelParam;
import com.belmerel.meet.xml.XmlUserLogoutOk;
import com.belmerel.meet.xml.XmlUserLogoutParam;
import com.belmerel.meet.xml.XmlUserSetOk;
import com.belmerel.meet.xml.XmlUserSetParam;
import com.sevenheaven.iosswitch.ShSwitchView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

/**
 * The activity is the listener for every switch and for the distance-unit group, so both callbacks
 * tell their source apart by comparing the reporting view with the fields below.
 */
public class CSettingActivity extends CBaseActivity implements ShSwitchView.OnSwitchStateChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * These view references are filled by findViewById in onCreate. Each settings row has a
     * clickable _viewgroup, a label _textview and, where it holds a control, a _switch. The
     * _hairline views are separators whose visibility is set together with their row.
     */
    private TextView about_textview;
    private View cleartoothers_hairline;
    private ShSwitchView cleartoothers_switch;
    private TextView cleartoothers_textview;
    private ViewGroup cleartoothers_viewgroup;
    private TextView deleteacount_textview;
    private ViewGroup deleteacount_viewgroup;
    private TextView deletecache_textview;
    private ViewGroup deletecache_viewgroup;
    private TextView display_textview;
    private SegmentedGroup distanceunit_radiogroup;
    private TextView distanceunit_textview;
    private ViewGroup distanceunit_viewgroup;
    private TextView explainervideo_textview;
    private ViewGroup explainervideo_viewgroup;
    private ShSwitchView gifanimation_switch;
    private TextView gifanimation_textview;
    private ViewGroup gifanimation_viewgroup;
    /**
     * Set by the first setupListeners call. onResume runs on every return to the screen, and this
     * flag keeps the same listeners from being attached again.
     */
    private boolean hasSetupListeners;
    private View hidefromfriends_hairline;
    private ShSwitchView hidefromfriends_switch;
    private TextView hidefromfriends_textview;
    private ViewGroup hidefromfriends_viewgroup;
    private ShSwitchView hidefromsearch_switch;
    private TextView hidefromsearch_textview;
    private ViewGroup hidefromsearch_viewgroup;
    private View language_hairline;
    private TextView language_textview;
    private ViewGroup language_viewgroup;
    private TextView likeus_textview;
    private ViewGroup likeus_viewgroup;
    private TextView logout_textview;
    private ViewGroup logout_viewgroup;
    private TextView notifications_textview;
    private TextView officialwebsite_textview;
    private ViewGroup officialwebsite_viewgroup;
    private TextView previewvideo_textview;
    private ViewGroup previewvideo_viewgroup;
    private TextView privacypolicy_textview;
    private ViewGroup privacypolicy_viewgroup;
    /**
     * These are the two segments of distanceunit_radiogroup. A tap on the distance row checks
     * whichever one is not checked, which moves the group's selection and triggers
     * onCheckedChanged.
     */
    private RadioButton distanceunitkm_radiobutton;
    private RadioButton distanceunitmiles_radiobutton;
    private TextView rateapp_textview;
    private ViewGroup rateapp_viewgroup;
    private TextView shareapp_textview;
    private ViewGroup shareapp_viewgroup;
    private TextView termsofuse_textview;
    private ViewGroup termsofuse_viewgroup;
    private TextView version_textview;
    private ViewGroup version_viewgroup;
    private TextView versionvalue_textview;
    private ShSwitchView newrequests_switch;
    private TextView newrequests_textview;
    private ViewGroup newrequests_viewgroup;
    private ShSwitchView newmatchs_switch;
    private TextView newmatchs_textview;
    private ViewGroup newmatchs_viewgroup;
    private ShSwitchView newmessages_switch;
    private TextView newmessages_textview;
    private ViewGroup newmessages_viewgroup;
    private View newselfpromotions_hairline;
    private ShSwitchView newselfpromotions_switch;
    private TextView newselfpromotions_textview;
    private ViewGroup newselfpromotions_viewgroup;
    private ShSwitchView newusers_switch;
    private TextView newusers_textview;
    private ViewGroup newusers_viewgroup;
    private ShSwitchView newfeaturedusers_switch;
    private TextView newfeaturedusers_textview;
    private ViewGroup newfeaturedusers_viewgroup;
    private ShSwitchView newprofilepic_switch;
    private TextView newprofilepic_textview;
    private ViewGroup newprofilepic_viewgroup;

    /**
     * Shared transition helper: forward slides the new screen in, otherwise it slides out. A null
     * activity stops at the assertion before anything is passed to CUtil.
     */
    public static void overridePendingTransition(Activity activity, boolean forward) {
        Assert.assertNotNull(activity);

        if (forward) {
            CUtil.slideInOverridePendingTransition(activity);
        } else {
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }

    /**
     * Attaches the row, switch and radio-group listeners. It runs at the end of onResume, after
     * the controls have been set from stored values, so the restore on the first resume cannot
     * reach onSwitchStateChange or onCheckedChanged and send user/set requests.
     */
    private void setupListeners() {
        if (!hasSetupListeners) {
            hasSetupListeners = true;
            // navbarback_viewgroup is not assigned in this class; onCreate hands its id to setup.
            // It has to be non-null by the time this runs, or this line throws.
            navbarback_viewgroup.setOnClickListener(onClickListener);
            explainervideo_viewgroup.setOnClickListener(onClickListener);
            previewvideo_viewgroup.setOnClickListener(onClickListener);
            rateapp_viewgroup.setOnClickListener(onClickListener);
            shareapp_viewgroup.setOnClickListener(onClickListener);
            likeus_viewgroup.setOnClickListener(onClickListener);
            newrequests_viewgroup.setOnClickListener(onClickListener);
            newmatchs_viewgroup.setOnClickListener(onClickListener);
            newmessages_viewgroup.setOnClickListener(onClickListener);
            newselfpromotions_viewgroup.setOnClickListener(onClickListener);
            newusers_viewgroup.setOnClickListener(onClickListener);
            newfeaturedusers_viewgroup.setOnClickListener(onClickListener);
            newprofilepic_viewgroup.setOnClickListener(onClickListener);
            language_viewgroup.setOnClickListener(onClickListener);
            distanceunit_viewgroup.setOnClickListener(onClickListener);
            gifanimation_viewgroup.setOnClickListener(onClickListener);
            cleartoothers_viewgroup.setOnClickListener(onClickListener);
            officialwebsite_viewgroup.setOnClickListener(onClickListener);
            termsofuse_viewgroup.setOnClickListener(onClickListener);
            privacypolicy_viewgroup.setOnClickListener(onClickListener);
            hidefromfriends_viewgroup.setOnClickListener(onClickListener);
            hidefromsearch_viewgroup.setOnClickListener(onClickListener);
            logout_viewgroup.setOnClickListener(onClickListener);
            deleteacount_viewgroup.setOnClickListener(onClickListener);
            deletecache_viewgroup.setOnClickListener(onClickListener);

            /*
                all switches report to onSwitchStateChange,
                the distance unit group to onCheckedChanged
             */
            newrequests_switch.setOnSwitchStateChangeListener(this);
            newmatchs_switch.setOnSwitchStateChangeListener(this);
            newmessages_switch.setOnSwitchStateChangeListener(this);
            newselfpromotions_switch.setOnSwitchStateChangeListener(this);
            newusers_switch.setOnSwitchStateChangeListener(this);
            newfeaturedusers_switch.setOnSwitchStateChangeListener(this);
            newprofilepic_switch.setOnSwitchStateChangeListener(this);
            gifanimation_switch.setOnSwitchStateChangeListener(this);
            cleartoothers_switch.setOnSwitchStateChangeListener(this);
            hidefromfriends_switch.setOnSwitchStateChangeListener(this);
            hidefromsearch_switch.setOnSwitchStateChangeListener(this);
            distanceunit_radiogroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * One listener serves every row, and onSingleClick compares the clicked view with each row
     * field in turn. It reads the activity through weakActivity and ignores the click once that
     * reference has been cleared.
     */
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        final WeakReference<CSettingActivity> weakActivity = new WeakReference<>(CSettingActivity.this);

        @Override
        public void onSingleClick(View v) {
            final CSettingActivity activity = weakActivity.get();
            if (activity != null) {
                if (v == activity.navbarback_viewgroup) {
                    activity.onBackPressed();
                } else if (v == activity.explainervideo_viewgroup) {
                    // The media record is looked up by key on each tap, and when none is stored
                    // the row does nothing. The record's url and landscape values are both handed
                    // to the in-app browser.
                    DbMedia dbMedia = CData.getInstance().getMedia("explainer_video");
                    if (dbMedia != null) {
                        CUtil.showInternalWebBrowser(activity, R.string.explainer_video, dbMedia.url, dbMedia.landscape);
                    }
                } else if (v == activity.previewvideo_viewgroup) {
                    DbMedia dbMedia = CData.getInstance().getMedia("preview_video");
                    if (dbMedia != null) {
                        CUtil.showInternalWebBrowser(activity, R.string.introduction_video, dbMedia.url, dbMedia.landscape);
                    }
                } else if (v == activity.rateapp_viewgroup) {
                    CUtil.rateNow(activity);
                } else if (v == activity.shareapp_viewgroup) {
                    // The share text is the share_app_msg template with the site link filled into
                    // its format slot. The chooser makes the user pick the target app on each
                    // share rather than reusing a default.
                    String appLink = String.format(activity.getString(R.string.share_app_msg), "https://www.sampleapp.example");
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, appLink);
                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
                } else if (v == activity.likeus_viewgroup) {
                    String url = "fb://profile/000000000000000";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // queryIntentActivities lists the apps that can open this profile URI. With at
                    // least one match the URI is opened directly; otherwise the web page opens in
                    // the external browser instead.
                    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                    if (list != null && list.size() > 0) {
                        activity.startActivity(intent);
                    } else {
                        CUtil.openExternalBrowser(activity, "https://www.facebook.com/examplepage");
                    }
                } else if (v == activity.newrequests_viewgroup) {
                    // Row taps flip the matching switch and pass true as the second argument,
                    // whereas onResume passes false. The server update is not sent here; it is
                    // sent from onSwitchStateChange.
                    activity.newrequests_switch.setOn(!activity.newrequests_switch.isOn(), true);
                } else if (v == activity.newmatchs_viewgroup) {
                    activity.newmatchs_switch.setOn(!activity.newmatchs_switch.isOn(), true);
                } else if (v == activity.newmessages_viewgroup) {
                    activity.newmessages_switch.setOn(!activity.newmessages_switch.isOn(), true);
                } else if (v == activity.newselfpromotions_viewgroup) {
                    activity.newselfpromotions_switch.setOn(!activity.newselfpromotions_switch.isOn(), true);
                } else if (v == activity.newusers_viewgroup) {
                    activity.newusers_switch.setOn(!activity.newusers_switch.isOn(), true);
                } else if (v == activity.newfeaturedusers_viewgroup) {
                    activity.newfeaturedusers_switch.setOn(!activity.newfeaturedusers_switch.isOn(), true);
                } else if (v == activity.newprofilepic_viewgroup) {
                    activity.newprofilepic_switch.setOn(!activity.newprofilepic_switch.isOn(), true);
                } else if (v == activity.language_viewgroup) {
                    Intent intent = new Intent(activity, CLangActivity.class);
                    activity.startActivity(intent);

                    // The language screen opens with the same slide-in transition that the static
                    // helper uses for forward navigation.
                    CUtil.slideInOverridePendingTransition(activity);
                } else if (v == activity.distanceunit_viewgroup) {
                    // Checking one RadioButton in the group unchecks the other, and the RadioGroup
                    // then calls onCheckedChanged, which sends the new unit. For example, with km
                    // checked a tap checks miles, and displayInKm false is sent.
                    if (activity.distanceunitkm_radiobutton.isChecked()) {
                        activity.distanceunitmiles_radiobutton.setChecked(true);
                    } else {
                        activity.distanceunitkm_radiobutton.setChecked(true);
                    }
                } else if (v == activity.gifanimation_viewgroup) {
                    activity.gifanimation_switch.setOn(!activity.gifanimation_switch.isOn(), true);
                } else if (v == activity.cleartoothers_viewgroup) {
                    activity.cleartoothers_switch.setOn(!activity.cleartoothers_switch.isOn(), true);
                } else if (v == activity.officialwebsite_viewgroup) {
                    // The site row uses the external browser, while the terms and privacy rows
                    // below use the in-app browser with a URL built by the server helper.
                    CUtil.openExternalBrowser(activity, "https://www.sampleapp.example");
                } else if (v == activity.termsofuse_viewgroup) {
                    // The page path carries the device-selected language code as lang_code. Null
                    // is passed in the slot where the media rows pass their landscape value.
                    String url = CUtil.getServerUrl("info/terms/?notitlebar&lang_code=" + CUtil.getLanguageCodeSelectedByDevice(activity));
                    CUtil.showInternalWebBrowser(activity, R.string.terms_of_use, url, null);
                } else if (v == activity.privacypolicy_viewgroup) {
                    String url = CUtil.getServerUrl("info/privacy/?notitlebar&lang_code=" + CUtil.getLanguageCodeSelectedByDevice(activity));
                    CUtil.showInternalWebBrowser(activity, R.string.privacy_policy, url, null);
                } else if (v == activity.hidefromfriends_viewgroup) {
                    activity.hidefromfriends_switch.setOn(!activity.hidefromfriends_switch.isOn(), true);
                } else if (v == activity.hidefromsearch_viewgroup) {
                    activity.hidefromsearch_switch.setOn(!activity.hidefromsearch_switch.isOn(), true);
                } else if (v == activity.logout_viewgroup) {
                    // The stored token is read from preferences and asserted present, so a missing
                    // token stops here with an assertion error and no logout request is sent.
                    String token = CPrefs.get("token", (String) null);
                    Assert.assertNotNull(token);
                    XmlUserLogoutParam xmlUserLogoutParam = new XmlUserLogoutParam();
                    xmlUserLogoutParam.token = token;
                    // The local logout is started only from onApiOk, after the server has answered
                    // with an XmlUserLogoutOk. It runs the cache task with loggedOut set, which
                    // leads to the gate screen.
                    CClient.getInstance().callAPI("user/logout", xmlUserLogoutParam, XmlUserLogoutOk.class, new CClient.CallApiListener() {
                        @Override
                        public void onApiOk(Object xmlApiOk) {
                            Assert.assertNotNull(xmlApiOk);
                            // The reply can arrive after the screen has gone; in that case no
                            // local cleanup is started from this callback.
                            if (weakActivity.get() != null) {
                                DeleteCacheTask deleteCacheTask = new DeleteCacheTask();
                                deleteCacheTask.loggedOut = true;
                                deleteCacheTask.execute();
                            }
                        }
                    }, true, true);
                } else if (v == activity.deleteacount_viewgroup) {
                    // A confirmation alert is built with the vital drawable and the negative
                    // colour, and a tap outside dismisses it. The delete request is sent only from
                    // its delete button; the close button just closes the alert.
                    final CAlertView alertView = new CAlertView(activity,
                            R.drawable.meet_alert_vital,
                            ContextCompat.getColor(activity, R.color.alertview_negative_color),
                            Color.WHITE);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(null, activity.getString(R.string.delete_account_desc));
                    alertView.addButton(activity.getString(R.string.delete_account), new CSingleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            if (weakActivity.get() != null) {
                                CClient client = CClient.getInstance();
                                XmlUserDelParam xmlUserDelParam = new XmlUserDelParam();

                                // The account to delete is named by the client's current user id,
                                // whereas logout sends the stored token.
                                xmlUserDelParam.userId = client.getMyUserId();
                                client.callAPI("user/del", xmlUserDelParam, XmlUserDelOk.class, new CClient.CallApiListener() {
                                    @Override
                                    public void onApiOk(Object xmlApiOk) {
                                        Assert.assertNotNull(xmlApiOk);
                                        // A successful delete follows the same exit path as
                                        // logout: the cache task runs with loggedOut true and ends
                                        // at the gate screen.
                                        if (weakActivity.get() != null) {
                                            DeleteCacheTask deleteCacheTask = new DeleteCacheTask();
                                            deleteCacheTask.loggedOut = true;
                                            deleteCacheTask.execute();
                                        }
                                    }
                                }, true, true);
                            }
                        }
                    });
                    alertView.addCloseButton(activity.getString(R.string.cancel));
                    alertView.show();
                } else if (v == activity.deletecache_viewgroup) {
                    // A plain cache clear leaves loggedOut false, so DeleteCacheTask ends with the
                    // cache_deleted alert and the user stays logged in.
                    new DeleteCacheTask().execute();
                }
            }
        }
    };

    @Override
    public void didBack() {
        super.didBack();
        CUtil.playAudio(R.raw.meet_back);
    }

    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();

        CSettingActivity.overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only views and typefaces are set up here. Control state and listeners are left to
        // onResume, which sets the state first and then attaches the listeners.
        super.onCreate(savedInstanceState);
        WeakReference<Activity> weakActivity = new WeakReference<Activity>(this);

        setContentView(R.layout.setting_activity);

        setup(new int[]{R.id.navbarback_viewgroup}, false);

        // Each cast assumes the layout declares the id with a matching view type. A missing id
        // leaves the field null, and the first later use in the font loops, onResume or
        // setupListeners then throws.
        explainervideo_viewgroup = (ViewGroup) findViewById(R.id.explainervideo_viewgroup);
        explainervideo_textview = (TextView) findViewById(R.id.explainervideo_textview);
        previewvideo_viewgroup = (ViewGroup) findViewById(R.id.previewvideo_viewgroup);
        previewvideo_textview = (TextView) findViewById(R.id.previewvideo_textview);
        rateapp_viewgroup = (ViewGroup) findViewById(R.id.rateapp_viewgroup);
        rateapp_textview = (TextView) findViewById(R.id.rateapp_textview);
        shareapp_viewgroup = (ViewGroup) findViewById(R.id.shareapp_viewgroup);
        shareapp_textview = (TextView) findViewById(R.id.shareapp_textview);
        likeus_viewgroup = (ViewGroup) findViewById(R.id.likeus_viewgroup);
        likeus_textview = (TextView) findViewById(R.id.likeus_textview);
        notifications_textview = (TextView) findViewById(R.id.notifications_textview);
        newrequests_viewgroup = (ViewGroup) findViewById(R.id.newrequests_viewgroup);
        newrequests_textview = (TextView) findViewById(R.id.newrequests_textview);
        newrequests_switch = (ShSwitchView) findViewById(R.id.newrequests_switch);
        newmatchs_viewgroup = (ViewGroup) findViewById(R.id.newmatchs_viewgroup);
        newmatchs_textview = (TextView) findViewById(R.id.newmatchs_textview);
        newmatchs_switch = (ShSwitchView) findViewById(R.id.newmatchs_switch);
        newmessages_viewgroup = (ViewGroup) findViewById(R.id.newmessages_viewgroup);
        newmessages_textview = (TextView) findViewById(R.id.newmessages_textview);
        newmessages_switch = (ShSwitchView) findViewById(R.id.newmessages_switch);
        newselfpromotions_hairline = findViewById(R.id.newselfpromotions_hairline);
        newselfpromotions_viewgroup = (ViewGroup) findViewById(R.id.newselfpromotions_viewgroup);
        newselfpromotions_textview = (TextView) findViewById(R.id.newselfpromotions_textview);
        newselfpromotions_switch = (ShSwitchView) findViewById(R.id.newselfpromotions_switch);
        newusers_viewgroup = (ViewGroup) findViewById(R.id.newusers_viewgroup);
        newusers_textview = (TextView) findViewById(R.id.newusers_textview);
        newusers_switch = (ShSwitchView) findViewById(R.id.newusers_switch);
        newfeaturedusers_viewgroup = (ViewGroup) findViewById(R.id.newfeaturedusers_viewgroup);
        newfeaturedusers_textview = (TextView) findViewById(R.id.newfeaturedusers_textview);
        newfeaturedusers_switch = (ShSwitchView) findViewById(R.id.newfeaturedusers_switch);
        newprofilepic_viewgroup = (ViewGroup) findViewById(R.id.newprofilepic_viewgroup);
        newprofilepic_textview = (TextView) findViewById(R.id.newprofilepic_textview);
        newprofilepic_switch = (ShSwitchView) findViewById(R.id.newprofilepic_switch);
        display_textview = (TextView) findViewById(R.id.display_textview);
        language_viewgroup = (ViewGroup) findViewById(R.id.language_viewgroup);
        language_textview = (TextView) findViewById(R.id.language_textview);
        language_hairline = findViewById(R.id.language_hairline);
        distanceunit_viewgroup = (ViewGroup) findViewById(R.id.distanceunit_viewgroup);
        distanceunit_textview = (TextView) findViewById(R.id.distanceunit_textview);
        distanceunit_radiogroup = (SegmentedGroup) findViewById(R.id.distanceunit_radiogroup);
        distanceunitkm_radiobutton = (RadioButton) findViewById(R.id.distanceunitkm_radiobutton);
        distanceunitmiles_radiobutton = (RadioButton) findViewById(R.id.distanceunitmiles_radiobutton);
        gifanimation_viewgroup = (ViewGroup) findViewById(R.id.gifanimation_viewgroup);
        gifanimation_textview = (TextView) findViewById(R.id.gifanimation_textview);
        gifanimation_switch = (ShSwitchView) findViewById(R.id.gifanimation_switch);
        cleartoothers_hairline = findViewById(R.id.cleartoothers_hairline);
        cleartoothers_viewgroup = (ViewGroup) findViewById(R.id.cleartoothers_viewgroup);
        cleartoothers_textview = (TextView) findViewById(R.id.cleartoothers_textview);
        cleartoothers_switch = (ShSwitchView) findViewById(R.id.cleartoothers_switch);
        about_textview = (TextView) findViewById(R.id.about_textview);
        officialwebsite_viewgroup = (ViewGroup) findViewById(R.id.officialwebsite_viewgroup);
        officialwebsite_textview = (TextView) findViewById(R.id.officialwebsite_textview);
        termsofuse_viewgroup = (ViewGroup) findViewById(R.id.termsofuse_viewgroup);
        termsofuse_textview = (TextView) findViewById(R.id.termsofuse_textview);
        privacypolicy_viewgroup = (ViewGroup) findViewById(R.id.privacypolicy_viewgroup);
        privacypolicy_textview = (TextView) findViewById(R.id.privacypolicy_textview);
        version_viewgroup = (ViewGroup) findViewById(R.id.version_viewgroup);
        version_textview = (TextView) findViewById(R.id.version_textview);
        versionvalue_textview = (TextView) findViewById(R.id.versionvalue_textview);
        hidefromfriends_viewgroup = (ViewGroup) findViewById(R.id.hidefromfriends_viewgroup);
        hidefromfriends_textview = (TextView) findViewById(R.id.hidefromfriends_textview);
        hidefromfriends_switch = (ShSwitchView) findViewById(R.id.hidefromfriends_switch);
        hidefromfriends_hairline = findViewById(R.id.hidefromfriends_hairline);
        hidefromsearch_viewgroup = (ViewGroup) findViewById(R.id.hidefromsearch_viewgroup);
        hidefromsearch_textview = (TextView) findViewById(R.id.hidefromsearch_textview);
        hidefromsearch_switch = (ShSwitchView) findViewById(R.id.hidefromsearch_switch);
        logout_viewgroup = (ViewGroup) findViewById(R.id.logout_viewgroup);
        logout_textview = (TextView) findViewById(R.id.logout_textview);
        deleteacount_viewgroup = (ViewGroup)findViewById(R.id.deleteacount_viewgroup);
        deleteacount_textview = (TextView) findViewById(R.id.deleteacount_textview);
        deletecache_viewgroup = (ViewGroup)findViewById(R.id.deletecache_viewgroup);
        deletecache_textview = (TextView)findViewById(R.id.deletecache_textview);

        // Row labels and the version text get the thin face, and the three section headers below
        // get the medium face.
        TextView[] textViews = new TextView[] {
                explainervideo_textview, previewvideo_textview,
                rateapp_textview, shareapp_textview, likeus_textview,
                newrequests_textview, newmatchs_textview, newmessages_textview, newselfpromotions_textview, newusers_textview, newfeaturedusers_textview, newprofilepic_textview,
                language_textview,
                distanceunit_textview,
                gifanimation_textview,
                cleartoothers_textview,
                officialwebsite_textview, termsofuse_textview, privacypolicy_textview,
                version_textview, versionvalue_textview,
                hidefromfriends_textview, hidefromsearch_textview,
                logout_textview, deleteacount_textview,
                deletecache_textview
        };
        Typeface typeface = CUtil.getHelveticaThinFont(this);
        for (TextView textView : textViews) {
            textView.setTypeface(typeface);
        }

        textViews = new TextView[] { notifications_textview, display_textview, about_textview };
        typeface = CUtil.getHelveticaMediumFont(this);
        for (TextView textView : textViews) {
            textView.setTypeface(typeface);
        }

        distanceunitkm_radiobutton.setTypeface(typeface);
        distanceunitmiles_radiobutton.setTypeface(typeface);
        // The distance segment labels are set to the regular Helvetica face.
        typeface = CUtil.getHelveticaFont(this);
        distanceunitkm_radiobutton.setTypeface(typeface);
        distanceunitmiles_radiobutton.setTypeface(typeface);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This reloads every control from the stored DbSetting on each resume, so the screen
        // reflects the last saved reply. The setting record has to exist, or the assertion fails.
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);

        // The version value is refreshed on each resume from CUtil.getAppVersion.
        versionvalue_textview.setText(CUtil.getAppVersion());

        // safeBool is applied to each stored value before it reaches a switch. False as the second
        // argument differs from the row-tap toggles, which pass true.
        newrequests_switch.setOn(CUtil.safeBool(dbSetting.notifMatchReq), false);
        newmatchs_switch.setOn(CUtil.safeBool(dbSetting.notifMatch), false);
        newmessages_switch.setOn(CUtil.safeBool(dbSetting.notifChat), false);
        newselfpromotions_switch.setOn(CUtil.safeBool(dbSetting.notifPromotion), false);
        newusers_switch.setOn(CUtil.safeBool(dbSetting.notifNewUser), false);
        newfeaturedusers_switch.setOn(CUtil.safeBool(dbSetting.notifFeaturedUser), false);
        newprofilepic_switch.setOn(CUtil.safeBool(dbSetting.notifProfilePic), false);

        // On later resumes the listener is already attached. RadioGroup.check calls
        // onCheckedChanged whenever the stored unit differs from the one currently checked, and
        // that sends user/set with the stored value.
        distanceunit_radiogroup.check(CUtil.safeBool(dbSetting.displayInKm) ? R.id.distanceunitkm_radiobutton : R.id.distanceunitmiles_radiobutton);

        gifanimation_switch.setOn(CUtil.safeBool(dbSetting.gifAnimation), false);
        cleartoothers_switch.setOn(CUtil.safeBool(dbSetting.clearToOthers), false);

        hidefromfriends_switch.setOn(CUtil.safeBool(dbSetting.hideFromFbFriends), false);
        // The switch shows the inverse of allowSearch, so on means hidden from search; for
        // example, allowSearch true shows the switch off. onSwitchStateChange inverts it back when
        // sending.
        hidefromsearch_switch.setOn(!CUtil.safeBool(dbSetting.allowSearch), false);

        // When needToPurchase is true, the clear-to-others row and its separator are hidden, so
        // that option cannot be toggled from this screen.
        if (CData.getInstance().needToPurchase()) {
            cleartoothers_hairline.setVisibility(View.GONE);
            cleartoothers_viewgroup.setVisibility(View.GONE);
        }
        // The hide-from-friends row and its separator are visible only for this login kind. Both
        // visibility states are set explicitly on each resume.
        if (CClient.getInstance().getLoginKind() == CMiscTypes.LoginKind.FACEBOOK) {
            hidefromfriends_hairline.setVisibility(View.VISIBLE);
            hidefromfriends_viewgroup.setVisibility(View.VISIBLE);
        } else {
            hidefromfriends_hairline.setVisibility(View.GONE);
            hidefromfriends_viewgroup.setVisibility(View.GONE);
        }

        setupListeners();
    }

    @Override
    public void onSwitchStateChange(ShSwitchView v, boolean isOn) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // The reply callbacks check this reference and skip saving the reply when it has been
        // cleared by the time the reply arrives.
        WeakReference<CSettingActivity> weakActivity = new WeakReference<>(this);

        // Each branch sends a user/set request that sets only the field for its switch, taken from
        // the switch's current isOn state. On success it stores the returned XmlUserSetOk through
        // CData.saveUserSetOk.
        if (v == newrequests_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifMatchReq = newrequests_switch.isOn();
            // The reply is expected as XmlUserSetOk and cast to it in onApiOk. The two trailing
            // true flags are passed the same way to every callAPI call on this screen.
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        // The save runs inside an ActiveAndroid transaction. It is committed only
                        // if setTransactionSuccessful is reached, and endTransaction in finally
                        // closes it even when the save throws, so a failed save leaves the
                        // database unchanged.
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newmatchs_switch) {
            // Same request-and-save pattern, writing notifMatch. Only the field and the source
            // switch change between the notification branches that follow.
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifMatch = newmatchs_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newmessages_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifChat = newmessages_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newselfpromotions_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifPromotion = newselfpromotions_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newusers_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifNewUser = newusers_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newfeaturedusers_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifFeaturedUser = newfeaturedusers_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == newprofilepic_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.notifProfilePic = newprofilepic_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == gifanimation_switch) {
            // gifAnimation uses the same user/set path as the notification switches, with no alert
            // after saving.
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.gifAnimation = gifanimation_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    if (weakActivity.get() != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }, true, true);
        } else if (v == cleartoothers_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            xmlUserSetParam.clearToOthers = cleartoothers_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    // This branch keeps the activity reference because the alert it may show needs
                    // the activity as its context.
                    CSettingActivity activity = weakActivity.get();
                    if (activity != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        // The switch is read when the reply arrives rather than when the request
                        // was sent. The clear_to_others_on notice is shown only if the switch is
                        // on then; turning the option off saves silently.
                        if (activity.cleartoothers_switch.isOn()) {
                            final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_SUCCESS);
                            alertView.setShouldDismissOnTapOutside(true);
                            alertView.setTitle(null, activity.getString(R.string.clear_to_others_on));
                            alertView.addCloseButton(activity.getString(R.string.dismiss));
                            alertView.show();
                        }
                    }
                }
            }, true, true);
        } else if (v == hidefromfriends_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            // hideFromFbFriends is sent as the switch state without inversion, matching the way
            // onResume restores it.
            xmlUserSetParam.hideFromFbFriends = hidefromfriends_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    CSettingActivity activity = (CSettingActivity) weakActivity.get();
                    if (activity != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        // As above, the hide_from_friends_on notice appears only while the switch
                        // is on at reply time.
                        if (activity.hidefromfriends_switch.isOn()) {
                            final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_SUCCESS);
                            alertView.setShouldDismissOnTapOutside(true);
                            alertView.setTitle(null, activity.getString(R.string.hide_from_friends_on));
                            alertView.addCloseButton(activity.getString(R.string.dismiss));
                            alertView.show();
                        }
                    }
                }
            }, true, true);
        } else if (v == hidefromsearch_switch) {
            XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
            // Inverted: a switch that is on sends allowSearch false, mirroring the inverted
            // restore in onResume.
            xmlUserSetParam.allowSearch = !hidefromsearch_switch.isOn();
            CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
                @Override
                public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);

                    CSettingActivity activity = (CSettingActivity) weakActivity.get();
                    if (activity != null) {
                        XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                        ActiveAndroid.beginTransaction();
                        try {
                            CData.getInstance().saveUserSetOk(xmlUserSetOk);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }

                        // Here on means hidden from search, so the notice is shown when
                        // allowSearch was sent as false and the switch is still on.
                        if (activity.hidefromsearch_switch.isOn()) {
                            final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_SUCCESS);
                            alertView.setShouldDismissOnTapOutside(true);
                            alertView.setTitle(null, activity.getString(R.string.hide_from_search_on));
                            alertView.addCloseButton(activity.getString(R.string.dismiss));
                            alertView.show();
                        }
                    }
                }
            }, true, true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the two unit buttons lead to a request. Any other id, such as the -1 a RadioGroup
        // reports when its selection is cleared, returns without a call. Example: checking miles
        // gives displayInKm false, which is sent as the single field of a user/set request.
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + "checkedId:" + checkedId);

        WeakReference<CSettingActivity> weakActivity = new WeakReference<>(this);

        boolean displayInKm = true;
        if (checkedId == R.id.distanceunitkm_radiobutton) {
            displayInKm = true;
        } else if (checkedId == R.id.distanceunitmiles_radiobutton) {
            displayInKm = false;
        } else {
            return;
        }

        XmlUserSetParam xmlUserSetParam = new XmlUserSetParam();
        xmlUserSetParam.displayInKm = displayInKm;
        CClient.getInstance().callAPI("user/set", xmlUserSetParam, XmlUserSetOk.class, new CClient.CallApiListener() {
            @Override
            public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);

                // As with the switches, the reply is stored only while the screen still exists.
                if (weakActivity.get() != null) {
                    XmlUserSetOk xmlUserSetOk = (XmlUserSetOk) xmlApiOk;
                    ActiveAndroid.beginTransaction();
                    try {
                        CData.getInstance().saveUserSetOk(xmlUserSetOk);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
            }
        }, true, true);
    }

    /**
     * Clears image caches and, when loggedOut is set, finishes the logout locally. The memory
     * cache is cleared on the UI thread in onPreExecute and the disk cache off it in
     * doInBackground; the Boolean result decides what onPostExecute does.
     */
    private class DeleteCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * False by default, which makes a plain cache clear. Logout and account deletion set it to
         * true before execute.
         */
        boolean loggedOut;
        final WeakReference<CSettingActivity> weakActivity = new WeakReference<>(CSettingActivity.this);

        @Override
        protected void onPreExecute() {
            if (weakActivity.get() != null) {
                // The HUD shown here is hidden in onPostExecute, whatever the task's result.
                CUtil.showHUD(weakActivity.get());
                CApp.getInstance().clearMemoryCache();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false when the activity is already gone. This skips the disk clear and
            // leaves onPostExecute with nothing to do after hiding the HUD.
            if (weakActivity.get() == null) {
                return false;
            }

            // clearDiskCache runs on the background thread, and the task reports true once that
            // call returns.
            CApp.getInstance().clearDiskCache();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The HUD is hidden before the activity check, so it is removed even when the screen
            // has gone.
            CUtil.hideHUD();

            CSettingActivity activity = weakActivity.get();
            if (activity != null) {
                if (CUtil.safeBool(ok)) {
                    if (loggedOut) {
                        CUtil.setViewEnabled(CUtil.getContentView(activity), false);

                        // Client and data state are told about the logout, and the RateThisApp
                        // preferences are cleared, before the gate screen is started.
                        CClient.getInstance().didLogout();
                        CData.getInstance().didLogout();

                        RateThisApp.clearSharedPreferences(activity);

                        Intent intent = new Intent(activity, CGateActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts the gate screen in a fresh task
                        // and removes this screen and everything behind it from the back stack, so
                        // back cannot return to the logged-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);

                        activity.finish();

                        // The transition is applied after finish, using the gate screen's forward
                        // animation.
                        CGateActivity.overridePendingTransition(activity, true);
                    } else {
                        // Without loggedOut, the only visible result of the task is the
                        // cache_deleted success notice.
                        final CAlertView alertView = new CAlertView(activity, CAlertView.STYLE_SUCCESS);
                        alertView.setShouldDismissOnTapOutside(true);
                        alertView.setTitle(null, activity.getString(R.string.cache_deleted));
                        alertView.addCloseButton(activity.getString(R.string.dismiss));
                        alertView.show();
                    }
                }
            }
        }
    }
}
