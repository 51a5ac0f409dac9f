package com.nornenix.tech.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here): asks for the VPN
 * permission, then starts OpenVpnService with the profile named by the extra "&lt;package&gt;.UUID".
 */
public class GrantPermissionsActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
            startService(new Intent(this, OpenVpnService.class).putExtra(OpenVpnService.EXTRA_UUID, uuid));
        }
        finish();
    }
}
