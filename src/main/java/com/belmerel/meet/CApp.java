package com.belmerel.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.bumptech.glide.Glide;
import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbChat;
import com.belmerel.meet.db.DbMatch;
import com.belmerel.meet.db.DbMatchReq;
import com.belmerel.meet.db.DbMatchReqAnswer;
import com.belmerel.meet.db.DbMedia;
import com.belmerel.meet.db.DbPromotion;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbQuizAnswer;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.service.CRegistrationIntentService;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.RateThisApp;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.LibraryPreferences;
import com.github.javiersantos.appupdater.UtilsLibrary;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.thefinestartist.Base;

import java.net.URL;

/**
 * Application singleton that sets up the database, caches, analytics, login and update checks once
 * per process.
 */
public class CApp extends Application {
    private static CApp instance = null;
    /**
     * Null until onCreate has run.
     */
    public static CApp getInstance() { return instance; }

    private String clientVersion;
    private String dbName;
    private String dbVersion;
    private boolean needToRecreateDB;
    /**
     * Blocks a second update alert while one is on screen; the alert's dismiss listener clears it.
     */
    private boolean showingAppUpdateAlert;

    /**
     * Throws away the database file and re-initializes with the model classes listed here. A model
     * class left off the list gets no table.
     */
    public void recreateDB() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        try {
            // Closing first frees the database before it is deleted; a failure is only logged so
            // the rebuild still goes ahead.
            ActiveAndroid.dispose();
        } catch (Exception e) {
            CUtil.logException(e);
        }

        this.deleteDatabase(dbName);

        Configuration.Builder configurationBuilder = new Configuration.Builder(this);
        configurationBuilder.addModelClasses(DbBrief.class);
        configurationBuilder.addModelClasses(DbChat.class);
        configurationBuilder.addModelClasses(DbMatch.class);
        configurationBuilder.addModelClasses(DbMatchReq.class);
        configurationBuilder.addModelClasses(DbMatchReqAnswer.class);
        configurationBuilder.addModelClasses(DbMedia.class);
        configurationBuilder.addModelClasses(DbPromotion.class);
        configurationBuilder.addModelClasses(DbQuiz.class);
        configurationBuilder.addModelClasses(DbQuizAnswer.class);
        configurationBuilder.addModelClasses(DbSetting.class);
        configurationBuilder.addModelClasses(DbUser.class);
        ActiveAndroid.initialize(configurationBuilder.create());

