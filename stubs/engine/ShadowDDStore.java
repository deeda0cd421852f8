/*
 * Stand-in for the engine's native (C++) side, which is a host and is not rebuilt here: a
 * Robolectric shadow of DDStore's native methods. It records every call with its arguments, in
 * order, and prints each as one line. src/test/resources/robolectric.properties registers it.
 */
package engine;

import com.elritia.phoenix.DDStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(DDStore.class)
public class ShadowDDStore {
    /** Each call received, in order: the method's name, then its arguments. */
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    private static void receive(Object... call) {
        calls.add(Arrays.asList(call));
        String arguments = Arrays.asList(call).subList(1, call.length).toString().replace("\n", "\\n");
        System.out.println("engine <- " + call[0] + "(" + arguments.substring(1, arguments.length() - 1) + ")");
    }

    @Implementation
    protected void nativeInit() {
        receive("nativeInit");
    }

    @Implementation
    protected void nativeEnableIAP(boolean enable) {
        receive("nativeEnableIAP", enable);
    }

    @Implementation
    protected void nativePendingPurchase(String productID, String transactionID) {
        receive("nativePendingPurchase", productID, transactionID);
    }

    @Implementation
    protected void nativePurchaseError(String productID, int iapState) {
        receive("nativePurchaseError", productID, iapState);
    }

    @Implementation
    protected void nativeValidatePurchase(String userID, String productID, String transactionID,
            String payload, String token, String currency, int currencyMicros,
            String customData1, String customData2, boolean restore, boolean delayed) {
        receive("nativeValidatePurchase", userID, productID, transactionID, payload, token, currency,
                currencyMicros, customData1, customData2, restore, delayed);
    }
}
