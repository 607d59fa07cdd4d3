// Stand-in for Play Billing's BillingFlowParams: the products a purchase flow would sell (no store here:
// the flow never starts, so it keeps nothing).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

	private BillingFlowParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> value) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static final class ProductDetailsParams {

		private ProductDetailsParams() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private Builder() {
			}

			public Builder setProductDetails(ProductDetails value) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
