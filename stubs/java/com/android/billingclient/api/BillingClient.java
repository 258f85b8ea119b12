// Stand-in for Play Billing's BillingClient: an in-memory fake store whose answers arrive on the
// main looper. Tests drive it through the static hooks at the bottom (setProduct,
// approveNextPurchase, failNext, getOwnedPurchases, reset).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingClientStub";

    /** Product catalogue by product id. */
    private static final Map<String, CatalogueEntry> catalogue = new HashMap<>();
    /** Owned, unconsumed purchases by purchase token. */
    private static final Map<String, OwnedPurchase> owned = new LinkedHashMap<>();
    private static boolean approveNext;
    private static Integer nextFailure;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * onBillingServiceDisconnected is never called anywhere in this stub, unlike the library,
     * which calls it when the connection to the store is lost, so a dropped connection can't be
     * simulated except by failNext on a later call.
     */
    public void startConnection(final BillingClientStateListener listener) {
        final Integer failure = takeFailure();
        post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onBillingSetupFinished(result(failure, "Setup failed"));
                } else {
                    ready = true;
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                }
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final int code = callCode();
        final List<ProductDetails> details = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    CatalogueEntry entry = catalogue.get(product.getProductId());
                    if (entry != null) {
                        details.add(new ProductDetails(product.getProductId(), product.getProductType(),
                                entry.formattedPrice, entry.priceAmountMicros, entry.priceCurrencyCode));
                    }
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(code, ""), details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final int code = callCode();
        final List<Purchase> purchases = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                for (OwnedPurchase ownedPurchase : owned.values()) {
                    if (ownedPurchase.productType.equals(params.getProductType())) {
                        purchases.add(ownedPurchase.purchase);
                    }
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(code, ""), purchases);
            }
        });
    }

    /**
     * Answers USER_CANCELED unless approveNextPurchase was called, in which case the purchase goes
     * through and is recorded as owned. A product that is still owned answers ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument is never used and no purchase screen appears, unlike the library,
        // which shows the store's purchase UI on that activity; the outcome here comes only from
        // approveNextPurchase, failNext and what is already owned.
        int code = callCode();
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            List<String> productIds = new ArrayList<>();
            String productType = ProductType.INAPP;
            for (BillingFlowParams.ProductDetailsParams detailsParams : params.getProductDetailsParamsList()) {
                productIds.add(detailsParams.getProductDetails().getProductId());
                productType = detailsParams.getProductDetails().getProductType();
            }
            synchronized (BillingClient.class) {
                if (isOwned(productIds)) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                } else if (approveNext) {
                    approveNext = false;
                    Purchase purchase = newPurchase(productIds);
                    owned.put(purchase.getPurchaseToken(), new OwnedPurchase(purchase, productType));
                    purchases = Collections.singletonList(purchase);
                } else {
                    code = BillingResponseCode.USER_CANCELED;
                }
            }
        }
        final BillingResult flowResult = result(code, "");
        final List<Purchase> delivered = purchases;
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(flowResult, delivered);
            }
        });
        // Launching itself succeeds unless the store failed or the client is not connected.
        if (code == BillingResponseCode.USER_CANCELED || code == BillingResponseCode.ITEM_ALREADY_OWNED) {
            return result(BillingResponseCode.OK, "");
        }
        return flowResult;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = callCode();
        if (code == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                if (owned.remove(params.getPurchaseToken()) == null) {
                    code = BillingResponseCode.ITEM_NOT_OWNED;
                }
            }
        }
        final BillingResult consumeResult = result(code, "");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumeResult, params.getPurchaseToken());
            }
        });
    }

    private int callCode() {
        Integer failure = takeFailure();
        if (failure != null) {
            return failure;
        }
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static boolean isOwned(List<String> productIds) {
        for (OwnedPurchase ownedPurchase : owned.values()) {
            for (String productId : ownedPurchase.purchase.getProducts()) {
                if (productIds.contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Purchase newPurchase(List<String> productIds) {
        orderCount++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.STUB-%05d", orderCount));
            json.put("packageName", context == null ? "" : context.getPackageName());
            json.put("productIds", new JSONArray(productIds));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", "token-" + UUID.randomUUID());
            json.put("quantity", 1);
            json.put("acknowledged", false);
            json.put("autoRenewing", false);
            // The signature is a built string, not the store's signature over the purchase JSON,
            // so any check of it against the app's real licensing key will fail.
            return new Purchase(json.toString(), "stub-signature-" + orderCount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Integer takeFailure() {
        Integer failure = nextFailure;
        nextFailure = null;
        return failure;
    }

    private static BillingResult result(int code, String message) {
        if (code != BillingResponseCode.OK) {
            Log.i(TAG, "Answering response code " + code);
        }
        return new BillingResult(code, message);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- Test hooks ----

    /** Adds or replaces a catalogue product; queries for unknown ids leave them out. */
    public static synchronized void setProduct(String productId, String formattedPrice,
                                               long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new CatalogueEntry(formattedPrice, priceAmountMicros, priceCurrencyCode));
    }

    /** Makes the next launchBillingFlow go through as a paid purchase instead of USER_CANCELED. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** Makes the next client call (connection, query, launch or consume) answer this response code. */
    public static synchronized void failNext(int responseCode) {
        nextFailure = responseCode;
    }

    /** Owned purchases that have not been consumed yet, oldest first. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (OwnedPurchase ownedPurchase : owned.values()) {
            purchases.add(ownedPurchase.purchase);
        }
        return purchases;
    }

    /** Clears the catalogue, owned purchases and pending test settings. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        approveNext = false;
        nextFailure = null;
        orderCount = 0;
    }

    // ---- Nested types ----

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing and build never checks that it was called, unlike the library, which uses
         * it to let the client receive pending purchases; this stub never produces a pending
         * purchase, since every approved one is written as PURCHASED.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    /** Product type strings. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** Response codes carried by BillingResult. */
    public static final class BillingResponseCode {
        /**
         * Holds fewer codes than the library, which also defines FEATURE_NOT_SUPPORTED (-2) and
         * SERVICE_TIMEOUT (-3), so code that refers to those won't compile against this stub.
         */
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private static class CatalogueEntry {
        final String formattedPrice;
        final long priceAmountMicros;
        final String priceCurrencyCode;

        CatalogueEntry(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    private static class OwnedPurchase {
        final Purchase purchase;
        final String productType;

        OwnedPurchase(Purchase purchase, String productType) {
            this.purchase = purchase;
            this.productType = productType;
        }
    }
}
