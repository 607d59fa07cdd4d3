// Stand-in for Play Billing's QueryProductDetailsParams: the products asked for (no store here: the
// answer is always empty, so it keeps nothing).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

	private QueryProductDetailsParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setProductList(List<Product> value) {
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams();
		}
	}

	public static final class Product {

		private Product() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private Builder() {
			}

			public Builder setProductId(String value) {
				return this;
			}

			public Builder setProductType(String value) {
				return this;
			}

			public Product build() {
				return new Product();
			}
		}
	}
}
