/*
 * Sorts the active network into the codes 0, 1 or 2 for callers that branch on them.
 */
package com.nornenix.tech.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Friend_NetworkUtil {

    /**
     * 0 no network, 1 wifi, 2 mobile.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none; a connected type other than
        // wifi or mobile also falls through to 0.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return 1;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
        }
        return 0;
    }
}
