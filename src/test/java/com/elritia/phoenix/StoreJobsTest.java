/*
 * Tests each job the engine asks of the store, starting from a fresh game: setting up billing,
 * listing products and reading them, formatting prices, converting micros, adopting products,
 * buying, acknowledging, consuming, restoring, resuming and retrying after setup fails. Each test
 * drives the store through frames. In a frame, Play's posted answers run and update() hands events
 * to the engine. The test then reads the engine's recorded calls through received(). Calling
 * startListed() a second time restarts the game while Play keeps its purchases, and the restore
 * and resume tests rely on this.
 */
package com.elritia.phoenix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import engine.ShadowDDStore;
import play.PlayStore;

/** One test for each job, from its start. */
public class StoreJobsTest extends StoreTestBase {
    @Test
    public void startSetsUpBillingAndTellsTheEngine() {
        start();
        // Starting alone brings the engine's init and then billing enabled, in that order.
        assertEquals(asList(asList("nativeInit"), asList("nativeEnableIAP", true)), ShadowDDStore.calls);
    }

    @Test
    public void setupProductsGetsPricesAndKeepsOrphans() {
        start();
        store.setupProducts(1, new String[] {"gems", "coins"});
        // The engine replaces the list before the prices arrive: gems, which it lacks, is orphaned.
        store.setupProducts(2, new String[] {"Coins", "gold"});
        frame();
        // Coins matches the listed coins whatever its case and reads back as coins at index 0.
        assertEquals("coins", store.getProductID(0));
        assertEquals("1,99 €", store.getProductPrice(0));
        // Micros stay as Play gave them: 1990000 for 1,99 €.
        assertEquals(1990000, store.getProduct(0).m_currencyMicros);
        // Gold is not sold by Play, so it keeps no price.
        assertNull(store.getProductPrice(1));
        // The orphan keeps the price that Play gave it.
        assertEquals("gems", store.m_orphanedProducts.get(0).m_productID);
        assertEquals("$0.99", store.m_orphanedProducts.get(0).m_price);
        assertTrue(store.isSetupComplete());
    }

    @Test
    public void readsProductsAndAnswersUnknownOnes() {
        startListed();
        // Coins sits at index 1 after Gems, and the lookups by index and by id give the same
        // object.
        assertEquals(1, store.getProductIndex("coins"));
        assertSame(store.getProduct(1), store.getProduct("coins"));
        assertEquals("1,99 €", store.getProductPrice("coins"));
        assertEquals("EUR", store.getProductPriceCurrencyName(1));
        // 1990000 micros divided by a million gives 1.99.
        assertEquals(1.99, store.getProductPriceCurrencyValue(1), 1e-9);
        // Unknown ids and indices out of range give -1, null or 0.0 rather than throwing.
        assertEquals(-1, store.getProductIndex("gold"));
        assertNull(store.getProduct(-1));
        assertNull(store.getProduct(2));
        assertNull(store.getProductID(2));
        assertNull(store.getProductPrice("gold"));
        assertNull(store.getProductPriceCurrencyName(2));
        assertEquals(0.0, store.getProductPriceCurrencyValue(2), 0);
    }

