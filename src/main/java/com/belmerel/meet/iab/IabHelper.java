package com.belmerel.meet.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing for one screen: set up, query the products and owned purchases, buy, consume.
 * Every listener is called later on the main thread, never from inside the call that started the
 * operation. Only one operation runs at a time; starting a second throws
 * IabAsyncInProgressException. After dispose() no listener is called any more.
 */
public class IabHelper {
	public static final int RESPONSE_OK = 0;
	// the helper's own response codes
	public static final int BAD_RESPONSE = -1002;
	public static final int USER_CANCELLED = -1005;

	/** Thrown when an operation is started while another is still running. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private String debugTag = "IabHelper";
	private BillingService service;
	private boolean disposed;
	// name of the running operation, null when none runs
	private String asyncOperation;
	// the purchase flow waiting for its activity result
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key would verify the store's signatures; the store stand-in here signs nothing, so it is
	 * not kept.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLogging = enable;
		debugTag = tag;
	}

	private void logDebug(String msg) {
		if (debugLogging) {
			Log.d(debugTag, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed");
		}
		if (service != null) {
			throw new IllegalStateException("IabHelper is already set up");
		}
		logDebug("Connecting to the billing service");
		service = new BillingService(context.getPackageName());
		final IabResult result = new IabResult(RESPONSE_OK, "Billing set up.");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Reads the owned purchases and, when querySkuDetails is true, the details of the owned skus and
	 * of moreItemSkus. The store sells no subscriptions, so moreSubsSkus adds nothing.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetUp();
		startAsync("inventory query");
		final Inventory inventory = new Inventory();
		IabResult queryResult;
		try {
			List<String> skus = new ArrayList<>();
			for (String json : service.getPurchases()) {
				Purchase purchase = new Purchase(json);
				inventory.add(purchase);
				skus.add(purchase.getSku());
			}
			if (querySkuDetails) {
				if (moreItemSkus != null) {
					for (String sku : moreItemSkus) {
						if (!skus.contains(sku)) {
							skus.add(sku);
						}
					}
				}
				for (String json : service.getSkuDetails(skus)) {
					inventory.add(new SkuDetails(json));
				}
			}
			queryResult = new IabResult(RESPONSE_OK, "Inventory read.");
		} catch (JSONException e) {
			queryResult = new IabResult(BAD_RESPONSE, "The store sent a bad inventory: " + e.getMessage());
		}
		logDebug(queryResult.toString());
		final IabResult result = queryResult;
		post(new Runnable() {
			public void run() {
				endAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Asks the store to sell sku. As on a phone, the outcome comes back to the activity's
	 * onActivityResult with requestCode, which hands it to handleActivityResult; that calls the
	 * listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetUp();
		startAsync("purchase of " + sku);
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		logDebug("Buying " + sku);
		final Intent data = service.buy(sku, "");
		final int resultCode = data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK) == BillingService.RESULT_USER_CANCELED
				? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		final WeakReference<Activity> weakActivity = new WeakReference<>(act);
		post(new Runnable() {
			public void run() {
				Activity activity = weakActivity.get();
				if (activity != null && !activity.isDestroyed()) {
					deliverActivityResult(activity, requestCode, resultCode, data);
				}
			}
		});
	}

	private static void deliverActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, requestCode, resultCode, data);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}

	/** True when the result belongs to the running purchase flow; its listener is then called. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed || purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		String sku = purchaseSku;
		purchaseListener = null;
		purchaseSku = null;
		endAsync();

		Purchase purchase = null;
		IabResult result;
		int response = data == null ? BAD_RESPONSE : data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK);
		if (data == null) {
			result = new IabResult(BAD_RESPONSE, "The purchase returned no data.");
		} else if (resultCode == Activity.RESULT_OK && response == BillingService.RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra(BillingService.INAPP_PURCHASE_DATA));
				if (purchase.getSku().equals(sku)) {
					result = new IabResult(RESPONSE_OK, "Purchase successful.");
				} else {
					result = new IabResult(BAD_RESPONSE, "The store sold " + purchase.getSku() + " instead of " + sku + ".");
					purchase = null;
				}
			} catch (JSONException | NullPointerException e) {
				result = new IabResult(BAD_RESPONSE, "The store sent bad purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "Purchase cancelled.");
		} else {
			result = new IabResult(response, "Purchase failed: " + describe(response) + ".");
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetUp();
		startAsync("consume of " + purchase.getSku());
		int response = service.consume(purchase.getToken());
		final IabResult result = response == BillingService.RESULT_OK
				? new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku() + ".")
				: new IabResult(response, "Could not consume " + purchase.getSku() + ": " + describe(response) + ".");
		logDebug(result.toString());
		post(new Runnable() {
			public void run() {
				endAsync();
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Lets go of the billing service; no listener is called after this. */
	public void dispose() {
		disposed = true;
		service = null;
		purchaseListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}

	private static String describe(int response) {
		switch (response) {
			case BillingService.RESULT_USER_CANCELED:
				return "cancelled";
			case BillingService.RESULT_ITEM_UNAVAILABLE:
				return "item unavailable";
			case BillingService.RESULT_ITEM_ALREADY_OWNED:
				return "item already owned";
			case BillingService.RESULT_ITEM_NOT_OWNED:
				return "item not owned";
			default:
				return "store error " + response;
		}
	}

	private void checkSetUp() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed");
		}
		if (service == null) {
			throw new IllegalStateException("IabHelper is not set up; call startSetup first");
		}
	}

	private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException("Cannot start the " + operation + ": the " + asyncOperation + " is still running.");
		}
		asyncOperation = operation;
	}

	private synchronized void endAsync() {
		asyncOperation = null;
	}

	private void post(final Runnable callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					callback.run();
				}
			}
		});
	}
}
