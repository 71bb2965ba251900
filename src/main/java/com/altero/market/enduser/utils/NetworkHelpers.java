/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. Both
 * checks treat a missing service or no active network as not connected. Roaming is reported only
 * for a network that is also connected.
 */
package com.altero.market.enduser.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelpers {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected network that is roaming.
     */
    public static boolean isNetworkRoaming(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.isRoaming();
    }

    /**
     * Returns null when either the service or an active network is absent, which is why both
     * callers test for null first.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
