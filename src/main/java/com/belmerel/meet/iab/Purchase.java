package com.belmerel.meet.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports as paid, read from the store's purchase JSON.
 */
public class Purchase {
	private final String json;
	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.orderId = o.optString("orderId");
		this.sku = o.getString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	/** Milliseconds since the epoch. */
	public long getPurchaseTime() {
		return purchaseTime;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