        this.needToRecreateDB = false;
    }

    public void clearMemoryCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();

        Glide glide = Glide.get(this);
        glide.clearMemory();
    }

    public void clearDiskCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearDiskCache();

        Glide glide = Glide.get(this);
        glide.clearDiskCache();
    }

    private AppUpdaterUtils appUpdaterUtils;

    /**
     * Checks the store for a newer build and shows an alert on the current activity. Does nothing
     * if the user declined updates or an alert is already showing.
     */
    public void startCheckingAppUpdate() {
        LibraryPreferences libraryPreferences = new LibraryPreferences(CApp.getInstance());
        boolean appUpdaterShow = libraryPreferences.getAppUpdaterShow();
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " appUpdaterShow:" + appUpdaterShow + " showingAppUpdateAlert:" + this.showingAppUpdateAlert);
        if (appUpdaterShow == false) {
            return;
        }

        if (this.showingAppUpdateAlert) {
            return;
        }

        // The updater and its listener are built once. Later calls stop the running check before
        // starting it again, so only one check runs.
        if (this.appUpdaterUtils == null) {
            final UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;
            this.appUpdaterUtils = new AppUpdaterUtils(this)
                    .setUpdateFrom(updateFrom)
                    .withListener(new AppUpdaterUtils.UpdateListener() {
                        @Override
                        public void onSuccess(final Update update, Boolean isUpdateAvailable) {
                            if (update == null) {
                                return;
                            }

                            CUtil.logDebug("AppUpdaterUtils onSuccess isUpdateAvailable:" + isUpdateAvailable);

                            Activity activity = CUtil.getCurrentActivity();
                            // Without a visible activity there is nowhere to show the alert, so
                            // the result is dropped and the next call checks again.
                            if ((activity == null) || (isUpdateAvailable == false)) {
                                return;
                            }

                            getInstance().showingAppUpdateAlert = true;

                            // Captured now because the button handler runs later, after this
                            // callback has returned.
                            final URL downloadUrl = update.getUrlToDownload();

                            CAlertView alertView = new CAlertView(activity, R.drawable.meet_alert_vital, Integer.valueOf(ContextCompat.getColor(activity, R.color.alertview_negative_color)), Integer.valueOf(Color.WHITE));
                            alertView.setShouldDismissOnTapOutside(false);
                            alertView.setTitle(activity.getString(R.string.app_updater_title), activity.getString(R.string.app_updater_subtitle));
                            alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    CApp.getInstance().showingAppUpdateAlert = false;
                                }
                            });

                            alertView.addButton(activity.getString(R.string.update_now), new CSingleClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    // The activity is looked up again on tap, because the one that
                                    // showed the alert may be gone by then.
                                    Activity activity = CUtil.getCurrentActivity();
                                    if (activity == null) {
                                        return;
                                    }

                                    UtilsLibrary.goToUpdate(activity, updateFrom, downloadUrl);
                                }
                            });

                            alertView.addButton(activity.getString(R.string.rta_dialog_no), new CSingleClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    LibraryPreferences libraryPreferences = new LibraryPreferences(getInstance());
                                    // Declining turns off further checks until onCreate sees a new
                                    // database or client version and turns them back on.
                                    libraryPreferences.setAppUpdaterShow(false);
                                }
                            });

                            alertView.addCloseButton(activity.getString(R.string.rta_dialog_cancel));

                            alertView.show();
                        }

                        @Override
                        public void onFailed(AppUpdaterError error) {
                            if (error != null) {
                                CUtil.logDebug("AppUpdaterUtils onFailed " + error.toString());
                            }
                        }
                    });
        } else {
            this.stopCheckingAppUpdate();
        }

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " start");
        this.appUpdaterUtils.start();
    }

    public void stopCheckingAppUpdate() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        if (this.appUpdaterUtils == null) {
            return;
        }

        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " stop");
        this.appUpdaterUtils.stop();
    }

    /**
     * Logs out locally, clears the rating prefs and restarts at the gate screen with a fresh task.
     * With no activity given or current, only the local logout runs.
     */
    public static void handleDataInconsistency(Activity activity) {
        CClient.getInstance().didLogout();
        CData.getInstance().didLogout();
        RateThisApp.clearSharedPreferences(activity);

        if (activity == null) {
            activity = CUtil.getCurrentActivity();
            if (activity == null) {
                return;
            }
        }

        Intent i = new Intent(activity, CGateActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finish();
        CGateActivity.overridePendingTransition(activity, true);
    }

    private int activityCounter;

    @Override
    public void onCreate() {
        // Set first, so code running later in this method can already reach getInstance.
        instance = this;

        CUtil.logDebug("CApp onCreate");

        PackageManager pm     = this.getPackageManager();
        String         pn     = this.getPackageName();
        Context        ctx    = this.getApplicationContext();

        Base.initialize(ctx);

        // A failure to open the database is logged and marked for a rebuild further down, not
        // allowed to crash startup.
        try {
            super.onCreate();

            ActiveAndroid.initialize(this);
        } catch (Exception e) {
            CUtil.logException(e);

            this.needToRecreateDB = true;
        }

        try {
            PackageInfo packageInfo = pm.getPackageInfo(pn, 0);
            this.clientVersion      = packageInfo.versionName;

            ApplicationInfo appInfo = pm.getApplicationInfo(pn, PackageManager.GET_META_DATA);
            Bundle metadata         = appInfo.metaData;
            // Defaults apply when the keys are missing, but a missing meta-data bundle throws here
            // and skips analytics setup too.
            this.dbName             = metadata.getString("AA_DB_NAME",   "");
            this.dbVersion          = String.valueOf(metadata.getInt("AA_DB_VERSION", 0));

            FlurryAgent.Builder b = new FlurryAgent.Builder();
            b.withCaptureUncaughtExceptions(true);
            b.withLogEnabled(false);
            b.withLogLevel(Log.ERROR);
            b.withListener(new FlurryAgentListener() {
                @Override
                public void onSessionStarted() {

                }
            });
            b.build(this, CConfig.FLURRY_API_KEY);
        } catch (Exception e) {
            CUtil.logException(e);
        }

        String oldDbVersion     = CPrefs.get("dbVersion",     "");
        String oldClientVersion = CPrefs.get("clientVersion", "");

        CUtil.logDebug("oldDbVersion:" + oldDbVersion + " oldClientVersion:" + oldClientVersion);
        CUtil.logDebug("thisDbVersion:" + this.dbVersion + " thisClientVersion:" + this.clientVersion);

        // Any change in database or client version, including the first run when nothing is stored
        // yet, forces a rebuild and resets the update prompt.
        if ((oldDbVersion.equals(this.dbVersion) == false) || (oldClientVersion.equals(this.clientVersion) == false)) {
            // Stored before the rebuild, so the rebuild is not repeated on the next start.
            CPrefs.put("dbVersion", this.dbVersion);
            CPrefs.put("clientVersion", this.clientVersion);

            this.needToRecreateDB = true;

            LibraryPreferences libraryPreferences = new LibraryPreferences(this);
            libraryPreferences.setAppUpdaterShow(true);
            // Presumably the updater's count of completed checks; it restarts from zero after a
            // version change.
            libraryPreferences.setSuccessfulChecks(0);
        }

        // Runs only after the version checks above. dbName must already be read from meta-data, or
        // the wrong file is deleted.
        if (this.needToRecreateDB) {
            this.recreateDB();
        }

        CS3Mgr.getInstance().setup(this);

        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);

        FacebookSdk.sdkInitialize(this.getApplicationContext());

        KakaoSDK.init(new KakaoSDKAdapter());

        CFFMpegMgr.getInstance().setup(this);
        CClient.getInstance().onCreateApp(ctx);

        RateThisApp.Config rta_config = new RateThisApp.Config(0, 1, 1);
        RateThisApp.init(rta_config);

        Intent intent = new Intent(this, CRegistrationIntentService.class);
        this.startService(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        ActiveAndroid.dispose();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run right after the base context is attached and before onCreate, so classes in the
        // extra dex files can load.
        MultiDex.install(this);
    }

    private static class KakaoSDKAdapter extends KakaoAdapter {

        @Override
        public ISessionConfig getSessionConfig() {
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {

                @Override
                public Activity getTopActivity() {
                    return CUtil.getCurrentActivity();
                }

                @Override
                public Context getApplicationContext() {
                    // Goes through the singleton, so this only works after onCreate has set
                    // instance.
                    return CApp.getInstance().getApplicationContext();
                }
            };
        }
    };
}
