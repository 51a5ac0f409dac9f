/*
 * Runs as a short-lived screen. onCreate asks VpnService.prepare for consent, and when none is
 * needed it calls onActivityResult at once with RESULT_OK. On OK it registers one process-wide
 * status listener and starts OpenVPNService with the profile UUID from the launching intent. On
 * refusal it broadcasts _id 5, and either way the activity finishes right after.
 */
package com.nornenix.tech.Tunnel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.nornenix.tech.core.OpenVpnService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Starts the saved OpenVPN profile named by the extra once VPN permission is granted. Refused
 * permission is told to Friend_ConnectActivity (_id 5); from the first start on, the engine's
 * state, traffic and revocation are told to it as well (_id 1, 4 and 6).
 */
public class Friend_LaunchVPN extends Activity {
    public static final String EXTRA_PROFILE_UUID = "com.friend.Sample.shortcutProfileUUID";
    /**
     * This is the request code for the consent screen; onActivityResult checks only the result
     * code, not this value.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Static and created once, so later launches reuse the first listener instead of adding
     * duplicates that would send every broadcast twice.
     */
    private static StatusBroadcaster statusBroadcaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The application context is passed because the listener outlives this activity, which
            // finishes a moment later.
            listenToVpnStatus(getApplicationContext());
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, getIntent().getStringExtra(EXTRA_PROFILE_UUID)));
        } else {
            sendBroadcast(Friend_Constants.connectActivityIntent(this, 5));
        }
        finish();
    }

    /**
     * synchronized stops two launches running at once from both seeing null and registering two
     * listeners.
     */
    private static synchronized void listenToVpnStatus(Context context) {
        if (statusBroadcaster == null) {
            statusBroadcaster = new StatusBroadcaster(context);
            VpnStatus.addStateListener(statusBroadcaster);
            VpnStatus.addByteCountListener(statusBroadcaster);
        }
    }

    private static class StatusBroadcaster implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
        private final Context context;

        StatusBroadcaster(Context context) {
            this.context = context;
        }

        @Override
        public void updateState(VpnStatus.ConnectionStatus status) {
            // A revoked state is sent as _id 6 with no status text; every other state goes out as
            // _id 1 with its enum name in "status".
            if (status == VpnStatus.ConnectionStatus.REVOKED) {
                context.sendBroadcast(Friend_Constants.connectActivityIntent(context, 6));
            } else {
                context.sendBroadcast(Friend_Constants.connectActivityIntent(context, 1).putExtra("status", status.name()));
            }
        }

        /**
         * Session values are the totals, the others the change of the last second.
         */
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // One broadcast with all four formatted extras goes out each time the engine reports
            // byte counts; the rate extras get "/s" appended.
            context.sendBroadcast(Friend_Constants.connectActivityIntent(context, 4)
                    .putExtra("download_session", OpenVpnService.humanReadableByteCount(in, true))
                    .putExtra("upload_session", OpenVpnService.humanReadableByteCount(out, true))
                    .putExtra("download_all", OpenVpnService.humanReadableByteCount(diffIn, true) + "/s")
                    .putExtra("upload_all", OpenVpnService.humanReadableByteCount(diffOut, true) + "/s"));
        }
    }
}
