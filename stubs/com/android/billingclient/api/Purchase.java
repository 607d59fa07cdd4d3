// Stand-in for Play Billing's Purchase: a purchase read from Play's JSON. The billing stand-in never
// makes one (always unpaid); only a test builds one to report a purchase. JSON "purchaseState" 0 is
// PURCHASED and 4 PENDING (anything else UNSPECIFIED_STATE); a missing "acknowledged" reads as true,
// as the library reads it (so a new purchase says "acknowledged":false); the token is "purchaseToken"
// (or "token").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public int getPurchaseState() {
		switch (json.optInt("purchaseState", -1)) {
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	public String getPurchaseToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}
}
