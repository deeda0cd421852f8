/*
 * Connects the store layer to Google Play Billing by setting up a billing client, fetching prices
 * for the configured products, launching purchases and routing each purchase result into
 * validation, pending-purchase notices or error reports in the base class. Most callbacks and
 * public calls hand their work to addAsyncAction, which runs the actions one by one on the UI
 * thread in the order they were queued. Completed purchases are parked per product index until
 * consume or acknowledge takes the oldest one and sends its token to the billing client. Pending
 * purchases are kept by order ID, so a later completed purchase with the same order ID can be
 * reported as an upgrade.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Base64;
import android.util.SparseArray;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The single instance is kept in s_instance, and each listener below is a field, so the same
 * listener object serves every billing call of its kind.
 */
public class DDStoreGoogle extends DDStore {
    private final BillingClientStateListener m_stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // All three readiness flags are cleared together, while STORE_UNREACHABLE keeps
            // whatever value it had.
            removeStateFlag(STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED);
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished(): " + result.getDebugMessage());
            // The reachability check runs before the OK test, so a failed setup can still mark the
            // store unreachable.
            checkResultForUnreachable(result);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                applyStateFlag(STORE_IAB_INITIALISED);
            }
        }
    };

    private final SkuDetailsResponseListener m_skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            logMsg("DDStoreGoogle.m_skuDetailsListener.onSkuDetailsResponse(): " + result.getDebugMessage());
            checkResultForUnreachable(result);
            // A non-OK response returns before anything is queued, so
            // STORE_PRODUCT_PRICES_RETRIEVED stays unset and m_skuDetails keeps its previous
            // value.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

            addAsyncAction(() -> {
                // The array is rebuilt with the same indexes as m_products, so m_skuDetails[i]
                // belongs to m_products.get(i); slots for products the store did not return stay
                // null.
                m_skuDetails = new SkuDetails[m_products.size()];
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Only the SKU is lowercased, so a match needs the configured m_productID to
                    // equal the lowercased SKU exactly.
                    String productId = convertProductID(skuDetails.getSku());
                    boolean found = false;
                    for (int i = 0; i < m_products.size(); i++) {
                        Product pack = m_products.get(i);
                        if (productId.equals(pack.m_productID)) {
                            m_skuDetails[i] = skuDetails;
                            pack.m_price = skuDetails.getPrice();
                            pack.m_currencyCode = skuDetails.getPriceCurrencyCode();
                            // Micros are millionths of the currency unit, so a price of 4.99
                            // becomes 4990000; an int holds at most 2147483647 micros, about
                            // 2147.48 units.
                            pack.m_currencyMicros = (int)skuDetails.getPriceAmountMicros();
                            found = true;
                            logMsg("[" + i + "] " + productId + " = " + pack.m_price + " (micro " + pack.m_currencyCode + " " + pack.m_currencyMicros + ")");
                            break;
                        }
                    }
                    // SKUs the store returned that match no configured product are kept in
                    // m_orphanedProducts rather than dropped.
                    if (!found) {
                        Product pack = new Product();
                        pack.m_productID = productId;
                        pack.m_price = skuDetails.getPrice();
                        pack.m_currencyCode = skuDetails.getPriceCurrencyCode();
                        pack.m_currencyMicros = (int)skuDetails.getPriceAmountMicros();
                        logMsg("[ORPHAN] " + productId + " = " + pack.m_price + " (micro " + pack.m_currencyCode + " " + pack.m_currencyMicros + ")");
                        m_orphanedProducts.add(pack);
                    }
                }
                // The flag is set inside the same queued action, after every returned SKU has been
                // placed, so readers never see it with a half-filled array.
                applyStateFlag(STORE_PRODUCT_PRICES_RETRIEVED);
            });
        }
    };

    private final PurchasesResponseListener m_purchasesQueriedRestoreListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            logMsg("DDStoreGoogle.m_purchasesQueriedRestoreListener.onQueryPurchasesResponse(): " + result.getDebugMessage());
            checkResultForUnreachable(result);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            // With no configured products there is nothing to map purchase SKUs onto, so the
            // response is ignored.
            if (m_products == null || m_products.size() == 0) return;

            addAsyncAction(() -> {
                for (Purchase purchase : purchases) {
                    // A restore passes allowUpgrade and notifyPending as false, so restored
                    // purchases are never reported as upgrades and pending ones are recorded
                    // without a notice.
                    handlePurchase(purchase, purchase.isAcknowledged(), false, false);
                }
            });
        }
    };

    private final PurchasesResponseListener m_purchasesQueriedOnResumeListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            logMsg("DDStoreGoogle.m_purchasesQueriedOnResumeListener.onQueryPurchasesResponse(): " + result.getDebugMessage());
            checkResultForUnreachable(result);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            if (m_products == null || m_products.size() == 0) return;

            addAsyncAction(() -> {
                for (Purchase purchase : purchases) {
                    // On resume, allowUpgrade is true, so a purchase that moved from pending to
                    // purchased while the app was away is reported as an upgrade; pending ones are
                    // not announced again.
                    handlePurchase(purchase, purchase.isAcknowledged(), true, false);
                }
            });
        }
    };

    private final PurchasesUpdatedListener m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            logMsg("DDStoreGoogle.m_purchasesUpdatedListener.onPurchasesUpdated(): " + result.getDebugMessage());
            checkResultForUnreachable(result);

            // Unlike the other listeners, the response code is also examined inside the queued
            // action, so the whole outcome is handled on the UI thread.
            addAsyncAction(() -> {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Purchases from a live flow may be upgrades and trigger pending notices.
                        handlePurchase(purchase, purchase.isAcknowledged(), true, true);
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Instead of an error, an already-owned item starts a restore query, and the
                    // restore listener then delivers the owned purchase.
                    restore();
                } else if (purchases != null) {
                    // Each SKU of each returned purchase gets its own error report, after the same
                    // ID conversion used elsewhere.
                    for (Purchase p : purchases) {
                        for (String productId : p.getSkus()) {
                            productId = convertProductID(productId);
                            doPurchaseError(productId, responseCode);
                        }
                    }
                    m_activePurchaseSkuDetails = null;
                } else if (m_activePurchaseSkuDetails != null) {
                    doPurchaseError(m_activePurchaseSkuDetails.getSku(), responseCode);
                    m_activePurchaseSkuDetails = null;
                } else {
                    // A null product ID reports an error that no product can be tied to.
                    doPurchaseError(null, responseCode);
                }
            });
        }
    };

    private final ConsumeResponseListener m_consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            logMsg("DDStoreGoogle.m_consumeListener.onConsumeResponse(): " + result.getDebugMessage());
            // Only reachability is updated here; the purchase was already taken out of
            // m_transientPurchases before consumeAsync was called, so a failed consume does not
            // put it back.
            checkResultForUnreachable(result);
        }
    };

    private final AcknowledgePurchaseResponseListener m_acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            logMsg("DDStoreGoogle.m_acknowledgeListener.onAcknowledgePurchaseResponse(): " + result.getDebugMessage());
            // As with consume, the purchase was removed from its list before the call and a failed
            // acknowledge is only logged.
            checkResultForUnreachable(result);
        }
    };

    /**
     * Set by createInstance, so getInstance returns null until that has run.
     */
    private static DDStoreGoogle s_instance = null;
    private BillingClient m_billingClient = null;
    /**
     * Null until the first successful details response; restore, buy and resume all require it to
     * be non-null.
     */
    private SkuDetails[] m_skuDetails = null;
    /**
     * Cleared when the launch fails, when an error is reported for it, or when handlePurchase sees
     * a purchase that contains its SKU.
     */
    private SkuDetails m_activePurchaseSkuDetails = null;
    /**
     * Maps product index to completed purchases waiting for consume or acknowledge, oldest first;
     * it is created by the action queued in setupIAB.
     */
    private SparseArray<List<Purchase>> m_transientPurchases = null;
    /**
     * Entries leave this list only when a completed purchase with the same order ID arrives.
     */
    private List<Purchase> m_pendingPurchases = new ArrayList<Purchase>();
    /**
     * A concurrent queue is used because billing callbacks may enqueue from threads other than the
     * UI thread that drains it.
     */
    private ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Each call builds a new instance and replaces the stored one.
     */
    public static DDStoreGoogle createInstance() {
        s_instance = new DDStoreGoogle();
        s_instance.setup();
        return s_instance;
    }

    public static DDStoreGoogle getInstance() {
        return s_instance;
    }

    @Override
    protected String convertProductID(String productID) {
        return productID.toLowerCase();
    }

    @Override
    protected void setupIAB() {
        logMsg("DDStoreGoogle.setupIAB()");
        addAsyncAction(() -> {
            // The builder needs the current Activity; enabling pending purchases lets purchases in
            // the PENDING state reach the listeners.
            m_billingClient = BillingClient.newBuilder(DCCore.getInstance().getActivity())
                    .setListener(m_purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            m_billingClient.startConnection(m_stateListener);
            // Created inside the same queued action, so any handlePurchase queued afterwards finds
            // it already in place.
            m_transientPurchases = new SparseArray<List<Purchase>>();
        });
    }

    @Override
    protected void queryAllProducts() {
        // These checks run on the calling thread, before anything is queued.
        if (m_billingClient == null) return;
        if (m_products == null) return;

        logMsg("DDStoreGoogle.queryAllProducts()");

        addAsyncAction(() -> {
            List<String> productIDs = new ArrayList<String>();
            for (Product product : m_products) {
                if (product == null) continue;
                if (product.m_productID == null) continue;
                if (product.m_productID.isEmpty()) continue;
                productIDs.add(product.m_productID);
            }
            // With no usable product IDs, the store is not queried and STORE_PRODUCT_PRICES_RETRIEVED
            // is set directly, as a finished details query would set it.
            if (!productIDs.isEmpty()) {
                SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                paramsBuilder.setSkusList(productIDs).setType(BillingClient.SkuType.INAPP);
                m_billingClient.querySkuDetailsAsync(paramsBuilder.build(), m_skuDetailsListener);
            } else {
                applyStateFlag(STORE_PRODUCT_PRICES_RETRIEVED);
            }
        });
    }

    @Override
    protected void restore() {
        // Each failed precondition calls retrySetup and returns without querying; the checks need
        // prices to have been fetched at least once.
        if (!canPurchase()) { retrySetup(); return; }
        if (m_billingClient == null) { retrySetup(); return; }
        if (m_products == null) { retrySetup(); return; }
        if (m_skuDetails == null) { retrySetup(); return; }

        logMsg("DDStoreGoogle.restore()");

        // Called directly rather than queued; the listener queues the actual handling.
        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedRestoreListener);
    }

    @Override
    public void buy(int productIndex) {
        logMsg("DDStoreGoogle.buy(" + productIndex + ")");

        if (!canPurchase()) { retrySetup(); return; }
        if (m_billingClient == null) { retrySetup(); return; }
        if (m_products == null) { retrySetup(); return; }
        if (m_skuDetails == null) { retrySetup(); return; }

        addAsyncAction(() -> {
            // productIndex indexes m_skuDetails directly, so it must lie within m_products' range,
            // and the slot is null when the store returned no details for that product.
            m_activePurchaseSkuDetails = m_skuDetails[productIndex];
            Activity activity = DCCore.getInstance().getActivity();
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(m_activePurchaseSkuDetails)
                    .build();
            // An OK launch only means the flow opened; the outcome arrives later through
            // m_purchasesUpdatedListener.
            int responseCode = m_billingClient.launchBillingFlow(activity, params).getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                m_activePurchaseSkuDetails = null;
            }
        });
    }

    @Override
    public void consume(int productIndex) {
        logMsg("DDStoreGoogle.consume(" + productIndex + ")");

        // Unlike buy and restore, consume does not require product details, only a billing client
        // and the ability to purchase.
        if (!canPurchase()) {
            logMsg("DDStoreGoogle.consume(..) cannot purchase");
            retrySetup();
            return;
        }
        if (m_billingClient == null) {
            logMsg("DDStoreGoogle.consume(..) no billing client");
            retrySetup();
            return;
        }

        logMsg("DDStoreGoogle.consume(..) adding async action");

        addAsyncAction(() -> {
            logMsg("DDStoreGoogle.consume(..) getting transient purchases");
            List<Purchase> transientPurchases = m_transientPurchases.get(productIndex);
            logMsg("DDStoreGoogle.consume(..) transientPurchases = " + transientPurchases);
            // The oldest parked purchase for this index is used; with none parked the action does
            // nothing.
            Purchase transientPurchase = (transientPurchases != null && transientPurchases.size() > 0) ? transientPurchases.get(0) : null;
            logMsg("DDStoreGoogle.consume(..) transientPurchase = " + transientPurchase);
            if (transientPurchase != null) {
                logMsg("DDStoreGoogle.consume(..) consuming transient purchase... (" + transientPurchase + ")");
                transientPurchases.remove(0);
                // An emptied list is removed from the map, and handlePurchase creates a new one
                // when another purchase arrives.
                if (transientPurchases.size() == 0) m_transientPurchases.remove(productIndex);
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(transientPurchase.getPurchaseToken()).build();
                m_billingClient.consumeAsync(consumeParams, m_consumeListener);
            }
        });
    }

    @Override
    public void acknowledge(int productIndex) {
        logMsg("DDStoreGoogle.acknowledge(" + productIndex + ")");

        if (!canPurchase()) {
            logMsg("DDStoreGoogle.acknowledge(..) cannot purchase");
            retrySetup();
            return;
        }
        if (m_billingClient == null) {
            logMsg("DDStoreGoogle.acknowledge(..) no billing client");
            retrySetup();
            return;
        }

        logMsg("DDStoreGoogle.acknowledge(..) adding async action");

        addAsyncAction(() -> {
            logMsg("DDStoreGoogle.acknowledge(..) getting transient purchases");
            List<Purchase> transientPurchases = m_transientPurchases.get(productIndex);
            logMsg("DDStoreGoogle.acknowledge(..) transientPurchases = " + transientPurchases);
            Purchase transientPurchase = (transientPurchases != null && transientPurchases.size() > 0) ? transientPurchases.get(0) : null;
            logMsg("DDStoreGoogle.acknowledge(..) transientPurchase = " + transientPurchase);
            if (transientPurchase != null) {
                logMsg("DDStoreGoogle.acknowledge(..) acknowledging transient purchase... (" + transientPurchase + ")");
                transientPurchases.remove(0);
                if (transientPurchases.size() == 0) m_transientPurchases.remove(productIndex);
                // An already-acknowledged purchase is still removed from the list, but no
                // acknowledge request is sent.
                if (!transientPurchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transientPurchase.getPurchaseToken()).build();
                    m_billingClient.acknowledgePurchase(acknowledgeParams, m_acknowledgeListener);
                }
            }
        });
    }

    /**
     * Same preconditions as restore, but the resume listener allows upgrades when handling the
     * results.
     */
    public void resume() {
        if (!canPurchase()) { retrySetup(); return; }
        if (m_billingClient == null) { retrySetup(); return; }
        if (m_products == null) { retrySetup(); return; }
        if (m_skuDetails == null) { retrySetup(); return; }

        logMsg("DDStoreGoogle.resume()");

        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedOnResumeListener);
    }

    /**
     * SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE set STORE_UNREACHABLE. DEVELOPER_ERROR and ERROR
     * leave it unchanged. Every other code, including OK and user cancellation, clears it.
     */
    private void checkResultForUnreachable(BillingResult result) {
        logMsg("DDStoreGoogle.checkResultForUnreachable()");

        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                applyStateFlag(STORE_UNREACHABLE);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                break;
            default:
                removeStateFlag(STORE_UNREACHABLE);
                break;
        }
    }

    /**
     * Removes the first pending purchase with the same order ID and returns true; removing inside
     * the loop is followed at once by return, so iteration never continues over the changed list.
     */
    private boolean upgradePendingPurchase(Purchase purchase) {
        for (Purchase p : m_pendingPurchases) {
            if (purchase.getOrderId().equals(p.getOrderId())) {
                m_pendingPurchases.remove(p);
                return true;
            }
        }
        return false;
    }

    private void handlePurchase(Purchase purchase, boolean acknowledged, boolean allowUpgrade, boolean notifyPending) {
        int state = purchase.getPurchaseState();

        logMsg("DDStoreGoogle.handlePurchase("
                + purchase.getOrderId() + ", "
                + acknowledged + ", "
                + allowUpgrade + ", "
                + notifyPending + ") = "
                + state);

        if (state == Purchase.PurchaseState.PURCHASED) {
            // upgradePendingPurchase runs before allowUpgrade is tested, so a matching pending
            // entry is removed even during a restore, where isUpgrade stays false.
            boolean isUpgrade = (upgradePendingPurchase(purchase) && allowUpgrade) ? true : false;
            for (String productId : purchase.getSkus()) {
                // The SKU is passed to getProductIndex, getProduct and doValidatePurchase as the
                // store gave it, without convertProductID.
                int productIndex = getProductIndex(productId);
                List<Purchase> transientPurchases = m_transientPurchases.get(productIndex);
                if (transientPurchases == null) {
                    transientPurchases = new ArrayList<Purchase>();
                    m_transientPurchases.put(productIndex, transientPurchases);
                }
                // A purchase whose order ID is already parked for this index ends the whole
                // method, so the remaining SKUs and the active-purchase check below are skipped.
                for (Purchase p : transientPurchases) {
                    if (purchase.getOrderId().equals(p.getOrderId())) {
                        return;
                    }
                }
                transientPurchases.add(purchase);

                Product pack = getProduct(productId);
                // The original purchase JSON is Base64-encoded with DEFAULT flags, which adds line
                // breaks, and is passed with the store's signature so the base class can validate
                // it.
                byte[] data = Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
                String signedData = new String(data);

                logMsg("DDStore.doValidatePurchase(null, "
                        + purchase.getOrderId() + ", "
                        + purchase.getDeveloperPayload() + ", "
                        + purchase.getPurchaseToken() + ", "
                        + pack.m_currencyCode + ", "
                        + pack.m_currencyMicros + ", "
                        + signedData + ", "
                        + purchase.getSignature() + ", "
                        + acknowledged + ", "
                        + isUpgrade + ")");

                doValidatePurchase(null, productId, purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getPurchaseToken(), pack.m_currencyCode, pack.m_currencyMicros, signedData, purchase.getSignature(), acknowledged, isUpgrade);
            }
        } else if (state == Purchase.PurchaseState.PENDING) {
            // Pending purchases are recorded even when no notice is sent, so a later completed
            // purchase can still be matched by order ID.
            m_pendingPurchases.add(purchase);
            if (notifyPending) {
                for (String productId : purchase.getSkus()) {
                    logMsg("DDStore.doPendingPurchase(" + productId + ", " + purchase.getOrderId() + ")");
                    doPendingPurchase(productId, purchase.getOrderId());
                }
            }
        }
        // This check runs for every purchase state, so any purchase containing the active SKU ends
        // the tracking of that flow.
        if (m_activePurchaseSkuDetails != null) {
            if (purchase.getSkus().contains(m_activePurchaseSkuDetails.getSku())) {
                m_activePurchaseSkuDetails = null;
            }
        }
    }

    private void addAsyncAction(Runnable action) {
        // needRun is read before adding, so only the caller that finds the queue empty schedules a
        // drain; the drain loop also runs actions added while it is running, including those added
        // by the actions themselves.
        boolean needRun = m_asyncQueue.isEmpty();
        m_asyncQueue.add(action);
        if (needRun) {
            DCCore.runOnUiThread(() -> {
                while (!m_asyncQueue.isEmpty()) {
                    Runnable r = m_asyncQueue.remove();
                    r.run();
                }
            });
        }
    }
}
