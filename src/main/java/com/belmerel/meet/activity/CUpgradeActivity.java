/*
 * Runs the upgrade screen, which sells four consumable pro periods (1, 3, 6 and 12 months) through
 * the in-app billing helper and shows how long the current pro period has left. onCreate reads the
 * cached SkuDetails from CStore, binds the views, fills each price row through updateProViewGroup,
 * and starts billing setup; that setup refreshes the store's SKU details and consumes owned
 * purchases when the cache lacks them. Tapping a row runs purchase, whose billing callback passes
 * a successful purchase to didPurchase, which reports it to the server with purchase/new, and then
 * consumes it. Server errors or failures record the purchase as incomplete through CClient. The
 * restore link calls purchase/restore, and both server paths save the reply in an ActiveAndroid
 * transaction and refresh the remaining-time panel, which a local broadcast about a completed
 * incomplete purchase also refreshes.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CData;
import com.belmerel.meet.CStore;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.iab.IabHelper;
import com.belmerel.meet.iab.IabResult;
import com.belmerel.meet.iab.Inventory;
import com.belmerel.meet.iab.Purchase;
import com.belmerel.meet.iab.SkuDetails;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlPurchase;
import com.belmerel.meet.xml.XmlPurchaseNewOk;
import com.belmerel.meet.xml.XmlPurchaseNewParam;
import com.belmerel.meet.xml.XmlPurchaseRestoreOk;
import com.belmerel.meet.xml.XmlPurchaseRestoreParam;
import com.igaworks.adbrix.IgawAdbrix;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

/**
 * Activity that shows one row per pro period plus a remaining-time panel; its view fields are
 * bound in onCreate and compared by identity in the click listener.
 */
public class CUpgradeActivity extends CBaseActivity {
    
    /**
     * View references filled by findViewById in onCreate; none of them is valid before
     * setContentView has run there.
     */
    private ViewGroup navbarback_viewgroup;
    private ScrollView form_scrollview;
    private ViewGroup remaining_viewgroup;
    private TextView remainingtitle_textview;
    private TextView remainingtime_textview;
    private ViewGroup pro1mo_viewgroup;
    private TextView pro1momonths_textview;
    private TextView pro1mopricepermonth_textview;
    private TextView pro1mototalprice_textview;
    private ViewGroup pro3mo_viewgroup;
    private TextView pro3momonths_textview;
    private TextView pro3mopricepermonth_textview;
    private TextView pro3mototalprice_textview;
    private TextView pro3motag_textview;
    private ViewGroup pro6mo_viewgroup;
    private TextView pro6momonths_textview;
    private TextView pro6mopricepermonth_textview;
    private TextView pro6mototalprice_textview;
    private TextView pro6motag_textview;
    private ViewGroup pro1yr_viewgroup;
    private TextView pro1yrmonths_textview;
    private TextView pro1yrpricepermonth_textview;
    private TextView pro1yrtotalprice_textview;
    private TextView pro1yrtag_textview;
    private TextView restore_textview;
    
    /**
     * Billing helper created in onCreate; onActivityResult must hand results to it so a launched
     * purchase flow can report back.
     */
    private IabHelper iabHelper;
    /**
     * The four product IDs this screen sells, used to check purchase requests, to query inventory
     * and to filter incoming broadcasts.
     */
    private List<String> skus;
    /**
     * Cached details for each period, read from CStore in onCreate; pro1moDetails also serves as
     * the price baseline for the savings of every other row.
     */
    private SkuDetails pro1moDetails;
    private SkuDetails pro3moDetails;
    private SkuDetails pro6moDetails;
    private SkuDetails pro1yrDetails;
    
