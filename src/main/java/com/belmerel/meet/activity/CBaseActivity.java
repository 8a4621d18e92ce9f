/*
 * Base class for the app's screens. It locks portrait orientation, applies fonts to the navigation
 * bar, and opens and closes analytics sessions at lifecycle points. It tracks whether the activity
 * is visible and alive, and notices a return to the foreground after a long pause. It finishes
 * itself when a local "finishActivity" broadcast arrives, and dismisses registered dialogs when
 * destroyed. Back presses can be gated by a discard confirmation sheet or by a press-twice-to-quit
 * toast.
 */
package com.belmerel.meet.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.LocalizationActivity;
import com.baoyz.actionsheet.ActionSheet;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CButtonTextView;
import com.flurry.android.FlurryAgent;
import com.igaworks.IgawCommon;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

abstract public class CBaseActivity extends LocalizationActivity {
    /**
     * 5 * 60 * 1000 = 300000 ms. onPause posts the background runnable with this delay, and
     * onResume cancels it if the activity returns sooner.
     */
    private final static int DID_ENTER_BACKGROUND_DELAY = 5 * 60 * 1000;
    public final static int REQUEST_CODE_PURCHASE = 11;
    public final static int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 10;
    public final static int REQUEST_CODE_CHOOSE_PHOTO = 21;
    public final static int REQUEST_CODE_TAKE_PHOTO = 20;
    public final static int REQUEST_CODE_CHOOSE_VIDEO = 23;
    public final static int REQUEST_CODE_TAKE_VIDEO = 22;
    public final static int REQUEST_CODE_GOOGLE_SIGNIN = 30;
    protected ViewGroup navbarback_viewgroup;
    protected ViewGroup navbar_viewgroup;
    protected TextView navbartitle_textview;
    private Handler handler;
    private boolean isVisible;
    private boolean isAlive;
    private boolean didEnterBackground;
    private boolean needsRefresh;
    private long lastBackPressTime = 0;
    private Runnable didEnterBackgroundRunnable;
    private Toast toast;
    /**
     * Weak references, so registering a dialog here does not keep it in memory. Dialogs still
     * alive are dismissed in onDestroy.
     */
    private List<WeakReference<Dialog>> attachedDialogs = new ArrayList<>();
    // quitting app feature
    private boolean alertsQuittingApp;
    // discard before going back feature
    private boolean asksForDiscardBeforeGoingBack;
    /**
     * True while the discard action sheet is showing, so repeated back presses do not stack more
     * sheets. The sheet's onDismiss clears it.
     */
    private boolean isAskingForDiscardBeforeGoingBack;
    /**
     * Title for the discard sheet. When it is empty, onBackPressed uses the ask_discard_changes
     * string instead.
     */
    private String titleAskingDiscardBeforeGoingBack;
    /**
     * Registered in onCreate and unregistered in onDestroy. It holds the activity weakly and
     * finishes it only for the "finishActivity" action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        final WeakReference<CBaseActivity> weakActivity = new WeakReference<>(CBaseActivity.this);

        @Override
        public void onReceive(Context context, Intent intent) {
            CUtil.logDebug("CBaseActivity BroadcastReceiver onReceive: " + intent);
            if (weakActivity.get() != null) {
                if (intent.getAction().equals("finishActivity")) weakActivity.get().finish();
            }
        }
    };

    public void setAsksForDiscardBeforeGoingBack(boolean asksForDiscard) {
        asksForDiscardBeforeGoingBack = asksForDiscard;
        // Resetting this means the next back press can show a fresh sheet, even if a sheet was
        // pending before the setting changed.
        isAskingForDiscardBeforeGoingBack = false;
    }

    public void setAlertsQuittingApp(boolean alertsQuittingApp) {
        this.alertsQuittingApp = alertsQuittingApp;
    }

    /**
     * Hook that runs after super.onBackPressed() in the ordinary back path. It is empty here for
     * subclasses to override.
     */
    public void didBack() {
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isAlive() {
        return isAlive;
    }

    public boolean getNeedsRefresh() {
        return this.needsRefresh;
    }

    public void setNeedsRefresh(boolean value) {
        this.needsRefresh = value;
    }

    /**
     * Null is ignored. Duplicates are found by identity, not equals. Entries whose dialogs have
     * been collected stay in the list but are skipped on destroy.
     */
    public void addAttachedDialogs(Dialog dialog) {
        if (dialog == null) return;
        boolean alreadyExists = false;
        for (WeakReference<Dialog> weakDialog : attachedDialogs) {
            if (weakDialog.get() == dialog) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            WeakReference<Dialog> weakDialog = new WeakReference<>(dialog);
            attachedDialogs.add(weakDialog);
        }
    }

    /**
     * Any of the three navbar views may be missing from the layout, which leaves the field null.
     * IDs in barButtonIds that are absent or not a CButtonTextView are skipped.
     */
    protected void setup(int[] barButtonIds, boolean doNotAdjustNavbarTopPadding) {
        this.navbar_viewgroup = (ViewGroup) findViewById(R.id.navbar_viewgroup);
        this.navbartitle_textview = (TextView) findViewById(R.id.navbartitle_textview);
        this.navbarback_viewgroup = (ViewGroup) findViewById(R.id.navbarback_viewgroup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        if (this.navbartitle_textview != null) {
            this.navbartitle_textview.setTypeface(CUtil.getHelveticaMediumFont(this));
        }
        if (barButtonIds != null) {
            for (int barButtonId : barButtonIds) {
                View v = findViewById(barButtonId);
                if (v != null && (v instanceof CButtonTextView)) {
                    CButtonTextView cbuttonTextView = (CButtonTextView) v;
                    cbuttonTextView.setTypeface(CUtil.getHelveticaFont(this));
                }
            }
        }
    }

    protected Handler getHandler() {
        // Created lazily on first use. Because it is first used from lifecycle callbacks, it is
        // bound to the main thread's looper.
        if (handler == null) handler = new Handler();
        return handler;
    }

    /**
     * Hook that onResume calls only after the activity has been paused for at least the background
     * delay.
     */
    protected void onEnterForeground() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
    }

    /**
     * Called right after finish(). It is empty here so subclasses can set a transition animation.
     */
    protected void overridePendingTransition() {
    }

    protected void registerLocalBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("finishActivity");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    protected void unregisterLocalBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        // Null is passed instead of savedInstanceState, so the superclass restores no saved state
        // after recreation.
        super.onCreate(null);
        isAlive = true;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CUtil.onCreateActivity(this);
        registerLocalBroadcastReceiver();
    }

