package com.elritia.phoenix;

import android.app.Activity;

/**
 * The core of the engine's Android layer. The game's Activity creates it, and it starts the
 * services that the engine talks to, the store among them.
 */
public class DCCore {
    private static DCCore s_instance = null;
    private Activity m_activity = null;
    private DCReachability m_reachability = null;

    private DCCore(Activity activity) {
        m_activity = activity;
        m_reachability = new DCReachability(activity);
    }

    /**
     * Each call replaces the shared instance with a new one for the activity, then starts the
     * store, whose setup already uses the shared instance.
     */
    public static DCCore createInstance(Activity activity) {
        s_instance = new DCCore(activity);
        DDStoreGoogle.createInstance();
        return s_instance;
    }

    public static DCCore getInstance() {
        return s_instance;
    }

    public Activity getActivity() {
        return m_activity;
    }

    public DCReachability getDCReachability() {
        return m_reachability;
    }

    /**
     * Runs the action on the activity's UI thread: at once when called on it, else posted to it.
     */
    public static void runOnUiThread(Runnable action) {
        s_instance.m_activity.runOnUiThread(action);
    }
}
