/*
 * Tests the rules beneath the store's jobs. These are how state flags drive canPurchase,
 * isSetupComplete and what the engine is told, and how billing is set up again after its flag is
 * removed or Play disconnects. They also cover how update() hands over one event of each kind per
 * call, how an owned product is bought, and which setup answers set or clear the unreachable flag.
 */
package com.elritia.phoenix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import engine.ShadowDDStore;
import play.PlayStore;

/** The rules that the jobs rest on: state flags, update(), purchases and Play's answers. */
public class StoreRulesTest extends StoreTestBase {
    @Test
    public void canPurchaseAndSetupCompleteFollowTheFlags() {
        start();
        // Before any product is listed the store can't sell. Listing is enough to sell, but setup
        // completes only once the prices arrive in a frame.
        assertFalse(store.canPurchase());
        store.setupProducts(1, new String[] {"gems"});
        assertTrue(store.canPurchase());
        assertFalse(store.isSetupComplete());
        frame();
        assertTrue(store.canPurchase());
        assertTrue(store.isSetupComplete());
        // Unreachable overrides both.
        store.applyStateFlag(DDStore.STORE_UNREACHABLE);
        assertFalse(store.canPurchase());
        assertFalse(store.isSetupComplete());
    }

    @Test
    public void applyStateFlagTellsOnlyOfASingleFlagAndAsksPricesOnlyAtThree() {
        PlayStore.setSetupResponse(BillingResponseCode.ERROR);
        start();
        // Setup answered with an error. Applying two flags at once sends the engine nothing, and
        // while the store is unreachable no prices are asked.
        store.applyStateFlag(DDStore.STORE_IAB_INITIALISED | DDStore.STORE_UNREACHABLE);
        store.setupProducts(1, new String[] {"gems"});
        frame();
        assertEquals(asList(asList("nativeInit")), ShadowDDStore.calls);
        assertNull(store.getProductPrice(0));
        // Once unreachable is cleared, a frame brings the listed price.
        store.removeStateFlag(DDStore.STORE_UNREACHABLE);
        frame();
        assertEquals("$0.99", store.getProductPrice(0));
    }

    @Test
    public void removingBillingOrADisconnectSetsBillingUpAgain() {
        startListed();
        // Removing the billing flag tells the engine false, then setup runs again and tells it
        // true.
        store.removeStateFlag(DDStore.STORE_IAB_INITIALISED);
        frame();
        assertEquals(asList(asList(true), asList(false), asList(true)), received("nativeEnableIAP"));
        assertTrue(store.isSetupComplete());
        // A dropped connection also sets billing up again, and the engine's fourth report is true.
        PlayStore.disconnect();
        frame();
        frame();
        assertEquals(asList(true), received("nativeEnableIAP").get(3));
    }

    @Test
    public void updateHandsTheEngineOneEventOfEachKindPerCall() {
        startListed();
        store.buy(0);
        store.buy(1);
        // Both pending purchases reach the store before gems is paid and coins is cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        PlayStore.pay("gems");
        PlayStore.cancel("coins");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDDStore.calls.clear();
        // One update hands over one validation, one pending purchase and one error, in that order;
        // the second pending purchase waits for the next update.
        store.update();
        assertEquals(asList("nativeValidatePurchase", "nativePendingPurchase", "nativePurchaseError"), names());
        assertEquals(asList("coins", BillingResponseCode.USER_CANCELED), received("nativePurchaseError").get(0));
        ShadowDDStore.calls.clear();
        store.update();
        assertEquals(asList("nativePendingPurchase"), names());
    }

    @Test
    public void buyingAnOwnedProductRestoresItOnce() {
        startListed();
        buyPaid(0);
        startListed();
        ShadowDDStore.calls.clear();
        // Play already owns gems, so each buy is answered already owned. Over both buys the
        // purchase is validated once, and nothing is pending.
        store.buy(0);
        frame();
        store.buy(0);
        frame();
        assertEquals(1, received("nativeValidatePurchase").size());
        assertTrue(received("nativePendingPurchase").isEmpty());
    }

    @Test
    public void unavailableAnswersMakeTheStoreUnreachableErrorsLeaveItOthersClearIt() {
        startListed();
        store.applyStateFlag(DDStore.STORE_UNREACHABLE);
        PlayStore.setSetupResponse(BillingResponseCode.DEVELOPER_ERROR);
        // Developer error leaves the store unreachable, feature not supported clears it, and
        // service unavailable sets it again.
        store.setupIAB();
        frame();
        assertFalse(store.canPurchase());
        PlayStore.setSetupResponse(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        store.setupIAB();
        frame();
        assertTrue(store.canPurchase());
        PlayStore.setSetupResponse(BillingResponseCode.SERVICE_UNAVAILABLE);
        store.setupIAB();
        frame();
        assertFalse(store.canPurchase());
        // After the start's true, the engine hears false twice over the three failed setups.
        assertEquals(asList(asList(true), asList(false), asList(false)), received("nativeEnableIAP"));
    }

    private static List<Object> names() {
        // The method names of the recorded calls, in order.
        List<Object> names = new ArrayList<Object>();
        for (List<Object> call : ShadowDDStore.calls) names.add(call.get(0));
        return names;
    }
}