    @Override
    public void onStart() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onStart();
        FlurryAgent.onStartSession(this, CConfig.FLURRY_API_KEY);
    }

    @Override
    public void onResume() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onResume();
        isVisible = true;
        CUtil.onResumeActivity(this);
        // IGAWorks
        IgawCommon.startSession(this);
        // Resuming before the delay elapses cancels the pending runnable, so a short pause never
        // counts as going to the background.
        if (this.didEnterBackgroundRunnable != null) {
            getHandler().removeCallbacks(this.didEnterBackgroundRunnable);
            this.didEnterBackgroundRunnable = null;
        }
        // Example: pause at t=0 and resume at t=400000 ms. The runnable ran at 300000 and set the
        // flag, so onEnterForeground fires once and the flag is cleared.
        if (this.didEnterBackground) {
            this.didEnterBackground = false;
            onEnterForeground();
        }
    }

    @Override
    protected void onPause() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onPause();
        isVisible = false;
        // IGAWorks
        IgawCommon.endSession();
        // The runnable holds the activity only weakly, so a five-minute pending post cannot keep a
        // finished activity alive.
        WeakReference<CBaseActivity> weakActivity = new WeakReference<CBaseActivity>(this);
        didEnterBackgroundRunnable = new Runnable() {
            @Override
            public void run() {
                CBaseActivity activity = weakActivity.get();
                if (activity != null) activity.didEnterBackground = true;
            }
        };
        // A new runnable is posted on every pause. onResume or onDestroy removes the most recent
        // one.
        getHandler().postDelayed(didEnterBackgroundRunnable, DID_ENTER_BACKGROUND_DELAY);
    }

    @Override
    protected void onStop() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        FlurryAgent.onEndSession(this);
        CUtil.onStopActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " begin");
        // The pending runnable is removed so it cannot fire after destruction.
        if (this.didEnterBackgroundRunnable != null) {
            getHandler().removeCallbacks(this.didEnterBackgroundRunnable);
            this.didEnterBackgroundRunnable = null;
        }
        Crouton.clearCroutonsForActivity(this);
        // Dismissed before super.onDestroy() so no dialog outlives its window.
        for (WeakReference<Dialog> weakDialog : attachedDialogs)
            if (weakDialog.get() != null) weakDialog.get().dismiss();
        isAlive = false;
        unregisterLocalBroadcastReceiver();
        CUtil.onDestroyActivity(this);
        super.onDestroy();
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " end");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Failures while clearing the image cache are logged and do not stop the
            // garbage-collection request below.
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            CUtil.logException(e);
        }
        System.gc();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " requestCode:" + requestCode + " resultCode:" + resultCode + (data == null ? "" : " intent:" + data));
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a garbage collection after every activity result.
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up action is routed through onBackPressed, so it gets the same discard and quit
        // checks.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The action sheet listener reaches the activity only through this weak reference.
        final WeakReference<CBaseActivity> weakActivity = new WeakReference<CBaseActivity>(this);
        CUtil.hideSoftKeyboard(this);
        if (asksForDiscardBeforeGoingBack) {
            // Show the alert requesting the user to confirm discarding, unless it is already showing.
            if (!isAskingForDiscardBeforeGoingBack) {
                int buttonIndex = -1;
                // buttonIndex starts at -1, so pre-increment gives 0. That is the index of the
                // first and only other button, "discard".
                final int discardButtonIndex = ++buttonIndex;
                String title = CUtil.isEmptyString(titleAskingDiscardBeforeGoingBack) ? getString(R.string.ask_discard_changes) : titleAskingDiscardBeforeGoingBack;
                ActionSheet.createBuilder(this, getSupportFragmentManager()).setFont(CUtil.getHelveticaLightFont(this)).setTitle(title).setCancelButtonTitle(getString(R.string.cancel)).setOtherButtonTitles(getString(R.string.discard)).setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean b) {
                        if (weakActivity.get() != null) weakActivity.get().isAskingForDiscardBeforeGoingBack = false;
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Choosing discard turns off the confirmation and re-enters onBackPressed.
                        // This time the else branch runs, so the normal back (or quit-toast) path
                        // follows.
                        if (weakActivity.get() != null && index == discardButtonIndex) {
                            weakActivity.get().asksForDiscardBeforeGoingBack = false;
                            weakActivity.get().onBackPressed();
                        }
                    }
                }).show();
                // Set after show() so further presses are ignored until the sheet is dismissed.
                isAskingForDiscardBeforeGoingBack = true;
            }
        } else {
            if (alertsQuittingApp) {
                // lastBackPressTime starts at 0, so the first press always shows the toast and
                // returns. Example: a press at t=10000 records 10000. A press at 12000 fails 10000
                // < 8000, so the toast is cancelled and the activity goes back. A press at 15000
                // instead would pass 10000 < 11000 and show the toast again.
                if (lastBackPressTime < System.currentTimeMillis() - 4000) {
                    this.toast = Toast.makeText(this, R.string.confirm_quit, Toast.LENGTH_LONG);
                    this.toast.show();
                    lastBackPressTime = System.currentTimeMillis();
                    return;
                } else {
                    if (this.toast != null) {
                        this.toast.cancel();
                    }
                }
            }
            // didBack runs only after the superclass has handled the back press.
            super.onBackPressed();
            didBack();
        }
    }
}
