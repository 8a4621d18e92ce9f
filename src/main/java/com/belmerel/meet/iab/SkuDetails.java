package com.belmerel.meet.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON.
 */
public class SkuDetails {
	private final String json;
	private final String sku;
	private final String price;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.sku = o.getString("productId");
		this.price = o.optString("price");
		this.priceAmountMicros = o.optLong("price_amount_micros");
		this.priceCurrencyCode = o.optString("price_currency_code");
	}

	String getSku() {
		return sku;
	}

	/** The price formatted for display, e.g. "$4.99". */
	public String getPrice() {
		return price;
	}

	/** The price in millionths of the currency unit. */
	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	/** ISO 4217 code of the currency. */
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
