/*
 * Runs a one-time in-app purchase screen on top of the billing client library. onCreate starts the
 * connection; onBillingSetupFinished then queries existing purchases and the details of product
 * "purchase_ads3", whose formatted price is posted to ppButton. Tapping the button launches the
 * billing flow once details have loaded; before that, it shows a wait or failure dialog depending
 * on how long ago the connection started. A purchase found by queryPurchases or reported to
 * onPurchasesUpdated sets "appIsPurchased" in the "purchase_pref" preferences and schedules the
 * thank-you view changes on handler. onDestroy ends the connection and cancels both runnables.
 */
package com.torlenex.android.landcalculator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseApp extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Replaced with a new client each time connectBillingClient runs, including the reconnect
     * after the billing error dialog.
     */
    private BillingClient billingClient;
    private SharedPreferences preferences;
    /**
     * Created in onCreate before connecting, so the billing callbacks that post to it never find
     * it null.
     */
    private Handler handler;
    /**
     * Both runnables are kept in fields so onDestroy can cancel them if they are still pending.
     */
    private Runnable thankYouTask;
    private Runnable priceRefreshTask;
    private ProductDetails upgradeDetails;
    /**
     * elapsedRealtime at the last connection start; onUpgradeAppButtonClicked measures its wait
     * and failure windows from it.
     */
    private long lastConnectTime;
    /**
     * Set only when a product details response returns at least one product.
     */
    private boolean upgradeDetailsLoaded = false;

    private void handlePurchase(Purchase purchase) {
        // Only purchased items that have not yet been acknowledged are handled here;
        // already-acknowledged ones are unlocked through queryPurchases instead.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement is asynchronous; the flag is stored and the unlock is scheduled
                // without waiting for its result.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                getSharedPreferences("purchase_pref", 0).edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();
                unlockFullVersion(true);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are left until they complete.
        }
    }

    @Override // BillingClientStateListener
    public void onBillingServiceDisconnected() {
        try {
            // Exceptions from showing the dialog are swallowed, so a disconnect never crashes the
            // screen.
            showBillingErrorDialog();
        } catch (Exception ignore) {
        }
    }

    /*
    Starts an asynchronous connection to the billing service.
     */
    public void connectBillingClient() {
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
        // The timestamp is taken right after starting, not when setup finishes.
        lastConnectTime = SystemClock.elapsedRealtime();
    }


    public void queryPurchases() {

        // Returns silently when no client exists yet.
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build();

        PurchasesResponseListener purchasesResponseListener =
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult == null) {
                            return;
                        }
                        // An empty result does not clear a stored "appIsPurchased" flag.
                        if (purchases == null || purchases.size() == 0){
                            return;
                        }
                        else {
                            for (int i = 0; i < purchases.size(); i++) {
                                if (purchases.get(i) == null) {
                                    continue;
                                }

                                // The first purchased in-app entry unlocks and ends the loop; the
                                // product id is not compared.
                                if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    getSharedPreferences("purchase_pref", 0).edit()
                                            .putBoolean("appIsPurchased", true)
                                            .commit();
                                    unlockFullVersion(true);
                                    break;
                                }
                            }
                        }
                    }
                };

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    public void showBillingErrorDialog() {
        AlertDialog.Builder billErrBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        billErrBuilder.setTitle(R.string.notice_string);
        billErrBuilder.setMessage(R.string.billing_error_dialog_msg);

        billErrBuilder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = billErrBuilder.create();
        // Dismissing the dialog, by its button or otherwise, starts a fresh connection, so each
        // disconnect leads to one retry after the user closes it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                connectBillingClient();
            }
        });
        dialog.show();
    }


    public void showPurchaseFailedDialog() {
        AlertDialog.Builder failedBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        failedBuilder.setTitle(R.string.notice_string);
        failedBuilder.setMessage(R.string.purchase_failed_dialog_msg);

        failedBuilder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        failedBuilder.show();
    }

    public void showPleaseWaitDialog() {
        AlertDialog.Builder pleaseWaitBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        pleaseWaitBuilder.setTitle(R.string.notice_string);
        pleaseWaitBuilder.setMessage(R.string.dialog_please_wait_msg);

        pleaseWaitBuilder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        pleaseWaitBuilder.show();
    }


    public void unlockFullVersion(boolean purchased) {
        // Passing false does nothing.
        if (purchased) {
            thankYouTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        Button b = (Button) findViewById(R.id.ppButton);
                        b.setText(PurchaseApp.this.getString(R.string.purchaseAppResponse));
                        TextView tv = (TextView) findViewById(R.id.textheader);
                        tv.setVisibility(View.GONE);
                        ViewGroup vg = (ViewGroup) findViewById(R.id.layoutHolder);
                        vg.setBackgroundColor(0xFF009F18);
                        tv = (TextView) findViewById(R.id.tv002);
                        tv.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ignore)
                    {}
                }
            };
            // The view changes run 1300 ms later on handler: the button shows the thank-you text,
            // the header is hidden, the background turns green and tv002 is shown. Missing views
            // are swallowed by the catch.
            handler.postDelayed(thankYouTask, 1300);
        }
    }

    /*
     Called by the billing client when purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Response code 0 is BillingResponseCode.OK; null entries in the list are skipped.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {

                if (purchase == null) {
                    continue;
                }

                handlePurchase(purchase);
            }
        }
        // Handle an error caused by a user cancelling the purchase flow.
        else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(this, R.string.cancel_purchase_query, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase2);

        // Must come before connectBillingClient, because the product details callback posts to
        // this handler.
        handler = new Handler();
        // Initialize a connection with Google's billing service.
        connectBillingClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Ends the connection so the client stops delivering callbacks to this activity.
            billingClient.endConnection();
        }

        // Pending runnables are removed so they do not touch views after destruction.
        if (handler != null) {
            if (thankYouTask != null) {
                handler.removeCallbacks(thankYouTask);
            }
            if (priceRefreshTask != null) {
                handler.removeCallbacks(priceRefreshTask);
            }
        }
    }

    /*
    Refreshes the purchase state.
     */
    @Override
    public void onResume() {
        // The first onResume follows onCreate's connect, possibly before setup has finished;
        // onBillingSetupFinished queries again once connected.
        queryPurchases();
        super.onResume();
    }



    public void onUpgradeAppButtonClicked(View view) {

        if (billingClient == null){
            return;
        }

        // Until the product details arrive, show a wait notice shortly after connecting
        // and a failure notice once too much time has passed.
        long ems = SystemClock.elapsedRealtime();
        // Until details arrive, a tap within 3000 ms of connecting does nothing, a tap from 3000
        // up to 8000 ms shows the wait dialog, and at 8000 ms or later the connection is ended and
        // the failure dialog is shown. For example, 5000 ms gives the wait dialog and 9000 ms the
        // failure.
        if (!upgradeDetailsLoaded) {
            if (ems > (lastConnectTime + 3000)) {
                if (ems > (lastConnectTime + 3000) && ems < lastConnectTime + 8000) {
                    try {
                        showPleaseWaitDialog();
                    } catch (Exception ignore) {
                    }
                } else {
                    if (billingClient != null) {
                        billingClient.endConnection();
                    }
                    try {
                        showPurchaseFailedDialog();
                    } catch (Exception ignore) {
                    }
                }
            }
            return;
        }

        // The same timing rules apply if the loaded flag is set but the details are still null.
        if (upgradeDetails == null) {
            if (ems > (lastConnectTime + 3000)) {
                if (ems > (lastConnectTime + 3000) && ems < lastConnectTime + 8000) {
                    try {
                        showPleaseWaitDialog();
                    } catch (Exception ignore) {
                    }
                } else {
                    if (billingClient != null) {
                        billingClient.endConnection();
                    }
                    try {
                        showPurchaseFailedDialog();
                    } catch (Exception ignore) {
                    }
                }
            }
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(upgradeDetails)
                .build());

        productDetailsParamsList = Collections.unmodifiableList(productDetailsParamsList);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Only a failed launch is handled here; the outcome of a launched flow arrives later in
        // onPurchasesUpdated.
        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
        if (responseCode.getResponseCode() != 0) {
            try{
                showPurchaseFailedDialog();
            }
            catch (Exception ignore)
            {}
        }
    }

    /*
    Called when the connection started by connectBillingClient() has been set up.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Any setup result other than OK leaves the screen without product details and without a
        // purchase query.
        if (billingResult.getResponseCode() == 0) {
            queryPurchases();

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()

                    .setProductId("purchase_ads3")
                    .setProductType("inapp")
                    .build());

            productList = Collections.unmodifiableList(productList);

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> prodts) {
                    // An empty or null list leaves upgradeDetailsLoaded false, so taps eventually
                    // lead to the failure dialog.
                    if (prodts == null || prodts.size() <= 0) {
                        return;
                    }
                    else{
                        upgradeDetails = prodts.get(0);
                        upgradeDetailsLoaded = true;
                        // Captured in a final local so the posted runnable can show the price.
                        final String price = upgradeDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        priceRefreshTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Button ppButton = (Button) findViewById(R.id.ppButton);
                                    ppButton.setText(price);
                                }
                                catch (Exception ignore)
                                {}
                            }
                        };

                        // Posted so that the button text is set on the handler's thread rather
                        // than inside the billing callback.
                        handler.post(priceRefreshTask);
                    }
                }
            };

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // nothing else required here
    }

}