    /**
     * Holds the activity only through a weak reference, so the listener does not keep a finished
     * activity alive; clicks arriving after the activity is collected do nothing.
     */
    private CSingleClickListener onClickListener = new CSingleClickListener() {
        
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(CUpgradeActivity.this);
        
        @Override
        public void onSingleClick(View v) {
            
            final CUpgradeActivity activity = weakActivity.get();
            
            if (activity != null) {
                
                // Views are matched by reference against the bound fields, so any view not listed
                // here is ignored; each product ID passed below must also be in skus because
                // purchase asserts it.
                if (v == activity.navbarback_viewgroup) {
                    
                    activity.onBackPressed();
                }
                else if (v == activity.pro1mo_viewgroup) {
                    
                    activity.purchase("com.belmerel.meet.pro1mo.consumable");
                }
                else if (v == activity.pro3mo_viewgroup) {
                    
                    activity.purchase("com.belmerel.meet.pro3mo.consumable");
                }
                else if (v == activity.pro6mo_viewgroup) {
                    
                    activity.purchase("com.belmerel.meet.pro6mo.consumable");
                }
                else if (v == activity.pro1yr_viewgroup) {
                    
                    activity.purchase("com.belmerel.meet.pro1yr.consumable");
                }
                else if (v == activity.restore_textview) {
                    
                    activity.purchaseRestore();
                }
            }
        }
    };
    
    /**
     * Refreshes the remaining-time panel when a broadcast reports that an incomplete purchase for
     * one of this screen's products has completed; it is registered and unregistered through the
     * overridden hooks below.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(CUpgradeActivity.this);
        
        public void onReceive(Context context, Intent intent) {
            
            CUtil.logDebug("CPremiumFrag BroadcastReceiver onReceive: " + intent);
            
            if (weakActivity.get() != null) {
                
                if (intent.getAction().equals("clientIncompletePurchaseCompleted")) {
                    
                    String productId = intent.getStringExtra("productId");
                    
                    // A missing productId extra yields null, which the list never contains, so
                    // such a broadcast changes nothing.
                    if (weakActivity.get().skus.contains(productId)) {
                        
                        weakActivity.get().updateRemainingViewGroup();
                    }
                }
            }
        }
    };
    
    /**
     * Applies the slide-in animation when opening is true and the slide-out animation otherwise; a
     * null activity fails the assertion with an AssertionFailedError instead of reaching CUtil.
     */
    public static void overridePendingTransition(Activity activity, boolean opening) {
    
        Assert.assertNotNull(activity);
    
        if (opening) {
    
            CUtil.slideInOverridePendingTransition(activity);
        }
        else {
    
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }
    
    /**
     * Hides the panel while CData reports that a purchase is needed; otherwise it shows the whole
     * days left until the stored pro expiry time.
     */
    private void updateRemainingViewGroup() {
        
        if (CData.getInstance().needToPurchase()) {
            
            remaining_viewgroup.setVisibility(View.GONE);
        }
        else {
            
            remaining_viewgroup.setVisibility(View.VISIBLE);
            
            
            DbSetting dbSetting = CData.getInstance().getSetting();
            
            Assert.assertNotNull(dbSetting);
            
            
            // The expiry timestamp from the stored setting is converted to a Date and compared
            // with now, so a result of 0 means the period ends within the current day count.
            int remainingDays = CUtil.getDaysBetweenDates(new Date(), CUtil.getDateFromTimestamp(dbSetting.proExpTime));

            // Zero days shows a fixed text at 24sp, while a positive count uses the larger 32sp
            // with the number highlighted.
            if (remainingDays == 0) {

                remainingtime_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
                remainingtime_textview.setText(getString(R.string.less_than_a_day_uc));
            }
            else {

                String remainingDaysString = String.valueOf(remainingDays);
                int id = R.string.n_days_uc;

                // Only a count of exactly 1 picks the singular resource; every other count uses
                // the plural one.
                if (remainingDays == 1) {

                    id = R.string.n_day_uc;
                }

                String s = getString(id);
                // The chosen resource serves as a format string with the day count as its only
                // argument.
                s = String.format(s, remainingDaysString);
                SpannableString spannableString = new SpannableString(s);
                // Colours the whole text opaque grey first, so the tint span added next overrides
                // it only on the digits.
                spannableString.setSpan(new ForegroundColorSpan(0xff747474), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                
                // Finds the first place the count's digits appear; for a formatted text such as
                // "12 DAYS" this gives index 0, and the tint covers characters 0 to 2.
                int remainingDaysStringIndex = s.indexOf(remainingDaysString);

                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.global_tint_color)), remainingDaysStringIndex, remainingDaysStringIndex + remainingDaysString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                
                remainingtime_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
                remainingtime_textview.setText(spannableString);
            }
        }
    }
    