    @Test
    public void getPriceUsesTheStoreCurrencyInTheDeviceLayout() {
        start();
        store.setupProducts(1, new String[] {"gold", "coins"});
        // Before the first frame no prices have arrived, so there is no currency to format with.
        assertNull(store.getPrice(2.5));
        frame();
        Locale locale = Locale.getDefault();
        try {
            // Gold is not sold, so the euros come from coins, and only the layout follows the
            // default locale: 2.5 shows as €2.50 in the US and as 2,50 with a no-break space
            // before € in Germany.
            Locale.setDefault(Locale.US);
            assertEquals("€2.50", store.getPrice(2.5));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("2,50\u00a0€", store.getPrice(2.5));
        } finally {
            // Restored so that later tests see the locale they started with.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void convertsMicrosToTheLeastSignificantUnit() {
        // USD has two decimal places, so 990000 micros become 990000 / 10^4 = 99 cents; a code
        // that is not a currency, such as XYZ, returns the micros unchanged.
        assertEquals(99, DDStore.convertMicrosToLeastSignificant("USD", 990000));
        assertEquals(1234567, DDStore.convertMicrosToLeastSignificant("XYZ", 1234567));
    }

    @Test
    public void adoptProductKeepsListedMovesOrphansAndAddsTheRest() {
        start();
        store.setupProducts(1, new String[] {"gems", "coins"});
        store.setupProducts(2, new String[] {"coins"});
        frame();
        // Coins is already listed, whatever its case, so false comes back. The orphan gems moves
        // back with its $0.99 price and empties the orphan list. Gold is new, so it is appended at
        // index 2 without a price.
        assertFalse(store.adoptProduct("Coins"));
        assertTrue(store.adoptProduct("GEMS"));
        assertEquals("$0.99", store.getProductPrice("gems"));
        assertTrue(store.m_orphanedProducts.isEmpty());
        assertTrue(store.adoptProduct("gold"));
        assertEquals(2, store.getProductIndex("gold"));
        assertNull(store.getProductPrice(2));
    }

    @Test
    public void buyIsPendingUntilPaidThenValidatedAsDelayed() throws Exception {
        startListed();
        store.buy(0);
        frame();
        // The flow leaves the purchase pending, so the engine hears of it with its order id but is
        // not asked to validate it.
        List<Object> pending = received("nativePendingPurchase").get(0);
        assertEquals("gems", pending.get(0));
        assertTrue(received("nativeValidatePurchase").isEmpty());
        PlayStore.pay("gems");
        frame();
        List<Object> validated = received("nativeValidatePurchase").get(0);
        Object orderId = pending.get(1);
        // Arguments 0 to 6 are no user id, the product, the order id, an empty payload, Play's
        // token made from the order id, and the product's currency and micros.
        assertEquals(asList(null, "gems", orderId, "", "token." + orderId, "USD", 990000), validated.subList(0, 7));
        // Argument 7 is Base64 of Play's purchase JSON, now in state 0, purchased.
        JSONObject json = new JSONObject(new String(Base64.decode((String) validated.get(7), Base64.DEFAULT)));
        assertEquals(orderId, json.getString("orderId"));
        assertEquals(0, json.getInt("purchaseState"));
        // Argument 8 is the signature. A 32-byte SHA-256 digest rounds up to 11 groups of three
        // bytes, and each group makes four Base64 characters: 44.
        assertEquals(44, ((String) validated.get(8)).length());
        // A purchase paid after its flow comes as not restored but delayed.
        assertEquals(asList(false, true), validated.subList(9, 11));
    }

    @Test
    public void acknowledgeMarksThePurchaseInTheStore() {
        startListed();
        buyPaid(0);
        store.acknowledge(0);
        frame();
        store.restore();
        frame();
        // The second validation, brought by restore, carries true in argument 9.
        assertEquals(true, received("nativeValidatePurchase").get(1).get(9));
    }

    @Test
    public void consumeLetsTheProductBeBoughtAgain() {
        startListed();
        buyPaid(0);
        store.consume(0);
        frame();
        store.buy(0);
        frame();
        // After consume, Play no longer holds the purchase, so a second buy makes a new pending
        // purchase instead of an already-owned answer.
        assertEquals(2, received("nativePendingPurchase").size());
    }

    @Test
    public void restoreValidatesPurchasesMadeBeforeTheGameStarted() {
        startListed();
        buyPaid(1);
        // Starting again builds a new core and store while Play keeps the paid purchase; clearing
        // the calls leaves only what restore brings.
        startListed();
        ShadowDDStore.calls.clear();
        store.restore();
        frame();
        List<List<Object>> validated = received("nativeValidatePurchase");
        assertEquals(1, validated.size());
        assertEquals("coins", validated.get(0).get(1));
        assertEquals(asList(false, false), validated.get(0).subList(9, 11));
    }

    @Test
    public void resumeValidatesPurchasesPaidWhileTheGameWasAway() {
        startListed();
        store.buy(0);
        frame();
        PlayStore.pay("gems");
        // The purchase is paid before the restart, and the calls are cleared, so the validation
        // checked below comes from resume().
        startListed();
        ShadowDDStore.calls.clear();
        store.resume();
        frame();
        assertEquals("gems", received("nativeValidatePurchase").get(0).get(1));
    }

    @Test
    public void unreachableStoreIsRetriedEveryTenSecondsUntilTheNetworkIsBack() {
        // Setup answers unavailable, so the engine hears billing disabled once.
        PlayStore.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        start();
        store.setupProducts(1, new String[] {"gems"});
        assertEquals(asList(asList(false)), received("nativeEnableIAP"));
        PlayStore.setSetupResponse(BillingResponseCode.OK);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, 11 seconds of looper time pass and the store still does not
        // enable billing: the engine hears nothing new.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        store.update();
        frame();
        assertEquals(1, received("nativeEnableIAP").size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back and setup answering OK, the next retry enables billing and fetches
        // the price of the gems listed earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        store.update();
        frame();
        assertEquals(asList(true), received("nativeEnableIAP").get(1));
        assertEquals("$0.99", store.getProductPrice(0));
    }
}
