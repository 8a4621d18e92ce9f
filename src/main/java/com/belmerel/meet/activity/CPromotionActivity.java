/*
 * Runs a screen where the user pays to send a self-promotion message to an audience chosen by
 * gender, age range, maximum distance and a new-users-only switch. onCreate restores the filters
 * from the stored DbSetting onto sliders that run from 0 to 1, and starts in-app billing setup,
 * which caches product details in CStore. Every filter change goes through calcSizeAsync, which
 * debounces one promotion/calc request; the audienceSize it returns turns the send button on and
 * decides which price tiers are offered. Sending asks for a tier in an action sheet and runs the
 * purchase flow, then posts promotion/send. On success the filters are saved back to DbSetting; on
 * error they are kept under incompletePurchase preference keys. A separate preview request locks
 * its button behind a ten-second countdown driven by a Timer and the main-thread handler.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CPrefs;
import com.belmerel.meet.CStore;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CAutoResizeTextView;
import com.belmerel.meet.control.CScrollView;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.db.DbUser;
import com.belmerel.meet.iab.IabHelper;
import com.belmerel.meet.iab.IabResult;
import com.belmerel.meet.iab.Inventory;
import com.belmerel.meet.iab.Purchase;
import com.belmerel.meet.iab.SkuDetails;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.tool.TTTLocationFormatter;
import com.belmerel.meet.xml.XmlPromotionCalcOk;
import com.belmerel.meet.xml.XmlPromotionCalcParam;
import com.belmerel.meet.xml.XmlPromotionPreviewOk;
import com.belmerel.meet.xml.XmlPromotionPreviewParam;
import com.belmerel.meet.xml.XmlPromotionSendOk;
import com.belmerel.meet.xml.XmlPromotionSendParam;
import com.igaworks.adbrix.IgawAdbrix;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CPromotionActivity extends CBaseActivity implements ShSwitchView.OnSwitchStateChangeListener {
    /**
     * Number of one-second ticks the preview button stays locked after a successful preview;
     * onPreviewTimerTick counts down from this value and unlocks the button when the count reaches
     * it.
     */
    private static final int PREVIEW_TIMER_MAX_TICK_COUNT = 10;
    /**
     * Main-thread handler used for the 300 ms debounce of audience recalculation and for moving
     * preview ticks off the Timer thread; onDestroy removes all of its callbacks.
     */
    private Handler handler = new Handler();
    /**
     * One background Timer shared by every preview countdown; onDestroy cancels it, after which
     * scheduling on it throws IllegalStateException, which onClickPreviewButton catches.
     */
    private Timer timer = new Timer();
    private CScrollView form_scrollview;
    private ViewGroup size_viewgroup;
    private CAutoResizeTextView size_textview;
    private AVLoadingIndicatorView size_indicatorview;
    private ViewGroup gender_viewgroup;
    private TextView gendertitle_textview;
    private TextView gendervalue_textview;
    private ViewGroup age_viewgroup;
    private TextView agetitle_textview;
    private TextView agevalue_textview;
    private RangeSeekBar<Double> age_slider;
    private ViewGroup distance_viewgroup;
    private TextView distancetitle_textview;
    private TextView distancevalue_textview;
    private RangeSeekBar<Double> distance_slider;
    private ViewGroup newusers_viewgroup;
    private TextView newuserstitle_textview;
    private ShSwitchView newusers_switch;
    private ViewGroup msg_viewgroup;
    private TextView msgtitle_textview;
    private TextView msgvalue_textview;
    private EditText msg_edittext;
    private ViewGroup preview_viewgroup;
    private TextView preview_textview;
    /**
     * Ticks already shown in the current countdown; reset to 0 each time a new preview succeeds.
     */
    private int previewTimerTickCount;
    /**
     * Countdown task currently scheduled, or null when the preview button is usable;
     * onPreviewTimerTick does nothing while this is null.
     */
    private TimerTask previewTimerTask;
    private ViewGroup send_viewgroup;
    private TextView send_textview;
    private AVLoadingIndicatorView send_indicatorview;
    /**
     * Gender filter; updateGenderValue asserts that at least one of the two flags is true, and the
     * gender action sheet only sets combinations that keep one of them true.
     */
    private boolean allowMale;
    private boolean allowFemale;
    private double filterAgeMin;
    private double filterAgeMax;
    /**
     * Width of the age filter in years; a slider position p in 0..1 maps to filterAgeMin + p *
     * filterAgeDelta, rounded to a whole age.
     */
    private double filterAgeDelta;
    /**
     * Width of the distance filter, used the same way as filterAgeDelta: distance =
     * MIN_FILTER_DISTANCE + p * filterDistanceDelta.
     */
    private double filterDistanceDelta;
    /**
     * Stored minimum and maximum ages as slider positions before clamping; they can exceed 1 when
     * a stored age is above filterAgeMax, which lets the age getters and the label tell a clamped
     * thumb from a real choice at the right end.
     */
    private double realLeftValue;
    private double realRightValue;
    private TTTLocationFormatter locationFormatter;
    /**
     * Last size returned by promotion/calc; null until the first reply. Null or zero keeps the
     * send button disabled and makes onClickSendButton do nothing, and the value decides which
     * price tiers are offered.
     */
    private Integer audienceSize;
    /**
     * Pending debounced call to calcSize, kept so a newer change can remove it from the handler
     * before it runs.
     */
    private Runnable calcSizeRunnable;
    private IabHelper iabHelper;
    /**
     * Product ids of the five promotion tiers; used for the inventory query and to check that
     * CStore holds details for all of them before tiers are offered.
     */
    private List<String> skus;

    /**
     * Applies the slide-in animation when start is true and the slide-out animation otherwise; the
     * instance override below uses the slide-out form when this screen closes.
     */
    public static void overridePendingTransition(Activity activity, boolean start) {
        Assert.assertNotNull(activity);
        if (start == true)
            CUtil.slideInOverridePendingTransition(activity);
        else
            CUtil.slideOutOverridePendingTransition(activity);
    }

    // override

    @Override
    public void didBack() {
        // Plays the back sound after the base class has handled the back action.
        super.didBack();
        CUtil.playAudio(R.raw.meet_back);
    }

    /**
     * Adds the slide-out animation after whatever transition the base class applies when this
     * screen leaves.
     */
    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        overridePendingTransition(this, false);
    }

    /**
     * Views are looked up first, then fonts and restored values are applied, then listeners are
     * attached. The message text is set before its TextWatcher exists, so the closing update calls
     * refresh every label by hand and queue the first audience calculation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners and billing callbacks reach the activity only through this weak reference, so
        // a pending callback does not keep a destroyed screen alive.
        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);
        // skus
        skus = new ArrayList<String>();
        // onClickSendButton and its purchase listener look these ids up by the same literal
        // strings, so the two places must stay in step.
        skus.add("com.belmerel.meet.promotionscale1");
        skus.add("com.belmerel.meet.promotionscale2");
        skus.add("com.belmerel.meet.promotionscale3");
        skus.add("com.belmerel.meet.promotionscale4");
        skus.add("com.belmerel.meet.promotionscale5");
        // view
        setContentView(R.layout.promotion_activity);
        setup(new int[] { R.id.navbarback_viewgroup }, false);
        form_scrollview = (CScrollView)findViewById(R.id.form_scrollview);
        size_viewgroup = (ViewGroup)findViewById(R.id.size_viewgroup);
        size_textview = (CAutoResizeTextView)findViewById(R.id.size_textview);
        size_indicatorview = (AVLoadingIndicatorView)findViewById(R.id.size_indicatorview);
        gender_viewgroup = (ViewGroup)findViewById(R.id.gender_viewgroup);
        gendertitle_textview = (TextView)findViewById(R.id.gendertitle_textview);
        gendervalue_textview = (TextView)findViewById(R.id.gendervalue_textview);
        age_viewgroup = (ViewGroup)findViewById(R.id.age_viewgroup);
        agetitle_textview = (TextView)findViewById(R.id.agetitle_textview);
        agevalue_textview = (TextView)findViewById(R.id.agevalue_textview);
        age_slider = (RangeSeekBar<Double>)findViewById(R.id.age_slider);
        distance_viewgroup = (ViewGroup)findViewById(R.id.distance_viewgroup);
        distancetitle_textview = (TextView)findViewById(R.id.distancetitle_textview);
        distancevalue_textview = (TextView)findViewById(R.id.distancevalue_textview);
        distance_slider = (RangeSeekBar<Double>)findViewById(R.id.distance_slider);
        newusers_viewgroup = (ViewGroup)findViewById(R.id.newusers_viewgroup);
        newuserstitle_textview = (TextView)findViewById(R.id.newuserstitle_textview);
        newusers_switch = (ShSwitchView)findViewById(R.id.newusers_switch);
        msg_viewgroup = (ViewGroup)findViewById(R.id.msg_viewgroup);
        msgtitle_textview = (TextView)findViewById(R.id.msgtitle_textview);
        msgvalue_textview = (TextView)findViewById(R.id.msgvalue_textview);
        msg_edittext = (EditText)findViewById(R.id.msg_edittext);
        preview_viewgroup = (ViewGroup)findViewById(R.id.preview_viewgroup);
        preview_textview = (TextView)findViewById(R.id.preview_textview);
        send_viewgroup = (ViewGroup)findViewById(R.id.send_viewgroup);
        send_textview = (TextView)findViewById(R.id.send_textview);
        send_indicatorview = (AVLoadingIndicatorView)findViewById(R.id.send_indicatorview);
        // font
        Typeface thinFont = CUtil.getHelveticaThinFont(this);
        gendertitle_textview.setTypeface(thinFont);
        agetitle_textview.setTypeface(thinFont);
        distancetitle_textview.setTypeface(thinFont);
        newuserstitle_textview.setTypeface(thinFont);
        msgtitle_textview.setTypeface(thinFont);
        msgvalue_textview.setTypeface(thinFont);
        // The variable is reused for the regular and then the light face; each group of views gets
        // the face assigned just before it.
        thinFont = CUtil.getHelveticaFont(this);
        gendervalue_textview.setTypeface(thinFont);
        agevalue_textview.setTypeface(thinFont);
        distancevalue_textview.setTypeface(thinFont);
        thinFont = CUtil.getHelveticaLightFont(this);
        size_textview.setTypeface(thinFont);
        msg_edittext.setTypeface(thinFont);
        preview_textview.setTypeface(thinFont);
        send_textview.setTypeface(thinFont);
        // control (form_scrollview)
        form_scrollview.setDoNotInterceptTouchEvent(true);
        // globals
        allowMale = (dbSetting.promotionAllowMale != null) ? dbSetting.promotionAllowMale : dbSetting.allowMale;
        // Here and in the line above, a promotion-specific value is written by sendPromotionMsg
        // after a successful send; while it is still null, the general filter setting is the
        // starting value.
        allowFemale = (dbSetting.promotionAllowFemale != null) ? dbSetting.promotionAllowFemale : dbSetting.allowFemale;
        newusers_switch.setOn(CUtil.safeBool(dbSetting.promotionNewUsersOnly));
        filterAgeMin = CConfig.MIN_ADULT_AGE;
        filterAgeMax = CConfig.MAX_FILTER_AGE;
        filterAgeDelta = filterAgeMax - filterAgeMin;
        // Both sliders work in the abstract range 0..1 rather than in years or distance, and every
        // reader converts back with the matching delta.
        age_slider.setRangeValues(0.0, 1.0);
        int ageMin = (int)(dbSetting.promotionAgeMin != null ? dbSetting.promotionAgeMin : dbSetting.ageMin);
        // Example, if filterAgeMin were 18 and filterAgeMax 60: delta is 42 and a stored minimum
        // of 25 gives 7 / 42, about 0.167. A stored minimum of 70 gives about 1.24; the next line
        // clamps the thumb to 1.0 while realLeftValue keeps 1.24.
        realLeftValue = (ageMin - filterAgeMin) / filterAgeDelta;
        age_slider.setSelectedMinValue(Math.min(realLeftValue, age_slider.getAbsoluteMaxValue()));
        int ageMax = (int)(dbSetting.promotionAgeMax != null ? dbSetting.promotionAgeMax : dbSetting.ageMax);
        // A stored maximum of 0 is the open-ended marker that sendPromotionMsg writes when the top
        // age is chosen, so it is placed at the slider's right end.
        if (ageMax == 0)
            ageMax = (int)filterAgeMax;
        realRightValue = (ageMax - filterAgeMin) / filterAgeDelta;
        // Same clamping for the upper thumb; realRightValue keeps the unclamped position for
        // getAgeSliderRightAge.
        age_slider.setSelectedMaxValue(Math.min(realRightValue, age_slider.getAbsoluteMaxValue()));
        // Only the upper distance thumb is used; it is set from the stored maximum distance,
        // normalized like the ages.
        filterDistanceDelta = CConfig.MAX_FILTER_DISTANCE - CConfig.MIN_FILTER_DISTANCE;
        locationFormatter = new TTTLocationFormatter(this);
        // Labels use metric or imperial units following the displayInKm setting.
        locationFormatter.mUnitSystem = CData.getInstance().getSetting().displayInKm ? TTTLocationFormatter.TTTLocationUnitSystem.TTTMetricSystem : TTTLocationFormatter.TTTLocationUnitSystem.TTTImperialSystem;
        distance_slider.setRangeValues(0.0, 1.0);
        // With, say, a range of 1 to 101, a stored maximum of 51 gives (51 - 1) / 100 = 0.5.
        distance_slider.setSelectedMaxValue(((double)(dbSetting.promotionDistanceMax != null ? dbSetting.promotionDistanceMax : dbSetting.distanceMax) - CConfig.MIN_FILTER_DISTANCE) / filterDistanceDelta);
        String promotionMessage = dbSetting.promotionMessage;
        // An empty stored message is replaced by the generated default, which is itself null when
        // no current user is loaded.
        if (CUtil.isEmptyString(promotionMessage))
            promotionMessage = getDefaultPromotionMessage();
        msg_edittext.setText(promotionMessage);
        // init iabHelper
        iabHelper = new IabHelper(this, getString(R.string.google_license_key));
        // Setup runs asynchronously; its listener returns at once if the activity has already been
        // collected.
        iabHelper.enableDebugLogging(false, "BelmerelMeet");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (weakActivity.get() == null) return;
                boolean formContinue = false;
                // Inventory is queried only when showAlertViewWithIabResult returns null for the
                // setup result and CStore does not yet hold details for every promotion product.
                if (CUtil.showAlertViewWithIabResult(weakActivity.get(), result) == null) {
                    if (!CStore.getInstance().containsSkuDetailsForSkus(weakActivity.get().skus)) {
                        formContinue = true;
                    }
                }
                if (formContinue) {
                    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // Also returns when onDestroy has already disposed of the helper and
                            // set it to null.
                            if (weakActivity.get() == null || weakActivity.get().iabHelper == null) return;
                            if (CUtil.showAlertViewWithIabResult(weakActivity.get(), result) == null) {
                                // For each tier, caches its price details when the inventory has
                                // them and hands any purchase still owned for that product to
                                // CStore to consume.
                                for (String sku : weakActivity.get().skus) {
                                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                    if (skuDetails != null)
                                        CStore.getInstance().setSkuDetails(sku, skuDetails);
                                    CUtil.logDebug("CPromotionActivity skuDetails: " + skuDetails);
                                    Purchase purchase = inventory.getPurchase(sku);
                                    if (purchase != null)
                                        CStore.getInstance().consumePurchase(weakActivity.get().iabHelper, purchase);
                                }
                            }
                        }
                    };
                    try {
                        // The first argument asks for product details as well as purchases. If
                        // another async billing call is still running, the helper throws, and the
                        // query is only logged and skipped.
                        weakActivity.get().iabHelper.queryInventoryAsync(true, weakActivity.get().skus, null, gotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        CUtil.logException(e);
                    }
                }
            }
        });
        // listener (navbarback_viewgroup)
        navbarback_viewgroup.setOnClickListener(new CSingleClickListener() {
            // Click handlers use CSingleClickListener and reach the activity through the weak
            // reference.
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onBackPressed();
            }
        });
        // listener (gender_viewgroup)
        gender_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onClickGenderViewGroup();
            }
        });
        // listener (age_slider)
        age_slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Double> bar, Double minValue, Double maxValue) {
                // Called on each thumb change; the label updates at once while the 300 ms debounce
                // in calcSizeAsync turns a whole drag into one request.
                weakActivity.get().ageSliderValueChanged();
            }
        });
        // listener (distance_slider)
        distance_slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Double> bar, Double minValue, Double maxValue) {
                weakActivity.get().distanceSliderValueChanged();
            }
        });
        // listener (msg_edittext)
        msg_edittext.addTextChangedListener(new TextWatcher() {
            // Only the counter label changes on edit; the length limit it shows is not enforced
            // here.
            @Override public void afterTextChanged(Editable s) { weakActivity.get().updateMsgValue(); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // listener (preview_viewgroup)
        preview_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onClickPreviewButton();
            }
        });
        // listener (send_viewgroup)
        send_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                weakActivity.get().onClickSendButton();
            }
        });
        // listener (newusers_switch)
        newusers_switch.setOnSwitchStateChangeListener(this);
        // update
        updateGenderValue();
        // These run after all listeners are attached so the labels match the restored values. Both
        // slider updates call calcSizeAsync, and the second removes the run queued by the first,
        // leaving one pending calculation.
        updateMsgValue();
        ageSliderValueChanged();
        distanceSliderValueChanged();
    }

    // dtor

    @Override
    protected void onDestroy() {
        // Removing handler callbacks drops a pending calcSize and queued preview ticks, and
        // cancelling the timer stops any countdown. The helper is disposed, ignoring any
        // exception, and set to null so billing callbacks that check it return early and
        // onActivityResult passes results to the base class.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        timer.cancel();
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception ex) {}
            iabHelper = null;
        }
    }

    // on

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flow results arrive here; the helper sees them first (the flow is launched with
        // request code 11), and anything it does not claim goes to the base class.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A switch change only queues a recalculation; calcSize and sendPromotionMsg read the switch
     * state when they run.
     */
    @Override
    public void onSwitchStateChange(ShSwitchView v, boolean isOn) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        calcSizeAsync();
    }

    // private

    private void onPreviewTimerTick() {
        // Runs on the main thread through handler. Trace: the call made right after a successful
        // preview shows (10) and sets the count to 1; each one-second tick then shows (9) down to
        // (1); on the tick after (1) the count is 10, so the task is cancelled, the preview text
        // returns and the button is clickable again, about ten seconds after the preview.
        if (previewTimerTask != null) {
            if (previewTimerTickCount >= PREVIEW_TIMER_MAX_TICK_COUNT) {
                previewTimerTask.cancel();
                previewTimerTask = null;
                preview_textview.setText(R.string.preview);
                preview_viewgroup.setClickable(true);
            } else {
                preview_textview.setText(String.format("(%d)", PREVIEW_TIMER_MAX_TICK_COUNT - previewTimerTickCount));
                previewTimerTickCount++;
            }
        }
    }

    /**
     * Turns the lower thumb back into a whole age of at least filterAgeMin. With filterAgeMin 18
     * and delta 42, position 0.167 gives 18 + 7.01, rounded to 25.
     */
    private int getAgeSliderLeftAge() {
        int age = (int)Math.round((filterAgeMin + (age_slider.getSelectedMinValue() * filterAgeDelta)));
        if (age < filterAgeMin)
            age = (int)filterAgeMin;
        // The stored age min was above the slider range and the thumb was clamped to the end. If
        // the computed age is still the top age, the stored min is used instead of the clamped
        // value.
        if (realLeftValue > age_slider.getAbsoluteMaxValue()) {
            DbSetting dbSetting = CData.getInstance().getSetting();
            Assert.assertNotNull(dbSetting);
            if (age == (int)filterAgeMax)
                age = dbSetting.promotionAgeMin != null ? dbSetting.promotionAgeMin : dbSetting.ageMin;
        }
        return age;
    }

    /**
     * Turns the upper thumb into a whole age, capped at filterAgeMax. When the stored position lay
     * beyond the slider, any age at or above the general ageMax setting is replaced by that
     * setting.
     */
    private int getAgeSliderRightAge() {
        int age = (int)Math.round((filterAgeMin + (age_slider.getSelectedMaxValue() * filterAgeDelta)));
        if (age > filterAgeMax)
            age = (int)filterAgeMax;
        if (realRightValue > age_slider.getAbsoluteMaxValue()) {
            DbSetting dbSetting = CData.getInstance().getSetting();
            Assert.assertNotNull(dbSetting);
            if (age >= dbSetting.ageMax)
                age = dbSetting.ageMax;
        }
        return age;
    }

    /**
     * Reads only the upper thumb and rounds to a whole distance in the units of CConfig's distance
     * limits; e.g. 0.5 on a range of 1 to 101 gives 51.
     */
    private int getDistanceSliderDistance() {
        int distance = (int)Math.round((CConfig.MIN_FILTER_DISTANCE + (distance_slider.getSelectedMaxValue() * filterDistanceDelta)));
        return distance;
    }

    /**
     * Builds the default message from the current user's age, taken as this year minus the birth
     * year, and gender, where any value other than the exact string Male picks the female label.
     * Returns null when no current user is loaded.
     */
    private String getDefaultPromotionMessage() {
        DbUser dbUser = CData.getInstance().getMe();
        if (dbUser == null) return null;
        String age = String.valueOf(CUtil.getThisYear() - dbUser.birthYear);
        String gender = getString((dbUser.gender.equals("Male")) ? R.string.male : R.string.female);
        return String.format(getString(R.string.self_promotion_default_text), age, gender);
    }

    /**
     * Maps the two flags to one of three labels; if both are false the id stays 0 and the
     * assertion trips.
     */
    private void updateGenderValue() {
        int selectedGenderResId = 0;
        if (allowMale == true && allowFemale == true)
            selectedGenderResId = R.string.gender_both;
        else if (allowMale == true)
            selectedGenderResId = R.string.gender_male_only;
        else if (allowFemale == true)
            selectedGenderResId = R.string.gender_female_only;
        Assert.assertTrue(selectedGenderResId != 0);
        gendervalue_textview.setText(selectedGenderResId);
    }

    /**
     * Shows the current length against CConfig.MAX_PROMOTION_MSG_LEN, such as 12 / max, including
     * leading and trailing spaces that sending later trims.
     */
    private void updateMsgValue() {
        int msgLen = msg_edittext.getText().length();
        msgvalue_textview.setText(String.format("%d / %d", msgLen, CConfig.MAX_PROMOTION_MSG_LEN));
    }

    /**
     * Called after each calc reply. It hides the send spinner and enables sending only for a
     * non-null, non-zero audience; otherwise it shows the no-people text with the button disabled.
     */
    private void updateSendButton() {
        send_indicatorview.setVisibility(View.GONE);
        if (audienceSize != null && audienceSize != 0) {
            send_viewgroup.setClickable(true);
            send_textview.setText(getString(R.string.send_self_promotion_msg));
        } else {
            send_viewgroup.setClickable(false);
            send_textview.setText(getString(R.string.no_people_for_self_promotion));
        }
    }

    /**
     * Debounces recalculation: shows the size spinner at once, removes any still-pending run and
     * schedules calcSize 300 ms later. Several filter changes within 300 ms therefore produce a
     * single promotion/calc request, carrying the filter values current when it runs.
     */
    private void calcSizeAsync() {
        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
        if (size_indicatorview.getVisibility() != View.VISIBLE) {
            size_textview.setText(null);
            size_indicatorview.setVisibility(View.VISIBLE);
        }
        if (calcSizeRunnable != null) {
            handler.removeCallbacks(calcSizeRunnable);
            calcSizeRunnable = null;
        }
        // The runnable clears calcSizeRunnable after calcSize returns, so the field is non-null
        // only while a run is waiting in the handler.
        calcSizeRunnable = new Runnable() {
            @Override
            public void run() {
                if (weakActivity.get() == null) return;
                weakActivity.get().calcSize();
                weakActivity.get().calcSizeRunnable = null;
            }
        };
        handler.postDelayed(calcSizeRunnable, 300L);
    }

    /**
     * Collects the current filters into a promotion/calc request; a reply replaces audienceSize
     * and the size label and then refreshes the send button.
     */
    private void calcSize() {
        if (size_indicatorview.getVisibility() != View.VISIBLE) {
            size_textview.setText(null);
            size_indicatorview.setVisibility(View.VISIBLE);
        }
        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
        final int ageMax = getAgeSliderRightAge();
        XmlPromotionCalcParam xmlParam = new XmlPromotionCalcParam();
        xmlParam.allowMale = allowMale;
        xmlParam.allowFemale = allowFemale;
        xmlParam.newUsersOnly = newusers_switch.isOn();
        xmlParam.ageMin = getAgeSliderLeftAge();
        xmlParam.ageMax = ageMax;
        xmlParam.distanceMax = getDistanceSliderDistance();
        CClient.CallApiListener listener = new CClient.CallApiListener() {
            @Override public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);
                if (weakActivity.get() == null) return;
                XmlPromotionCalcOk xmlCalcOk = (XmlPromotionCalcOk)xmlApiOk;
                weakActivity.get().audienceSize = xmlCalcOk.audienceSize;
                weakActivity.get().size_indicatorview.setVisibility(View.GONE);
                // The label shows the count just stored, so the confirmation in sendPromotionMsg
                // later reports this same number.
                weakActivity.get().size_textview.setText(String.format(weakActivity.get().getString(R.string.audience_size_is_n), String.valueOf(weakActivity.get().audienceSize)));
                weakActivity.get().updateSendButton();
            }
            @Override public boolean onApiError(String errorReason, String errorExtra, String errorTitle, String errorMessage) {
                if (weakActivity.get() == null) return false;
                // On error, and likewise on failure below, the size spinner stays visible and the
                // send area swaps its text for its own spinner; audienceSize keeps its previous
                // value.
                if (weakActivity.get().send_indicatorview.getVisibility() != View.VISIBLE) {
                    weakActivity.get().send_textview.setText(null);
                    weakActivity.get().send_indicatorview.setVisibility(View.VISIBLE);
                }
                return false;
            }
            @Override public boolean onFailure() {
                if (weakActivity.get() == null) return false;
                if (weakActivity.get().send_indicatorview.getVisibility() != View.VISIBLE) {
                    weakActivity.get().send_textview.setText(null);
                    weakActivity.get().send_indicatorview.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };
        CClient.getInstance().callAPI("promotion/calc", xmlParam, XmlPromotionCalcOk.class, listener, false, false);
    }

    /**
     * Posts promotion/send for a purchased product with the current filters and the trimmed
     * message. The top age is sent as 0, the same open-ended marker onCreate reads back; if
     * filterAgeMax were 60, choosing the right end sends ageMax 0, while 45 is sent as 45.
     */
    private void sendPromotionMsg(final String productId) {
        Assert.assertNotNull(productId);
        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
        // Values are captured in finals before the request so the callbacks save exactly what was
        // sent, even if the sliders move while it runs.
        final int ageMax = getAgeSliderRightAge();
        final int ageMin = getAgeSliderLeftAge();
        final int newAgeMax = (ageMax == (int)filterAgeMax) ? 0 : ageMax;
        final int distanceMax = getDistanceSliderDistance();
        final String message = msg_edittext.getText().toString().trim();
        XmlPromotionSendParam xmlParam = new XmlPromotionSendParam();
        xmlParam.allowMale = allowMale;
        xmlParam.allowFemale = allowFemale;
        xmlParam.newUsersOnly = newusers_switch.isOn();
        xmlParam.ageMin = ageMin;
        xmlParam.ageMax = newAgeMax;
        xmlParam.distanceMax = distanceMax;
        xmlParam.message = message;
        xmlParam.androidProductId = productId;
        CClient.CallApiListener listener = new CClient.CallApiListener() {
            @Override public void onApiOk(Object xmlApiOk) {
                Assert.assertNotNull(xmlApiOk);
                if (weakActivity.get() == null) return;
                // On success the sent filters become the promotion* values that onCreate restores
                // next time, the product id is reported as a purchase event, and the confirmation
                // shows the last calculated audienceSize.
                DbSetting dbSetting = CData.getInstance().getSetting();
                Assert.assertNotNull(dbSetting);
                dbSetting.promotionAllowMale = weakActivity.get().allowMale;
                dbSetting.promotionAllowFemale = weakActivity.get().allowFemale;
                dbSetting.promotionNewUsersOnly = weakActivity.get().newusers_switch.isOn();
                dbSetting.promotionAgeMin = ageMin;
                dbSetting.promotionAgeMax = newAgeMax;
                dbSetting.promotionDistanceMax = distanceMax;
                dbSetting.promotionMessage = message;
                dbSetting.save();
                IgawAdbrix.buy(productId);
                CAlertView alertView = new CAlertView(weakActivity.get(), 0);
                alertView.setShouldDismissOnTapOutside(true);
                alertView.setTitle(null, String.format(weakActivity.get().getString(R.string.sent_self_promotion_msg), String.valueOf(weakActivity.get().audienceSize)));
                alertView.addCloseButton(weakActivity.get().getString(R.string.dismiss));
                alertView.show();
            }
            @Override public boolean onApiError(String errorReason, String errorExtra, String errorTitle, String errorMessage) {
                if (weakActivity.get() == null) return false;
                // When the send does not succeed, the product id is registered with CClient as an
                // incomplete purchase, and every sent value, plus the audience size, is stored
                // under incompletePurchase keys so it outlives this screen; the failure branch
                // below stores the same set.
                CClient.getInstance().setIncompletePurchase(productId, null, null);
                CPrefs.put("incompletePurchaseAllowMale", weakActivity.get().allowMale);
                CPrefs.put("incompletePurchaseAllowFemale", weakActivity.get().allowFemale);
                CPrefs.put("incompletePurchaseNewUsersOnly", weakActivity.get().newusers_switch.isOn());
                CPrefs.put("incompletePurchaseAgeMin", ageMin);
                CPrefs.put("incompletePurchaseAgeMax", newAgeMax);
                CPrefs.put("incompletePurchaseDistanceMax", distanceMax);
                CPrefs.put("incompletePurchaseMessage", message);
                CPrefs.put("incompletePurchaseAudienceSize", weakActivity.get().audienceSize);
                return false;
            }
            @Override public boolean onFailure() {
                if (weakActivity.get() == null) return false;
                CClient.getInstance().setIncompletePurchase(productId, null, null);
                CPrefs.put("incompletePurchaseAllowMale", weakActivity.get().allowMale);
                CPrefs.put("incompletePurchaseAllowFemale", weakActivity.get().allowFemale);
                CPrefs.put("incompletePurchaseNewUsersOnly", weakActivity.get().newusers_switch.isOn());
                CPrefs.put("incompletePurchaseAgeMin", ageMin);
                CPrefs.put("incompletePurchaseAgeMax", newAgeMax);
                CPrefs.put("incompletePurchaseDistanceMax", distanceMax);
                CPrefs.put("incompletePurchaseMessage", message);
                CPrefs.put("incompletePurchaseAudienceSize", weakActivity.get().audienceSize);
                return false;
            }
        };
        // This request is made only after the purchase listener has seen a successful purchase, so
        // its two outcomes differ in whether the filters are saved as settings or kept as an
        // incomplete purchase.
        CClient.getInstance().callAPI("promotion/send", xmlParam, XmlPromotionSendOk.class, listener, true, true);
    }

    // listener

    private void ageSliderValueChanged() {
        // Builds the age label and queues a recalculation. A lower thumb at the right end, or one
        // at the top age after being clamped from a stored minimum above the range, shows the
        // general ageMin setting. An upper thumb at the right end shows the top age with a plus,
        // e.g. 60+ if MAX_FILTER_AGE were 60.
        DbSetting dbSetting = CData.getInstance().getSetting();
        Assert.assertNotNull(dbSetting);
        String leftValueString = null;
        // left value
        if (age_slider.getSelectedMinValue() >= age_slider.getAbsoluteMaxValue()) {
            leftValueString = String.valueOf(dbSetting.ageMin);
        } else {
            int age = (int)Math.round((filterAgeMin + (age_slider.getSelectedMinValue() * filterAgeDelta)));
            if (age < filterAgeMin)
                age = (int)filterAgeMin;
            if (realLeftValue > age_slider.getAbsoluteMaxValue() && age == (int)filterAgeMax)
                leftValueString = String.valueOf(dbSetting.ageMin);
            else
                leftValueString = String.valueOf(age);
        }
        String rightValueString = null;
        // right value
        if (age_slider.getSelectedMaxValue() >= age_slider.getAbsoluteMaxValue()) {
            rightValueString = String.format("%d+", CConfig.MAX_FILTER_AGE);
        } else {
            int age = (int)Math.round((filterAgeMin + (age_slider.getSelectedMaxValue() * filterAgeDelta)));
            if (age > filterAgeMax)
                age = (int)filterAgeMax;
            rightValueString = String.valueOf(age);
        }
        agevalue_textview.setText(String.format("%s-%s", leftValueString, rightValueString));
        calcSizeAsync();
    }

    /**
     * The rounded distance is multiplied by 1000 before formatting, and the formatter uses the
     * metric or imperial system chosen in onCreate.
     */
    private void distanceSliderValueChanged() {
        double distance = (double)getDistanceSliderDistance() * 1000;
        distancevalue_textview.setText(locationFormatter.stringFromDistance(distance));
        calcSizeAsync();
    }

    /**
     * Indices are assigned 0, 1, 2 in the same order as the titles passed to the sheet: male only,
     * female only, both. Cancel and outside taps reach only onDismiss, so they leave the filter
     * unchanged.
     */
    private void onClickGenderViewGroup() {
        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
        int buttonIndex = 0;
        final int maleOnlyButtonIndex = buttonIndex++;
        final int femaleOnlyButtonIndex = buttonIndex++;
        final int bothButtonIndex = buttonIndex++;
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setFont(CUtil.getHelveticaLightFont(this))
                .setCancelButtonTitle(getString(R.string.cancel))
                .setOtherButtonTitles(getString(R.string.gender_male_only), getString(R.string.gender_female_only), getString(R.string.gender_both))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                    @Override public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (weakActivity.get() == null) return;
                        if (index == maleOnlyButtonIndex) {
                            weakActivity.get().allowMale = true;
                            weakActivity.get().allowFemale = false;
                            weakActivity.get().updateGenderValue();
                            weakActivity.get().calcSizeAsync();
                        } else if (index == femaleOnlyButtonIndex) {
                            weakActivity.get().allowMale = false;
                            weakActivity.get().allowFemale = true;
                            weakActivity.get().updateGenderValue();
                            weakActivity.get().calcSizeAsync();
                        } else if (index == bothButtonIndex) {
                            weakActivity.get().allowMale = true;
                            weakActivity.get().allowFemale = true;
                            weakActivity.get().updateGenderValue();
                            weakActivity.get().calcSizeAsync();
                        }
                    }
                })
                .show();
    }

    /**
     * Does nothing for a blank message. On success the preview button is locked and a countdown
     * starts: a Timer task fires every second from the first second on and posts to the main
     * thread, and onPreviewTimerTick also runs once immediately to show the first number.
     */
    private void onClickPreviewButton() {
        CUtil.hideSoftKeyboard(this, msg_edittext);
        final String message = msg_edittext.getText().toString().trim();
        if (!CUtil.isEmptyString(message)) {
            final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
            XmlPromotionPreviewParam xmlParam = new XmlPromotionPreviewParam();
            xmlParam.message = message;
            CClient.CallApiListener listener = new CClient.CallApiListener() {
                @Override public void onApiOk(Object xmlApiOk) {
                    Assert.assertNotNull(xmlApiOk);
                    if (weakActivity.get() == null) return;
                    IgawAdbrix.retention("preview_promotion");
                    // A countdown still running from an earlier preview is cancelled so only one
                    // task updates the label.
                    if (weakActivity.get().previewTimerTask != null) {
                        weakActivity.get().previewTimerTask.cancel();
                        weakActivity.get().previewTimerTask = null;
                    }
                    weakActivity.get().preview_viewgroup.setClickable(false);
                    weakActivity.get().previewTimerTickCount = 0;
                    weakActivity.get().previewTimerTask = new TimerTask() {
                        @Override public void run() {
                            if (weakActivity.get() == null) return;
                            weakActivity.get().handler.post(new Runnable() {
                                @Override public void run() {
                                    if (weakActivity.get() == null) return;
                                    weakActivity.get().onPreviewTimerTick();
                                }
                            });
                        }
                    };
                    // Once onDestroy has cancelled the timer, scheduling throws
                    // IllegalStateException and the method returns without starting the countdown,
                    // so the button stays unclickable.
                    try {
                        weakActivity.get().timer.scheduleAtFixedRate(weakActivity.get().previewTimerTask, 1000, 1000);
                    } catch (IllegalStateException e) {
                        return;
                    }
                    weakActivity.get().onPreviewTimerTick();
                }
                @Override public boolean onApiError(String errorReason, String errorExtra, String errorTitle, String errorMessage) {
                    if (weakActivity.get() == null) return false;
                    // An error whose extra is Device Id is answered with the push-notification
                    // alert and returns true; every other error returns false.
                    if (errorExtra != null && errorExtra.equals("Device Id")) {
                        CUtil.alertPushNotifDisabled(weakActivity.get(), true);
                        return true;
                    }
                    return false;
                }
            };
            CClient.getInstance().callAPI("promotion/preview", xmlParam, XmlPromotionPreviewOk.class, listener, true, true);
        }
    }

    /**
     * With a blank message, the default text is filled in and nothing is sent, so the user has to
     * press again. Otherwise sending needs a non-zero audience and cached details for all five
     * products before any tier is offered.
     */
    private void onClickSendButton() {
        CUtil.hideSoftKeyboard(this, msg_edittext);
        String message = msg_edittext.getText().toString().trim();
        if (CUtil.isEmptyString(message))
            msg_edittext.setText(getDefaultPromotionMessage());
        else {
            if (audienceSize != null && audienceSize != 0) {
                if (CStore.getInstance().containsSkuDetailsForSkus(skus)) {
                    CStore store = CStore.getInstance();
                    SkuDetails promotionScale1SkuDetails = store.getSkuDetails("com.belmerel.meet.promotionscale1");
                    SkuDetails promotionScale2SkuDetails = store.getSkuDetails("com.belmerel.meet.promotionscale2");
                    SkuDetails promotionScale3SkuDetails = store.getSkuDetails("com.belmerel.meet.promotionscale3");
                    SkuDetails promotionScale4SkuDetails = store.getSkuDetails("com.belmerel.meet.promotionscale4");
                    SkuDetails promotionScale5SkuDetails = store.getSkuDetails("com.belmerel.meet.promotionscale5");
                    if (promotionScale1SkuDetails != null && promotionScale2SkuDetails != null && promotionScale3SkuDetails != null && promotionScale4SkuDetails != null && promotionScale5SkuDetails != null) {
                        // The demo account sees every priced tier regardless of audience size.
                        boolean showAllScales = (CClient.getInstance().getMyUserId() == CConfig.DEMO_USER_ID);
                        final WeakReference<CPromotionActivity> weakActivity = new WeakReference<CPromotionActivity>(this);
                        int buttonIndex = 0;
                        int scale1ButtonIndex = -1;
                        int scale2ButtonIndex = -1;
                        int scale3ButtonIndex = -1;
                        int scale4ButtonIndex = -1;
                        int scale5ButtonIndex = -1;
                        final List<String> otherButtonTitles = new ArrayList<String>();
                        // Each tier gets a button only when its price string is known, and tiers
                        // after the first only when the audience exceeds the previous tier's
                        // limit; its index is the next free slot and stays -1 if skipped. Example:
                        // audienceSize 60 shows the 20, 50 and 100 tiers at indices 0, 1, 2, while
                        // tiers 4 and 5 keep -1, which no button index can match.
                        if (!CUtil.isEmptyString(promotionScale1SkuDetails.getPrice())) {
                            String value = String.format(getString(R.string.send_self_promotion_msg_with_limit), String.valueOf(20), promotionScale1SkuDetails.getPrice());
                            otherButtonTitles.add(value);
                            scale1ButtonIndex = buttonIndex++;
                        }
                        if (!CUtil.isEmptyString(promotionScale2SkuDetails.getPrice())) {
                            if (showAllScales || audienceSize > 20) {
                                String value = String.format(getString(R.string.send_self_promotion_msg_with_limit), String.valueOf(50), promotionScale2SkuDetails.getPrice());
                                otherButtonTitles.add(value);
                                scale2ButtonIndex = buttonIndex++;
                            }
                        }
                        if (!CUtil.isEmptyString(promotionScale3SkuDetails.getPrice())) {
                            if (showAllScales || audienceSize > 50) {
                                String value = String.format(getString(R.string.send_self_promotion_msg_with_limit), String.valueOf(100), promotionScale3SkuDetails.getPrice());
                                otherButtonTitles.add(value);
                                scale3ButtonIndex = buttonIndex++;
                            }
                        }
                        if (!CUtil.isEmptyString(promotionScale4SkuDetails.getPrice())) {
                            if (showAllScales || audienceSize > 100) {
                                String value = String.format(getString(R.string.send_self_promotion_msg_with_limit), String.valueOf(500), promotionScale4SkuDetails.getPrice());
                                otherButtonTitles.add(value);
                                scale4ButtonIndex = buttonIndex++;
                            }
                        }
                        if (!CUtil.isEmptyString(promotionScale5SkuDetails.getPrice())) {
                            if (showAllScales || audienceSize > 500) {
                                String value = String.format(getString(R.string.send_self_promotion_msg_with_limit), String.valueOf(1000), promotionScale5SkuDetails.getPrice());
                                otherButtonTitles.add(value);
                                scale5ButtonIndex = buttonIndex++;
                            }
                        }
                        // Final copies let the listener compare the tapped index with each tier's
                        // slot.
                        final int finalScale1ButtonIndex = scale1ButtonIndex;
                        final int finalScale2ButtonIndex = scale2ButtonIndex;
                        final int finalScale3ButtonIndex = scale3ButtonIndex;
                        final int finalScale4ButtonIndex = scale4ButtonIndex;
                        final int finalScale5ButtonIndex = scale5ButtonIndex;
                        // action sheet
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setFont(CUtil.getHelveticaLightFont(this))
                                .setTitle(getString(R.string.send_self_promotion_msg_title))
                                .setCancelButtonTitle(getString(R.string.cancel))
                                .setOtherButtonTitles(otherButtonTitles.toArray(new String[otherButtonTitles.size()]))
                                .setCancelableOnTouchOutside(true)
                                .setListener(new ActionSheet.ActionSheetListener() {
                                    @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                                    @Override public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                        if (weakActivity.get() == null) return;
                                        String productId = null;
                                        if (index == finalScale1ButtonIndex) {
                                            productId = "com.belmerel.meet.promotionscale1";
                                        } else if (index == finalScale2ButtonIndex) {
                                            productId = "com.belmerel.meet.promotionscale2";
                                        } else if (index == finalScale3ButtonIndex) {
                                            productId = "com.belmerel.meet.promotionscale3";
                                        } else if (index == finalScale4ButtonIndex) {
                                            productId = "com.belmerel.meet.promotionscale4";
                                        } else if (index == finalScale5ButtonIndex) {
                                            productId = "com.belmerel.meet.promotionscale5";
                                        }
                                        if (productId != null) {
                                            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                                                @Override
                                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                                    CUtil.logDebug("CPromotionActivity onIabPurchaseFinished result: " + result);
                                                    if (weakActivity.get() == null) return;
                                                    // The result must be successful, have a response
                                                    // other than -1005 and name a product.
                                                    // sendPromotionMsg then gets the sku from the
                                                    // purchase rather than productId, and the purchase
                                                    // is handed to CStore to consume right after the
                                                    // send request starts, before its reply arrives.
                                                    if (result != null && result.isSuccess() && result.getResponse() != -1005 && purchase != null && !CUtil.isEmptyString(purchase.getSku())) {
                                                        if (CUtil.showAlertViewWithIabResult(weakActivity.get(), result) == null) {
                                                            weakActivity.get().sendPromotionMsg(purchase.getSku());
                                                            CStore.getInstance().consumePurchase(weakActivity.get().iabHelper, purchase);
                                                        }
                                                    }
                                                }
                                            };
                                            try {
                                                // Request code 11 is the code onActivityResult
                                                // passes on to the helper. If another billing call
                                                // is still running, the launch throws, and the
                                                // exception is only logged.
                                                weakActivity.get().iabHelper.launchPurchaseFlow(weakActivity.get(), productId, 11, purchaseFinishedListener);
                                            } catch (IabHelper.IabAsyncInProgressException e) {
                                                CUtil.logException(e);
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }

}
