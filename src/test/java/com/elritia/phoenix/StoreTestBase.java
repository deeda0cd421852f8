package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import engine.ShadowDDStore;
import play.PlayStore;

/**
 * Starts the store as the game does: its Activity creates the core, the engine lists products and
 * runs frames. Play (its stand-in) sells gems in dollars and coins in euros.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    protected Activity activity;
    protected DDStoreGoogle store;

    @Before
    public void openStore() {
        ShadowDDStore.calls.clear();
        PlayStore.reset();
        PlayStore.list("gems", "$0.99", "USD", 990000);
        PlayStore.list("coins", "1,99 €", "EUR", 1990000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The game starts (or starts again): the core and store are created and set up. */
    protected void start() {
        DCCore.createInstance(activity);
        store = DDStoreGoogle.getInstance();
        frame();
    }

    /** The game starts and the engine lists gems (in mixed case) and coins, then prices arrive. */
    protected void startListed() {
        start();
        store.setupProducts(1, new String[] {"Gems", "coins"});
        frame();
    }

    /** The engine buys the product at that index, then a test's call pays it in Play. */
    protected void buyPaid(int productIndex) {
        store.buy(productIndex);
        frame();
        PlayStore.pay(store.getProductID(productIndex));
        frame();
    }

    /** One frame of the engine: what was posted runs, then update(). */
    protected void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        store.update();
    }

    /** The arguments of each call of that name that the engine received, in order. */
    protected static List<List<Object>> received(String name) {
        List<List<Object>> received = new ArrayList<List<Object>>();
        for (List<Object> call : ShadowDDStore.calls) {
            if (call.get(0).equals(name)) received.add(call.subList(1, call.size()));
        }
        return received;
    }
}
