// Stand-in for the store's in-app billing service (not reachable here): sells the app's products, unpaid unless test code sets a Store.
package com.android.vending.billing;

import android.content.Intent;

import com.belmerel.meet.CConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the store on this machine. It lists the app's products with their prices and keeps the
 * purchases that are owned until they are consumed. A purchase request is decided by the Store set
 * with setStore; with none (the default) every purchase ends as cancelled by the user, so nothing
 * is ever paid or owned.
 */
public final class BillingService {
	// store response codes, as the billing service of a phone gives them
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	// extras of the purchase result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/** Decides a purchase request. Only test code sets one. */
	public interface Store {
		/** True pays for the sku, false ends the purchase as cancelled by the user. */
		boolean pay(String sku);
	}

	private static Store store;

	public static synchronized void setStore(Store s) {
		store = s;
	}

	private static final String[][] PRODUCTS = {
			// sku, title, price in micros of USD
			{ CConfig.PRODUCT_ID_PRO_1MO, "Premium 1 month", "4990000" },
			{ CConfig.PRODUCT_ID_PRO_3MO, "Premium 3 months", "11990000" },
			{ CConfig.PRODUCT_ID_PRO_6MO, "Premium 6 months", "19990000" },
			{ CConfig.PRODUCT_ID_PRO_1YR, "Premium 1 year", "29990000" },
			{ CConfig.PRODUCT_ID_PROMOTION_SCALE1, "Promotion, audience 1", "990000" },
			{ CConfig.PRODUCT_ID_PROMOTION_SCALE2, "Promotion, audience 2", "1990000" },
			{ CConfig.PRODUCT_ID_PROMOTION_SCALE3, "Promotion, audience 3", "2990000" },
			{ CConfig.PRODUCT_ID_PROMOTION_SCALE4, "Promotion, audience 4", "4990000" },
			{ CConfig.PRODUCT_ID_PROMOTION_SCALE5, "Promotion, audience 5", "9990000" },
	};

	// purchase token -> sku and purchase token -> purchase data, for purchases paid and not yet consumed
	private static final Map<String, String> owned = new LinkedHashMap<>();
	private static final Map<String, String> ownedData = new LinkedHashMap<>();
	private static int orderCount;

	private final String packageName;

	public BillingService(String packageName) {
		this.packageName = packageName;
	}

	private static String[] product(String sku) {
		for (String[] p : PRODUCTS) {
			if (p[0].equals(sku)) {
				return p;
			}
		}
		return null;
	}

	/** Details (JSON) of the skus the store sells; unknown skus are left out. */
	public List<String> getSkuDetails(List<String> skus) {
		List<String> list = new ArrayList<>();
		for (String sku : skus) {
			String[] p = product(sku);
			if (p == null) {
				continue;
			}
			long micros = Long.parseLong(p[2]);
			try {
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", "inapp");
				o.put("title", p[1]);
				o.put("price", String.format(Locale.US, "$%.2f", micros / 1E06));
				o.put("price_amount_micros", micros);
				o.put("price_currency_code", "USD");
				list.add(o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return list;
	}

	/** Purchase data (JSON) of everything owned and not consumed. */
	public List<String> getPurchases() {
		synchronized (owned) {
			return new ArrayList<>(ownedData.values());
		}
	}

	/**
	 * Handles a purchase request. The returned data carries RESPONSE_CODE and, when paid,
	 * INAPP_PURCHASE_DATA.
	 */
	public Intent buy(String sku, String developerPayload) {
		Intent data = new Intent();
		Store s;
		synchronized (BillingService.class) {
			s = store;
		}
		if (product(sku) == null) {
			return data.putExtra(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
		}
		synchronized (owned) {
			if (owned.containsValue(sku)) {
				return data.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
			}
			if (s == null || !s.pay(sku)) {
				return data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
			}
			orderCount++;
			String token = "token." + System.currentTimeMillis() + "." + orderCount;
			try {
				JSONObject o = new JSONObject();
				o.put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", orderCount));
				o.put("packageName", packageName);
				o.put("productId", sku);
				o.put("purchaseTime", System.currentTimeMillis());
				o.put("purchaseState", 0);
				o.put("developerPayload", developerPayload == null ? "" : developerPayload);
				o.put("purchaseToken", token);
				owned.put(token, sku);
				ownedData.put(token, o.toString());
				return data.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Consumes an owned purchase, so its sku can be bought again. */
	public int consume(String purchaseToken) {
		synchronized (owned) {
			ownedData.remove(purchaseToken);
			return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	}
}