    /**
     * Fills one period row: the month label, the price per month in the SKU's currency, an
     * optional savings tag against buying single months, and the total price for multi-month
     * periods.
     */
    private void updateProViewGroup(int months, SkuDetails skuDetails, TextView monthsTextView, TextView pricePerMonthTextView, TextView totalPriceTextView, TextView tagTextView) {

        // tagTextView is not checked because the 1-month row passes null for it.
        Assert.assertNotNull(skuDetails);
        Assert.assertNotNull(monthsTextView);
        Assert.assertNotNull(pricePerMonthTextView);
        Assert.assertNotNull(totalPriceTextView);
        
        // Prices are given in micro-units of the currency.
        double micros = pro1moDetails.getPriceAmountMicros();
        // The baseline always comes from the 1-month SKU, whatever skuDetails is given; for
        // example, a 1-month price of 9,990,000 micros over 3 months gives a baseline of 29.97.
        double price1mo = micros * months / 1E06;
        micros = skuDetails.getPriceAmountMicros();
        double price = micros / 1E06;
        double pricePerMonth = price / months;
        // Continuing the example, a 3-month price of 24.99 gives 24.99 / 29.97 = 0.8338, so the
        // saving is round(16.62) = 17 percent, and the price per month is 24.99 / 3 = 8.33.
        int percentageSavings = (int) Math.round(100.0 - (price / price1mo) * 100.0);
        String monthsStr = String.valueOf(months);
        int id = R.string.n_months;
        if (months == 1) {
        
            id = R.string.n_month;
        }
        monthsTextView.setText(String.format(getString(id), monthsStr));
        
        String currencyCodeStr = skuDetails.getPriceCurrencyCode();
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        // These four currency codes are shown without decimals; all others are limited to two.
        if (currencyCodeStr.equals("KRW") || currencyCodeStr.equals("JPY") || currencyCodeStr.equals("CNY") || currencyCodeStr.equals("IDR")) {
            
            currencyFormat.setMaximumFractionDigits(0);
        }
        else {
            
            currencyFormat.setMaximumFractionDigits(2);
        }
        // The formatter uses the device's default locale with the SKU's currency swapped in;
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        currencyFormat.setCurrency(Currency.getInstance(currencyCodeStr));
        String pricePerMonthStr = currencyFormat.format(pricePerMonth);
        pricePerMonthStr = String.format(getString(R.string.price_per_month), pricePerMonthStr);
        pricePerMonthTextView.setText(pricePerMonthStr);
        
        // The tag shows the rounded saving from above; for the 1-month row it is never set.
        if (tagTextView != null) {
            
            tagTextView.setText(String.format(getString(R.string.save_n_percent), String.valueOf(percentageSavings)));
        }
        
        // The total shows the store's preformatted price string, not the value formatted above;
        // for the 1-month row it is made INVISIBLE, so it still keeps its space in the layout.
        if (months > 1) {
            
            totalPriceTextView.setText(String.format(getString(R.string.n_in_total), skuDetails.getPrice()));
            totalPriceTextView.setVisibility(View.VISIBLE);
        }
        else {

            totalPriceTextView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Starts the billing purchase flow for one of this screen's product IDs; the result arrives
     * later through the listener built here, after onActivityResult has passed the returned data
     * to iabHelper.
     */
    private void purchase(String sku) {
        
        Assert.assertNotNull(sku);
        Assert.assertTrue(skus.contains(sku));
        
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(this);
        
        IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            
            @Override
            public void onIabPurchaseFinished(IabResult iabResult, final Purchase purchase) {
                
                CUtil.logDebug("CUpgradeActivity onIabPurchaseFinished result: " + iabResult);
                
                if (weakActivity.get() != null) {
                    
                    // Only a non-null, successful result goes further; any other result ends the
                    // callback at this point.
                    if (iabResult != null) {
                        
                        if (iabResult.isSuccess()) {
                            
                            // -1005: the user cancelled the purchase.
                            if (iabResult.getResponse() == -1005) {
                                
                                // Do nothing.
                            }
                            else {
                                
                                if (purchase != null) {
                                    
                                    String sku = purchase.getSku();
                                    
                                    if (!CUtil.isEmptyString(sku)) {
                                        
                                        // The purchase is recorded and consumed only when
                                        // showAlertViewWithIabResult returns no alert for this
                                        // result, and only if the purchase has a non-empty SKU.
                                        CAlertView alertView = CUtil.showAlertViewWithIabResult((Activity) weakActivity.get(), iabResult);
                                        
                                        if (alertView == null) {
                                            
                                            // didPurchase sends the server request first, and the
                                            // consume call is issued as soon as didPurchase
                                            // returns, without waiting for that request's listener
                                            // to run.
                                            weakActivity.get().didPurchase(purchase);
                                            CStore.getInstance().consumePurchase(weakActivity.get().iabHelper, purchase);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        
        try {
            
            // Request code 11 identifies this flow when the result comes back through
            // onActivityResult; if another asynchronous billing operation is still running, the
            // exception is only logged and no purchase starts.
            weakActivity.get().iabHelper.launchPurchaseFlow(weakActivity.get(), sku, 11, onIabPurchaseFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            
            CUtil.logException(e);
        }
    }
    
    /**
     * Reports a completed store purchase to the server with purchase/new; on success it saves the
     * reply and confirms to the user, and on an API error or failure it stores the same order data
     * as an incomplete purchase through CClient.
     */
    private void didPurchase(Purchase purchase) {
        
        Assert.assertNotNull(purchase);
        Assert.assertTrue(skus.contains(purchase.getSku()));
        
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(this);
        
        // Purchase time is in epoch milliseconds and becomes the order date, converted below into
        // the XML date-time string that the request carries.
        Date date = new Date();
        date.setTime(purchase.getPurchaseTime());
        
        final XmlPurchase xmlPurchase = new XmlPurchase();
        xmlPurchase.androidProductId = purchase.getSku();
        xmlPurchase.androidOrderId = purchase.getOrderId();
        xmlPurchase.androidOrderDate = CUtil.getXmlDateTimeFromDate(date);
        
        XmlPurchaseNewParam param = new XmlPurchaseNewParam();
        param.purchase = xmlPurchase;
        
        CClient.CallApiListener callApiListener = new CClient.CallApiListener() {
            
            public void onApiOk(Object xmlApiOk) {
                
                Assert.assertNotNull(xmlApiOk);
    
                final CUpgradeActivity activity = weakActivity.get();
                
                if (activity != null) {
                
                    final XmlPurchaseNewOk xmlPurchaseNewOk = (XmlPurchaseNewOk) xmlApiOk;
                    
                    // The save runs inside a transaction whose end is in finally; if
                    // savePurchaseNewOk throws, setTransactionSuccessful is skipped, so the
                    // changes are rolled back and the exception still propagates.
                    ActiveAndroid.beginTransaction();
                    
                    try {
                        
                        CData.getInstance().savePurchaseNewOk(xmlPurchaseNewOk);
                        ActiveAndroid.setTransactionSuccessful();
                    }
                    finally {
                        
                        ActiveAndroid.endTransaction();
                    }

                    // Reports the purchased product ID as a buy event to the Adbrix analytics SDK,
                    // but only after the reply has been saved.
                    IgawAdbrix.buy(xmlPurchase.androidProductId);
                    
                    // Runs after the save so that the panel reads the updated pro state from
                    // CData.
                    activity.updateRemainingViewGroup();
                    
                    // Scrolls the form back to its top before the success alert appears.
                    activity.form_scrollview.smoothScrollTo(0,0);
                    
                    // The success alert can be dismissed by tapping outside it or with its single
                    // close button.
                    CAlertView alertView = new CAlertView(activity, 0);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(activity.getString(R.string.purchase_success_title), activity.getString(R.string.purchase_success_desc));
                    alertView.addCloseButton(activity.getString(R.string.dismiss));
                    alertView.show();
                }
            }
            
            public boolean onApiError(String apiMethod, String errorKey, String errorMsgTitle, String errorMsgDesc) {
                
                // Stores exactly the product ID, order ID and order date that were sent, so the
                // purchase can still be matched to its order later.
                CClient.getInstance().setIncompletePurchase(xmlPurchase.androidProductId, xmlPurchase.androidOrderId, xmlPurchase.androidOrderDate);
                
                return false;
            }
            
            public boolean onFailure() {
                
                CClient.getInstance().setIncompletePurchase(xmlPurchase.androidProductId, xmlPurchase.androidOrderId, xmlPurchase.androidOrderDate);
                
                return false;
            }
        };
        
        // The request carries the purchase built above, and the reply is parsed as
        // XmlPurchaseNewOk, which onApiOk casts back to that type.
        CClient.getInstance().callAPI("purchase/new", param, XmlPurchaseNewOk.class, callApiListener, true, true);
    }
    
    /**
     * Asks the server to restore purchases with an empty parameter object; only the success
     * callback is defined here, and it saves the reply, refreshes the panel and shows a
     * confirmation.
     */
    private void purchaseRestore() {
        
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(this);
        
        XmlPurchaseRestoreParam param = new XmlPurchaseRestoreParam();
        
        CClient.CallApiListener callApiListener = new CClient.CallApiListener() {
    
            public void onApiOk(Object xmlApiOk) {
        
                Assert.assertNotNull(xmlApiOk);
        
                final CUpgradeActivity activity = weakActivity.get();
        
                if (activity != null) {
            
                    final XmlPurchaseRestoreOk xmlPurchaseRestoreOk = (XmlPurchaseRestoreOk) xmlApiOk;
    
                    // Same transaction pattern as in didPurchase: the restore reply is committed
                    // only if savePurchaseRestoreOk returns normally.
                    ActiveAndroid.beginTransaction();
                    
                    try {
                        
                        CData.getInstance().savePurchaseRestoreOk(xmlPurchaseRestoreOk);
                        ActiveAndroid.setTransactionSuccessful();
                    }
                    finally {
    
                        ActiveAndroid.endTransaction();
                    }
                    
                    activity.updateRemainingViewGroup();
            
                    CAlertView alertView = new CAlertView(activity, 0);
                    alertView.setShouldDismissOnTapOutside(true);
                    alertView.setTitle(activity.getString(R.string.restore_success_title), activity.getString(R.string.restore_success_desc));
                    alertView.addCloseButton(activity.getString(R.string.dismiss));
                    alertView.show();
                }
            }
        };
        
        CClient.getInstance().callAPI("purchase/restore", param, XmlPurchaseRestoreOk.class, callApiListener, true, true);
    }
    
    /**
     * Adds this screen's receiver for the incomplete-purchase action on top of the base class's
     * registrations; unregisterLocalBroadcastReceiver removes it again.
     */
    protected void registerLocalBroadcastReceiver() {

        super.registerLocalBroadcastReceiver();
        
        IntentFilter intentFilter = new IntentFilter("clientIncompletePurchaseCompleted");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }
    
    protected void unregisterLocalBroadcastReceiver() {

        super.unregisterLocalBroadcastReceiver();
    
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * Plays the back sound after the base class has handled the back action.
     */
    public void didBack() {

        super.didBack();
    
        CUtil.playAudio(R.raw.meet_back);
    }
    
    /**
     * Applies the closing slide-out animation after the base class's own transition handling.
     */
    protected void overridePendingTransition() {

        super.overridePendingTransition();
    
        overridePendingTransition(this, false);
    }
    
    /**
     * Builds the screen in a fixed order: product IDs and their cached details first, then views,
     * fonts, billing setup and click handlers, and finally the row contents, which need both the
     * details and the views.
     */
    public void onCreate(Bundle savedInstanceState) {
    
        // Created before super.onCreate so that every billing callback below can check whether the
        // activity is still alive.
        final WeakReference<CUpgradeActivity> weakActivity = new WeakReference<>(this);
    
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.upgrade_activity);
        
        setup(new int[] { R.id.navbarback_viewgroup }, false);
    
    
        /**
         * Load the product SKUs and their details.
         */
    
        skus = new ArrayList<>();
        // Keep these strings identical to the ones used in the click listener, because purchase
        // asserts that its argument is in this list.
        skus.add("com.belmerel.meet.pro1mo.consumable");
        skus.add("com.belmerel.meet.pro3mo.consumable");
        skus.add("com.belmerel.meet.pro6mo.consumable");
        skus.add("com.belmerel.meet.pro1yr.consumable");
    
        // The store must already hold details for all four products when the screen opens;
        // otherwise the assertion fails, and updateProViewGroup would also reject a null detail.
        Assert.assertTrue(CStore.getInstance().containsSkuDetailsForSkus(skus));
    
        CStore store = CStore.getInstance();
        pro1moDetails = store.getSkuDetails("com.belmerel.meet.pro1mo.consumable");
        pro3moDetails = store.getSkuDetails("com.belmerel.meet.pro3mo.consumable");
        pro6moDetails = store.getSkuDetails("com.belmerel.meet.pro6mo.consumable");
        pro1yrDetails = store.getSkuDetails("com.belmerel.meet.pro1yr.consumable");
        
    
        /**
         * Find all the UI elements.
         */
        
        navbarback_viewgroup = (ViewGroup) findViewById(R.id.navbarback_viewgroup);
    
        form_scrollview = (ScrollView) findViewById(R.id.form_scrollview);
    
        remaining_viewgroup = (ViewGroup) findViewById(R.id.remaining_viewgroup);
        remainingtitle_textview = (TextView) findViewById(R.id.remainingtitle_textview);
        remainingtime_textview = (TextView) findViewById(R.id.remainingtime_textview);
    
        pro1mo_viewgroup = (ViewGroup) findViewById(R.id.pro1mo_viewgroup);
        pro1momonths_textview = (TextView) findViewById(R.id.pro1momonths_textview);
        pro1mopricepermonth_textview = (TextView) findViewById(R.id.pro1mopricepermonth_textview);
        pro1mototalprice_textview = (TextView) findViewById(R.id.pro1mototalprice_textview);
    
        pro3mo_viewgroup = (ViewGroup) findViewById(R.id.pro3mo_viewgroup);
        pro3momonths_textview = (TextView) findViewById(R.id.pro3momonths_textview);
        pro3mopricepermonth_textview = (TextView) findViewById(R.id.pro3mopricepermonth_textview);
        pro3mototalprice_textview = (TextView) findViewById(R.id.pro3mototalprice_textview);
        pro3motag_textview = (TextView) findViewById(R.id.pro3motag_textview);
    
        pro6mo_viewgroup = (ViewGroup) findViewById(R.id.pro6mo_viewgroup);
        pro6momonths_textview = (TextView) findViewById(R.id.pro6momonths_textview);
        pro6mopricepermonth_textview = (TextView) findViewById(R.id.pro6mopricepermonth_textview);
        pro6mototalprice_textview = (TextView) findViewById(R.id.pro6mototalprice_textview);
        pro6motag_textview = (TextView) findViewById(R.id.pro6motag_textview);
    
        pro1yr_viewgroup = (ViewGroup) findViewById(R.id.pro1yr_viewgroup);
        pro1yrmonths_textview = (TextView) findViewById(R.id.pro1yrmonths_textview);
        pro1yrpricepermonth_textview = (TextView) findViewById(R.id.pro1yrpricepermonth_textview);
        pro1yrtotalprice_textview = (TextView) findViewById(R.id.pro1yrtotalprice_textview);
        pro1yrtag_textview = (TextView) findViewById(R.id.pro1yrtag_textview);
    
        restore_textview = (TextView) findViewById(R.id.restore_textview);
    
    
        /**
         * Set up fonts.
         */
    
        Typeface font = CUtil.getHelveticaThinFont(this);
        remainingtitle_textview.setTypeface(font);
        pro1momonths_textview.setTypeface(font);
        pro1mototalprice_textview.setTypeface(font);
        pro3momonths_textview.setTypeface(font);
        pro3mototalprice_textview.setTypeface(font);
        pro6momonths_textview.setTypeface(font);
        pro6mototalprice_textview.setTypeface(font);
        pro1yrmonths_textview.setTypeface(font);
        pro1yrtotalprice_textview.setTypeface(font);
        restore_textview.setTypeface(font);

        font = CUtil.getHelveticaMediumFont(this);
        remainingtime_textview.setTypeface(font);

        font = CUtil.getHelveticaFont(this);
        pro1mopricepermonth_textview.setTypeface(font);
        pro3mopricepermonth_textview.setTypeface(font);
        pro6mopricepermonth_textview.setTypeface(font);
        pro1yrpricepermonth_textview.setTypeface(font);

        font = CUtil.getHelveticaBoldFont(this);
        pro3motag_textview.setTypeface(font);
        pro6motag_textview.setTypeface(font);
        pro1yrtag_textview.setTypeface(font);
    
    
        /**
         * Underline Restore TextView.
         */
    
        CUtil.setTextViewUnderlined(restore_textview, true);
    
    
        /**
         * Set up billing.
         */
    
        iabHelper = new IabHelper(this, getString(R.string.google_license_key));
        // Turns off the billing helper's own debug logging under the given tag.
        iabHelper.enableDebugLogging(false, "BelmerelMeet");
    
        // Runs after the asynchronous billing setup; if the result produces no alert and the store
        // lacks details for any product, it queries the inventory.
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        
            public void onIabSetupFinished(IabResult iabResult) {
            
                if (weakActivity.get() != null) {
    
                    CAlertView alertView = CUtil.showAlertViewWithIabResult(weakActivity.get(), iabResult);
                
                    if (alertView == null) {
        
                        if (!CStore.getInstance().containsSkuDetailsForSkus(weakActivity.get().skus)) {
            
                            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    
                                    if (weakActivity.get() != null) {
                            
                                        // The helper is checked again because this callback
                                        // arrives asynchronously, after the setup that started it.
                                        if (weakActivity.get().iabHelper != null) {
                                
                                            // A query error shows an alert and closes the screen
                                            // once that alert is dismissed, provided the activity
                                            // still exists.
                                            CAlertView tempAlertView = CUtil.showAlertViewWithIabResult(weakActivity.get(), result);
                                    
                                            if (tempAlertView != null) {
                                    
                                                tempAlertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        
                                                    public void onDismiss(DialogInterface dialog) {
                                            
                                                        if (weakActivity.get() != null) {
                                                
                                                            weakActivity.get().finish();
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                    
                                                // Caches the details returned for each product and
                                                // consumes any purchase of it that is still owned,
                                                // since a consumable that is still owned cannot be
                                                // bought again.
                                                for (String sku : weakActivity.get().skus) {
                                        
                                                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                        
                                                    if (skuDetails != null) {
                                                
                                                        CStore.getInstance().setSkuDetails(sku, skuDetails);
                                                    }
                                        
                                                    CUtil.logDebug("CUpgradeActivity skuDetails: " + skuDetails);
    
                                                    Purchase purchase = inventory.getPurchase(sku);
                                        
                                                    if (purchase != null) {
                                        
                                                        CStore.getInstance().consumePurchase(weakActivity.get().iabHelper, purchase);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            };
                
                            try {
                    
                                // The true flag asks for SKU details for the listed products; null
                                // passes no subscription IDs.
                                weakActivity.get().iabHelper.queryInventoryAsync(true, weakActivity.get().skus, null, mGotInventoryListener);
                            }
                            catch (IabHelper.IabAsyncInProgressException e) {
                    
                                CUtil.logException(e);
                            }
                        }
                    }
                }
            }
        };
    
        // Setup completes asynchronously, so the rest of onCreate runs before the setup listener
        // is called.
        iabHelper.startSetup(onIabSetupFinishedListener);
    
    
        /**
         * Set up onClickListener.
         */
    
        navbarback_viewgroup.setOnClickListener(onClickListener);
        // All six views share one listener, which tells them apart by reference.
        pro1mo_viewgroup.setOnClickListener(onClickListener);
        pro3mo_viewgroup.setOnClickListener(onClickListener);
        pro6mo_viewgroup.setOnClickListener(onClickListener);
        pro1yr_viewgroup.setOnClickListener(onClickListener);
        restore_textview.setOnClickListener(onClickListener);
    
    
        /**
         * Update buy view group.
         */
    
        updateRemainingViewGroup();
        // The 1-month row passes no tag, so it shows no saving; for the 12-month row, the baseline
        // is twelve times the 1-month price.
        updateProViewGroup(1, pro1moDetails, pro1momonths_textview, pro1mopricepermonth_textview, pro1mototalprice_textview, null);
        updateProViewGroup(3, pro3moDetails, pro3momonths_textview, pro3mopricepermonth_textview, pro3mototalprice_textview, pro3motag_textview);
        updateProViewGroup(6, pro6moDetails, pro6momonths_textview, pro6mopricepermonth_textview, pro6mototalprice_textview, pro6motag_textview);
        updateProViewGroup(12, pro1yrDetails, pro1yrmonths_textview, pro1yrpricepermonth_textview, pro1yrtotalprice_textview, pro1yrtag_textview);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // The billing helper gets the first chance at every result; only results it does not
        // handle, or any result when no helper exists, go on to the base class.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
