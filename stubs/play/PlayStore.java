/*
 * Stand-in for Google Play's billing service, which can't run here: a small in-memory store
 * behind the real billing library's BillingClient API, answering with the library's own classes
 * built from Play-shaped JSON. Every callback is posted to the main looper.
 *
 * Nobody pays here: a billing flow leaves its purchase PENDING. Only a test's own call pays
 * (pay) or cancels (cancel) it. The host lists the products on sale (list).
 */
package play;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStore extends BillingClient {
    // Play's purchase states, as its JSON gives them.
    private static final int PURCHASED = 0;
    private static final int CANCELED = 1;
    private static final int PENDING = 4;

    // The store's side, shared by every client as Play is by every session of a game.
    private static final Map<String, JSONObject> s_catalog = new LinkedHashMap<String, JSONObject>();
    private static final List<JSONObject> s_purchases = new ArrayList<JSONObject>();
    private static int s_setupResponse = BillingResponseCode.OK;
    private static int s_orderCount = 0;
    // The client that connected last: Play tells it of purchases that change outside a flow.
    private static PlayStore s_current = null;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_listener;
    private BillingClientStateListener m_stateListener = null;

    PlayStore(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    /** Puts a product on sale: micros are millionths of the currency, price the text shown. */
    public static void list(String sku, String price, String currencyCode, long micros) {
        try {
            s_catalog.put(sku, new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
                    .put("price", price).put("price_amount_micros", micros)
                    .put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Empties the store and makes setup answer OK again. */
    public static void reset() {
        s_catalog.clear();
        s_purchases.clear();
        s_setupResponse = BillingResponseCode.OK;
        s_current = null;
    }

    /** The code that later setups answer, such as BILLING_UNAVAILABLE. */
    public static void setSetupResponse(int responseCode) {
        s_setupResponse = responseCode;
    }

    /** Drops the connection of the client that connected last. */
    public static void disconnect() {
        PlayStore client = s_current;
        client.m_handler.post(() -> client.m_stateListener.onBillingServiceDisconnected());
    }

    /** A test's call: the pending purchase of the product is paid. */
    public static void pay(String sku) {
        JSONObject purchase = heldPurchase(sku, PENDING);
        put(purchase, "purchaseState", PURCHASED);
        s_current.tell(BillingResponseCode.OK, purchase);
    }

    /** A test's call: the pending purchase of the product is cancelled. */
    public static void cancel(String sku) {
        JSONObject purchase = heldPurchase(sku, PENDING);
        put(purchase, "purchaseState", CANCELED);
        s_purchases.remove(purchase);
        s_current.tell(BillingResponseCode.USER_CANCELED, purchase);
    }

    private static JSONObject heldPurchase(String sku, int purchaseState) {
        for (JSONObject purchase : s_purchases) {
            if (sku.equals(purchase.optString("productId")) && purchase.optInt("purchaseState") == purchaseState) {
                return purchase;
            }
        }
        return null;
    }

    private static JSONObject purchaseWithToken(String purchaseToken) {
        for (JSONObject purchase : s_purchases) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * The library's Purchase of a held purchase as it stands now. Play signs the JSON with the
     * game's RSA key; this store signs it with a SHA-256 digest instead.
     */
    private static Purchase snapshot(JSONObject purchase) {
        try {
            String json = purchase.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void tell(int responseCode, JSONObject purchase) {
        List<Purchase> purchases = Collections.singletonList(snapshot(purchase));
        m_handler.post(() -> m_listener.onPurchasesUpdated(result(responseCode), purchases));
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        m_stateListener = listener;
        s_current = this;
        int responseCode = s_setupResponse;
        m_handler.post(() -> listener.onBillingSetupFinished(result(responseCode)));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        try {
            for (String sku : params.getSkusList()) {
                if (s_catalog.containsKey(sku)) details.add(new SkuDetails(s_catalog.get(sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        m_handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library keeps the chosen SkuDetails behind this unnamed getter in 4.0.0.
        String sku = params.zzj().get(0).getSku();
        if (heldPurchase(sku, PURCHASED) != null) {
            m_handler.post(() -> m_listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
            return result(BillingResponseCode.OK);
        }
        String orderId = String.format("GPA.%04d", ++s_orderCount);
        JSONObject purchase = new JSONObject();
        put(purchase, "orderId", orderId);
        put(purchase, "packageName", RuntimeEnvironment.getApplication().getPackageName());
        put(purchase, "productId", sku);
        put(purchase, "purchaseTime", System.currentTimeMillis());
        put(purchase, "purchaseState", PENDING);
        put(purchase, "purchaseToken", "token." + orderId);
        put(purchase, "acknowledged", false);
        s_purchases.add(purchase);
        tell(BillingResponseCode.OK, purchase);
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (JSONObject purchase : s_purchases) purchases.add(snapshot(purchase));
        m_handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        JSONObject purchase = purchaseWithToken(params.getPurchaseToken());
        s_purchases.remove(purchase);
        int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        m_handler.post(() -> listener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        JSONObject purchase = purchaseWithToken(params.getPurchaseToken());
        if (purchase != null) put(purchase, "acknowledged", true);
        int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        m_handler.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    // Not called by the store.
    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
