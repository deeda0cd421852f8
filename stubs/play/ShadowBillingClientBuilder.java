/*
 * Part of the stand-in for Google Play's billing service: under Robolectric the real billing
 * library's builder hands out a PlayStore client in place of the one that would bind to the Play
 * Store app, which is not on this device. src/test/resources/robolectric.properties registers it.
 */
package play;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder m_builder;
    private PurchasesUpdatedListener m_listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        m_listener = listener;
        return m_builder;
    }

    @Implementation
    protected BillingClient build() {
        return new PlayStore(m_listener);
    }
}
