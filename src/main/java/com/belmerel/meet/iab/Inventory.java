package com.belmerel.meet.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: details of the asked products and the purchases owned.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	void add(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	void add(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** Null when the store does not sell the sku or it was not asked for. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/** Null when the sku is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
