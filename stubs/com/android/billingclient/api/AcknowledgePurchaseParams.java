// Stand-in for Play Billing's AcknowledgePurchaseParams: the purchase to acknowledge (the stand-in
// acknowledges whatever it is handed, so it keeps nothing).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

	private AcknowledgePurchaseParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setPurchaseToken(String value) {
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams();
		}
	}
}
