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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.AcknowledgePurchaseParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.ProductDetailsResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.QueryPurchasesParams;

public class PurchaseApp extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private BillingClient billingClient;
    private SharedPreferences preferences;
    private Handler handler;
    private Runnable thankYouTask;
    private Runnable priceRefreshTask;
    private ProductDetails upgradeDetails;
    private long lastConnectTime;
    private boolean upgradeDetailsLoaded = false;

    private void handlePurchase(Purchase purchase) {
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.e()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .b(purchase.c())
                                .a();
                billingClient.a(acknowledgePurchaseParams, this);
                getSharedPreferences("purchase_pref", 0).edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();
                unlockFullVersion(true);
            }
        } else if (purchase.b() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are left until they complete.
        }
    }

    @Override // BillingClientStateListener
    public void K() {
        try {
            showBillingErrorDialog();
        } catch (Exception ignore) {
        }
    }

    /*
    Starts an asynchronous connection to the billing service.
     */
    public void connectBillingClient() {
        billingClient = BillingClient
                .d(this)
                .d(this)
                .b()
                .a();

        billingClient.g(this);
        lastConnectTime = SystemClock.elapsedRealtime();
    }


    public void queryPurchases() {

        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.a()
                        .b("inapp")
                        .a();

        PurchasesResponseListener purchasesResponseListener =
                new PurchasesResponseListener() {
                    @Override
                    public void a(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult == null) {
                            return;
                        }
                        if (purchases == null || purchases.size() == 0){
                            return;
                        }
                        else {
                            for (int i = 0; i < purchases.size(); i++) {
                                if (purchases.get(i) == null) {
                                    continue;
                                }

                                if (purchases.get(i).b() == Purchase.PurchaseState.PURCHASED) {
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

        billingClient.f(queryPurchasesParams, purchasesResponseListener);
    }

    public void showBillingErrorDialog() {
        AlertDialog.Builder billErrBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        billErrBuilder.r(R.string.notice_string);
        billErrBuilder.g(R.string.billing_error_dialog_msg);

        billErrBuilder.n(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = billErrBuilder.a();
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
        failedBuilder.r(R.string.notice_string);
        failedBuilder.g(R.string.purchase_failed_dialog_msg);

        failedBuilder.n(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        failedBuilder.u();
    }

    public void showPleaseWaitDialog() {
        AlertDialog.Builder pleaseWaitBuilder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        pleaseWaitBuilder.r(R.string.notice_string);
        pleaseWaitBuilder.g(R.string.dialog_please_wait_msg);

        pleaseWaitBuilder.n(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        pleaseWaitBuilder.u();
    }


    public void unlockFullVersion(boolean purchased) {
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
            handler.postDelayed(thankYouTask, 1300);
        }
    }

    /*
     Called by the billing client when purchases are updated.
     */
    @Override
    public void h(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {

                if (purchase == null) {
                    continue;
                }

                handlePurchase(purchase);
            }
        }
        // Handle an error caused by a user cancelling the purchase flow.
        else if (billingResult.b() == 1) {
            Toast.makeText(this, R.string.cancel_purchase_query, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.b(getApplicationContext());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase2);

        handler = new Handler();
        // Initialize a connection with Google's billing service.
        connectBillingClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.b();
        }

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
        if (!upgradeDetailsLoaded) {
            if (ems > (lastConnectTime + 3000)) {
                if (ems > (lastConnectTime + 3000) && ems < lastConnectTime + 8000) {
                    try {
                        showPleaseWaitDialog();
                    } catch (Exception ignore) {
                    }
                } else {
                    if (billingClient != null) {
                        billingClient.b();
                    }
                    try {
                        showPurchaseFailedDialog();
                    } catch (Exception ignore) {
                    }
                }
            }
            return;
        }

        if (upgradeDetails == null) {
            if (ems > (lastConnectTime + 3000)) {
                if (ems > (lastConnectTime + 3000) && ems < lastConnectTime + 8000) {
                    try {
                        showPleaseWaitDialog();
                    } catch (Exception ignore) {
                    }
                } else {
                    if (billingClient != null) {
                        billingClient.b();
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
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.a()
                .b(upgradeDetails)
                .a());

        productDetailsParamsList = Collections.unmodifiableList(productDetailsParamsList);

        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .b(productDetailsParamsList)
                .a();

        BillingResult responseCode = billingClient.c(this, billingFlowParams);
        if (responseCode.b() != 0) {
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
    public void t(@NonNull BillingResult billingResult) {
        if (billingResult.b() == 0) {
            queryPurchases();

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.a()

                    .b("purchase_ads3")
                    .c("inapp")
                    .a());

            productList = Collections.unmodifiableList(productList);

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.a()
                            .b(productList)
                            .a();

            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                @Override
                public void a(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> prodts) {
                    if (prodts == null || prodts.size() <= 0) {
                        return;
                    }
                    else{
                        upgradeDetails = prodts.get(0);
                        upgradeDetailsLoaded = true;
                        final String price = upgradeDetails.a().a();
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

                        handler.post(priceRefreshTask);
                    }
                }
            };

            billingClient.e(queryProductDetailsParams, productDetailsResponseListener);
        }
    }

    @Override
    public void o(@NonNull BillingResult billingResult) {
        // nothing else required here
    }

}
