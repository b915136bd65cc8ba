// Stands in for Play Billing's BillingClient: a Play Store in memory selling the products of billing_catalogue.txt (see StandInStore).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    static final String TAG = "BillingClient";
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        packageName = context.getPackageName();
        this.listener = listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener l) {
            listener = l;
            return this;
        }

        /**
         * Does nothing here; Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects with OK, posted to the main looper; Play Billing can report a failed setup
     * or a disconnect.
     */
    public void startConnection(BillingClientStateListener l) {
        Log.i(TAG, "startConnection");
        post(() -> {
            ready = true;
            l.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    /**
     * No call here checks ready, so they work before startConnection, where Play Billing answers
     * SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<String> ids = new ArrayList<>();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ids.add(p.productId + "/" + p.productType);
            ProductDetails d = StandInStore.catalogue().get(p.productId);
            if (d != null && d.getProductType().equals(p.productType)) found.add(d);
        }
        Log.i(TAG, "queryProductDetailsAsync " + ids + " -> " + found);
        post(() -> l.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen is shown: the flag from StandInStore.takePaidFlow decides between one
     * paid purchase and a user cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<BillingFlowParams.ProductDetailsParams> list = params.productDetailsParamsList;
        if (list == null || list.isEmpty()) {
            Log.w(TAG, "launchBillingFlow without product details");
            return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "No product details given");
        }
        String productId = list.get(0).productDetails.getProductId();
        boolean paid = StandInStore.takePaidFlow();
        Log.i(TAG, "launchBillingFlow " + productId + " account=" + params.obfuscatedAccountId
                + " profile=" + params.obfuscatedProfileId + (paid ? ": paid" : ": user canceled"));
        if (paid) {
            List<Purchase> bought = Collections.singletonList(
                    StandInStore.buy(packageName, productId, params.obfuscatedAccountId, params.obfuscatedProfileId));
            post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), bought));
        } else {
            post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow"), null));
        }
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = StandInStore.owned(params.productType);
        Log.i(TAG, "queryPurchasesAsync " + params.productType + " -> " + owned.size() + " owned");
        post(() -> l.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult r = StandInStore.consume(params.purchaseToken);
        Log.i(TAG, "consumeAsync " + params.purchaseToken + " -> " + r);
        post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = StandInStore.acknowledge(params.purchaseToken);
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken + " -> " + r);
        post(() -> l.onAcknowledgePurchaseResponse(r));
    }
}
