// Stand-in for Play Billing's ProductDetails: a product read from Play's JSON. The billing stand-in
// has no products, so none ever reaches the app.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {

	private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

	ProductDetails(String jsonString) throws JSONException {
		JSONObject offer = new JSONObject(jsonString).optJSONObject("oneTimePurchaseOfferDetails");
		oneTimePurchaseOfferDetails = offer == null ? null : new OneTimePurchaseOfferDetails(offer);
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return oneTimePurchaseOfferDetails;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(JSONObject json) {
			formattedPrice = json.optString("formattedPrice");
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
