package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import play.PlayStore;

/**
 * The example: does the host's part and no more. Android (Robolectric here) builds the game's
 * Activity, which creates the core; the store owner lists products in Play (its stand-in); the
 * engine lists the game's products and reads them, and each frame idles the main looper and
 * calls update(). Lines "host -> " are what is asked; "engine <- " what the engine receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    @Test
    public void run() {
        PlayStore.reset();
        PlayStore.list("gems_small", "$0.99", "USD", 990000);
        PlayStore.list("gems_big", "$4.99", "USD", 4990000);
        PlayStore.list("coins", "$1.99", "USD", 1990000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("host -> DCCore.createInstance(activity)");
        DCCore.createInstance(activity);
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        frames(store);

        // The engine lists the store's whole range, then the game its own before the prices
        // arrive: the store's answer prices what both lists hold and keeps the rest as orphans.
        System.out.println("host -> setupProducts(1, [gems_small, gems_big, coins])");
        store.setupProducts(1, new String[] {"gems_small", "gems_big", "coins"});
        System.out.println("host -> setupProducts(2, [gems_small, Gems_Big, gems_huge])");
        store.setupProducts(2, new String[] {"gems_small", "Gems_Big", "gems_huge"});
        frames(store);

        for (int i = 0; i < 3; ++i) {
            String id = store.getProductID(i);
            System.out.println("product " + store.getProductIndex(id) + ": " + id
                    + ", price " + store.getProductPrice(id)
                    + ", currency " + store.getProductPriceCurrencyName(i)
                    + ", value " + store.getProductPriceCurrencyValue(i));
        }
        System.out.println("getPrice(2.5) = " + store.getPrice(2.5));
        System.out.println("convertMicrosToLeastSignificant(\"USD\", " + store.getProduct(1).m_currencyMicros + ") = "
                + DDStore.convertMicrosToLeastSignificant("USD", store.getProduct(1).m_currencyMicros));
        System.out.println("adoptProduct(\"coins\") = " + store.adoptProduct("coins")
                + "; product 3: " + store.getProductID(3) + ", price " + store.getProductPrice(3));

        System.out.println("host -> buy(1)");
        store.buy(1);
        frames(store);
        // Nobody pays here, so restore finds only the pending purchase, which it does not report.
        System.out.println("host -> restore()");
        store.restore();
        frames(store);
    }

    /** A few frames of the engine's loop. */
    private static void frames(DDStore store) {
        for (int i = 0; i < 3; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            store.update();
        }
    }
}
