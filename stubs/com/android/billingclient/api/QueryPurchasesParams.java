// Stand-in for Play Billing's QueryPurchasesParams: the product type asked for (no store here: the answer
// is always empty, so it keeps nothing).
package com.android.billingclient.api;

public final class QueryPurchasesParams {

	private QueryPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setProductType(String value) {
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams();
		}
	}
}
