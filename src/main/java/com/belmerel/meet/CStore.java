/*
 * Caches SkuDetails by SKU in one process-wide map and hands consumable in-app purchases back to
 * the store. Callers fill the map with setSkuDetails, clear it, and use containsSkuDetailsForSkus
 * to check that every wanted SKU already has details before relying on getSkuDetails.
 */
package com.belmerel.meet;

import com.belmerel.meet.iab.IabHelper;
import com.belmerel.meet.iab.IabResult;
import com.belmerel.meet.iab.Purchase;
import com.belmerel.meet.iab.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static junit.framework.Assert.assertNotNull;

public class CStore {
	// class singleton initialization
	private static class Singleton {
		private static final CStore INSTANCE = new CStore();
	}

	public static CStore getInstance() {
		return Singleton.INSTANCE;
	}

	// constructor
	private CStore() { }

	// member vars
	private Map<String, SkuDetails> skuDetailsDic = new HashMap<>();

	public void clearSkuDetailsDic() {
		skuDetailsDic.clear();
	}

	public void setSkuDetails(String sku, SkuDetails skuDetails) {
		assertNotNull(sku);
		assertNotNull(skuDetails);
		skuDetailsDic.put(sku, skuDetails);
	}

	public SkuDetails getSkuDetails(String sku) {
		assertNotNull(sku);
		return skuDetailsDic.get(sku);
	}

	/**
	 * A null list gives false and an empty list gives true. Otherwise one SKU with no cached
	 * details makes the result false.
	 */
	public boolean containsSkuDetailsForSkus(List<String> skus) {
		if (skus == null) {
			return false;
		}
		for (String sku: skus) {
			SkuDetails skuDetails = skuDetailsDic.get(sku);
			if (skuDetails == null) {
				return false;
			}
		}
		return true;
	}

	public void consumePurchase(IabHelper iabHelper, Purchase purchase) {
		// A missing helper or purchase skips the consume without reporting it.
		if ((iabHelper == null) || (purchase == null)) {
			return;
		}

		// consumeAsync throws IabAsyncInProgressException while another asynchronous helper
		// operation is running. That case is only logged, so the purchase stays unconsumed.
		try {
			// const
			final String mytag = "CStore";

			// consume it (i.e. return bought item to store)
			iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase iabPurchase, IabResult result) {
					// only log the outcome
					CUtil.logDebug(mytag + " onConsumeFinished");
					if (iabPurchase != null) {
						CUtil.logDebug("" + iabPurchase);
					}
					if (result != null) {
						CUtil.logDebug("" + result);
					}
				}
			});
		} catch (IabHelper.IabAsyncInProgressException exception) {
			CUtil.logException(exception);
		}
	}
}
