// Stand-in for Play Billing's BillingClient: no store here; always unpaid. Every answer comes on the
// main looper: the connection sets up (OK), purchases are OK and empty (nothing was ever bought),
// product details are OK and empty (no products to sell), launchBillingFlow answers BILLING_UNAVAILABLE
// and reports nothing purchased, and acknowledgePurchase confirms (OK) a purchase the app was told of.
// Before setup finishes or after endConnection, queries answer SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	private final Context context;
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(Builder builder) {
		context = builder.context;
		purchasesUpdatedListener = builder.listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	private BillingResult queryResult() {
		return ready ? result(BillingResponseCode.OK)
				: result(BillingResponseCode.SERVICE_DISCONNECTED);
	}

	public void startConnection(final BillingClientStateListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection() {
		ready = false;
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final BillingResult answer = queryResult();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(answer, new ArrayList<Purchase>());
			}
		});
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final BillingResult answer = queryResult();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProductDetailsResponse(answer, new ArrayList<ProductDetails>());
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return result(BillingResponseCode.BILLING_UNAVAILABLE);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		final BillingResult answer = queryResult();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(answer);
			}
		});
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(this);
		}
	}
}
