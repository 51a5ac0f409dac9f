package com.nornenix.tech.Tunnel;

import android.content.Context;
import android.content.Intent;

public class Friend_Constants {
    /**
     * Name of the OpenVPN profile that each connection saves and the fallback start looks up.
     */
    public static final String VPN_PROFILE_NAME = "FriendTunnelProfile";

    public static final String CONNECT_ACTIVITY_ACTION = "android.intent.action.MadeenaVPN.ConnectActivity";

    /**
     * An in-app broadcast for Friend_ConnectActivity's receiver, which sorts them by "_id".
     */
    public static Intent connectActivityIntent(Context context, int id) {
        return new Intent(CONNECT_ACTIVITY_ACTION).setPackage(context.getPackageName()).putExtra("_id", id);
    }
}
