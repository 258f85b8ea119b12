/*
 * Runs Google Play in-app purchases through one shared BillingClient: a purchase is started by
 * product id, verified with the app's server, then consumed. Each call that needs the client goes
 * through runWhenReady, which connects when needed and runs the work once setup reports OK, so
 * callers need not call connect first. Store results arrive in onPurchasesUpdated and go to a
 * single BillingListener. Verification and consumption read and write a cached order in
 * OrderCacheStore under the key "Google" plus the product id. A failed verification is reported to
 * the server by reportFailure, which may consume the purchase itself.
 */
package com.dropbox.mfsdk.google;

import app.api.AppConfig;
import app.api.ServerApi;

import analytics.Analytics;

import android.app.Activity;

import app.model.OrderCache;

import app.permission.Logger;
import app.permission.OrderCacheStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import net.sydalor.ApiResponse;
import net.sydalor.ResponseHandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * Purchases given to handlePurchase, with no two equal entries; cleared whenever a purchase
     * query result arrives.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Code of the latest setup result; stays -1 until the first setup finishes.
     */
    private int lastResponseCode = -1;

    /**
     * True only between an OK setup and a disconnect; runWhenReady reads it to decide whether to
     * connect again.
     */
    private boolean ready;
    /**
     * Purchase tokens whose consumption the store confirmed with OK; a token is added only after
     * that response.
     */
    private Set<String> consumedTokens;

    /**
     * Set only by getOrCreate; getInstance returns null until then.
     */
    private static BillingManager instance;

    /**
     * Static, so the activity given to the latest constructor is used by every instance for the
     * order cache and for launching the billing flow; destroy clears it, which makes getOrCreate
     * build a new manager.
     */
    private static Activity activity;

    /**
     * Must be set before connect, startPurchase or consume run, since their callbacks call it
     * directly.
     */
    private BillingListener listener;

    public BillingManager(Activity activity) {
        Logger.debug("BillingManager", "Creating Billing client.");
        BillingManager.activity = activity;
        // The client is built here but not connected; the first runWhenReady call connects it.
        // Every purchase update from the store comes back to this object's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(BillingManager.activity).setListener(this).enablePendingPurchases().build();
        Logger.debug("BillingManager", "Starting setup.");
    }

    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Only one-time (INAPP) purchases are queried; the result passes through
                // handleQueryResult into onPurchasesUpdated, so owned purchases reach the listener
                // the same way a new purchase does.
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();


                billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Logger.info("BillingManager", "Querying purchasesResult code: " +
                                billingResult.getResponseCode() + " res: " + list.size());
                        handleQueryResult(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * Routes a store result by response code: OK with a list goes to listener.onPurchasesUpdated,
     * and ITEM_ALREADY_OWNED triggers a new query. An OK code with a null list matches only the
     * last branch, so it is reported through onError with the store's debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            Logger.info("BillingManager", "onPurchasesUpdated() - chasesSize:" + list.size());
            if (listener != null) {
                listener.onPurchasesUpdated(list);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (listener != null) {
                listener.onError(billingResult.getResponseCode(), "user cancelled");
            }
            Logger.info("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The owned purchases are queried again and come back through this method with the
            // query's own result code.
            queryPurchases();
        } else {
            Logger.info("BillingManager", "onPurchasesUpdated() got unknown responseCode: " + billingResult.getResponseCode());
            if (listener != null) {
                listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    public static BillingManager getInstance() {
        return instance;
    }

    public void destroy() {
        Logger.debug("BillingManager", "Destroying the manager.");

        // Only a connected client is ended and released; if the client is not ready, both the
        // client and the activity are kept.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            activity = null;
        }
    }

    private void handlePurchased(Purchase purchase, String orderId) {
        // Pending and other states stop here without verification.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Logger.info("BillingManager", "chaseTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(purchase.getPurchaseTime())));
            Logger.info("BillingManager", "Start deal pay success");
            verifyPurchase(purchase, orderId);
        }
    }

    public static BillingManager getOrCreate(Activity activity) {
        // A manager is rebuilt when none exists or after destroy cleared the activity; otherwise
        // the given activity is ignored and the earlier one stays in use.
        if (instance == null || BillingManager.activity == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    public void handlePurchase(Purchase purchase, String orderId) {
        Logger.debug("BillingManager", "HandlePurchase : Got a purchase: " + purchase);
        if (!purchases.contains(purchase)) {
            purchases.add(purchase);
        }
        // Verification runs even when the purchase was already held, so calling twice with the
        // same purchase verifies it twice.
        handlePurchased(purchase, orderId);
    }

    public BillingManager setListener(BillingListener listener) {
        this.listener = listener;
        // Returns the shared instance rather than this, so a chained call acts on the manager held
        // by getOrCreate.
        return instance;
    }

    public interface BillingListener {

        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result, String orderId);

        void onError(int errCode, String message);

        void onVerifySuccess(String message);
    }

    /**
     * Starts an asynchronous connection. onReady runs only after an OK setup; on any other code it
     * is dropped and the error goes to the listener. A disconnect only clears ready, so the next
     * runWhenReady connects again.
     */
    public void connect(final Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                ready = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug("BillingManager", "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready = true;
                    listener.onBillingClientSetupFinished();
                    if (onReady != null) {
                        onReady.run();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
                // Recorded for every setup result, OK or not.
                lastResponseCode = billingResult.getResponseCode();
            }
        });
    }

    /**
     * Looks up one INAPP product and, if the store returns it, opens the purchase screen; the
     * outcome arrives later through onPurchasesUpdated, not from this method.
     */
    public void startPurchase(final String productIdentifier) {
        final List<String> skuList = new ArrayList<>();
        skuList.add(productIdentifier);

        queryProductDetails(BillingClient.ProductType.INAPP, skuList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        !productDetailsList.isEmpty()) {
                    // An order cached without a price takes the store's price, as a decimal string.
                    OrderCache order = OrderCacheStore.load(activity, "Google" + productIdentifier);
                    if (order != null && order.getPrice() == null) {
                        // Micros are read at scale 6: 4990000 gives 4.990000, stripped to "4.99";
                        // 10000000 gives 1E+1 after stripping, which toPlainString writes as "10".
                        long micros = productDetailsList.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        OrderCacheStore.save(activity, "Google" + productIdentifier,
                                order.setPrice(BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString()));
                    }
                     launchBillingFlow(productDetailsList);
                } else {
                    listener.onError(billingResult.getResponseCode(), "Unavailable item or device dose not support google billing.");
                }
            }
        });
    }

    /**
     * One ProductDetailsParams is built per item, so all items returned by the query go into a
     * single flow, launched on the static activity.
     */
    public void launchBillingFlow(final List<ProductDetails> productDetailsList) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                for (ProductDetails productDetails : productDetailsList) {
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    );
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    /**
     * Connects first if needed, then queries all ids with the one product type and hands the
     * result to the given listener unchanged. This parameter shadows the listener field, so the
     * result does not reach the BillingListener from here.
     */
    public void queryProductDetails(final String productType,
                                          final List<String> productIds,
                                          final ProductDetailsResponseListener listener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String productId : productIds) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build());
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                billingClient.queryProductDetailsAsync(
                        params,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                listener.onProductDetailsResponse(billingResult, productDetailsList);
                            }
                        });
            }
        });
    }

    public void consume(final ConsumeParams consumeParams, final String productIdentifier) {
        // On the first call the set is only created and no token is checked; later calls return at
        // once for a token whose consumption already succeeded. A token whose request is still in
        // flight is not in the set yet, so a second call sends another request.
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(consumeParams.getPurchaseToken())) {
            Logger.info("BillingManager", "ConsumeAsync : Token was already scheduled to be consumed - skipping...");
            return;
        }

        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchase) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumedTokens.add(consumeParams.getPurchaseToken());
                    // Unlock the cached order, then drop it
                    OrderCache orderCacheLastState = OrderCacheStore.load(activity, "Google" + productIdentifier);
                    // The order is loaded again here, so it must still be cached under this
                    // product id; the unlocked copy is written just before the entry is removed.
                    OrderCacheStore.save(activity, "Google" + productIdentifier, orderCacheLastState.setLock(false));
                    OrderCacheStore.remove(activity, "Google" + productIdentifier);
                    Logger.info("BillingManager", "Removed purchase :" + productIdentifier);
                    if (BillingManager.this.listener != null) {
                        // The callback's second argument is the purchase token, passed as token,
                        // and the product id goes into the orderId parameter.
                        BillingManager.this.listener.onConsumeFinished(purchase, billingResult.getResponseCode(), productIdentifier);
                    }
                } else {
                    BillingManager.this.listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        };

        // The response listener is built first so the request can be sent after a deferred
        // connect.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info("BillingManager", "ConsumeAsync start");
                billingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    /**
     * The cache key comes from the purchase's first product, not from orderId. A missing
     * cache is reported, an already notified order is consumed without contacting the server, and
     * an order of another user stops here with nothing reported or consumed.
     */
    private void verifyPurchase(final Purchase purchase, final String orderId) {
        OrderCache order = OrderCacheStore.load(activity, "Google" + purchase.getProducts().get(0));
        if (order == null) {
            reportFailure(purchase, orderId, 21003, "Cache missing");
            return;
        }
        if (order.isNotified()) {
            Logger.info("BillingManager", "Order info has notified...");
            consumePurchase(purchase);
            return;
        }
        if (!order.getUuid().equals(AppConfig.uuid)) {
            Logger.error("BillingManager", "Different user");
            return;
        }

        final OrderCache finalOrder = order;

        // Sends the purchase JSON, its signature and the caller's orderId. Only the exact body
        // "ok" counts as verified; any other body goes to the listener and to the server with code
        // 21001.
        ServerApi.verifyGoogleReceipt(purchase.getOriginalJson(),
                purchase.getSignature(),
                orderId,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (response.equals("ok")) {
                            // Once saved, this makes a later verification of the same cached order
                            // skip the server and consume directly.
                            finalOrder.setNotified(true);

                            // Auto-renewing purchases are not consumed; the listener gets an empty
                            // token, result 0 and the store's order id instead.
                            if (purchase.isAutoRenewing()) {
                                listener.onConsumeFinished("", 0, purchase.getOrderId());
                            } else {
                                consumePurchase(purchase);
                            }

                            // The cached price is a decimal string such as "4.99": the caller's,
                            // or the store's when the caller gave none (see startPurchase).
                            // Non-numeric text throws NumberFormatException, after consumption has
                            // been started and before onVerifySuccess.
                            double price = Double.parseDouble(finalOrder.getPrice());

                            Analytics.getInstance().logPurchase(activity, orderId,
                                    price);
                            Logger.info("BillingManager", "DealPaySuccess");
                            if (listener != null) {
                                listener.onVerifySuccess(JSON.toJSONString(finalOrder));
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(21001, "Notify order failure");
                            }
                            reportFailure(purchase, orderId, 21001, "Notify order failed");
                        }
                        // Runs for both bodies, so the order is written back with notified set
                        // only on "ok"; onFailed saves nothing.
                        OrderCacheStore.save(activity, "Google" + purchase.getProducts().get(0), finalOrder);
                        Logger.info("WriteOrderId", finalOrder.toString());
                    }

                    @Override
                    public void onSuccess(Object data) {
                    }

                    @Override
                    public void onFailed(int error_code, String error_message) {
                        // A failed request leaves the cached order unchanged and only reports the
                        // failure.
                        super.onFailed(error_code, error_message);
                        Logger.info("BillingManager", "DealPayFailed code: " + error_code + " message: " + error_message);
                        reportFailure(purchase, orderId, error_code, "Deal pay failed");
                    }
                });
    }

    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        consume(consumeParams, purchase.getProducts().get(0));
    }

    /**
     * Reports with AppConfig.purchasePrice rather than the cached order's price, together with the
     * store order id, the caller's orderId and the purchase time. When the reply parses as an
     * ApiResponse with messageCode 10000, an unacknowledged purchase is consumed; other codes,
     * failed requests and parse errors are only logged.
     */
    private void reportFailure(Purchase purchase, String orderId, int notifyErrorCode, String notifyErrorResponse) {
        ServerApi.reportOrderWithTime(
                purchase.getOriginalJson(),
                purchase.getOrderId(),
                AppConfig.purchasePrice,
                orderId,
                purchase.getPurchaseTime(),
                notifyErrorCode,
                notifyErrorResponse,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(Object data) {
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            ApiResponse<String> apiResponse = JSON.parseObject(response, new TypeReference<ApiResponse<String>>() {
                            });
                            if (apiResponse.messageCode == 10000) {
                                Logger.info("BillingManager", "Upload onSuccess : " + response);
                                if (!purchase.isAcknowledged()) {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    // Going through consume means the cached order is unlocked and
                                    // removed on success, the same as after a verified purchase.
                                    consume(consumeParams, purchase.getProducts().get(0));
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("BillingManager", e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        Logger.error("BillingManager", msg);
                    }
                }
        );
    }


    /**
     * Clearing first means purchases holds only items given to handlePurchase after the latest
     * query.
     */
    private void handleQueryResult(BillingResult billingResult, List<Purchase> list) {
        purchases.clear();
        onPurchasesUpdated(billingResult, list);
    }

    /**
     * With ready false the work is handed to connect and runs in its setup callback; if setup
     * fails it never runs.
     */
    private void runWhenReady(final Runnable query) {
        if (ready) {
            query.run();
        } else {
            connect(query);
        }
    }

}
