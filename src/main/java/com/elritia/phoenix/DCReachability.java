package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network to reach the store over.
 */
public class DCReachability {
    private final ConnectivityManager m_connectivityManager;

    public DCReachability(Context context) {
        m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isReachable() {
        NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
