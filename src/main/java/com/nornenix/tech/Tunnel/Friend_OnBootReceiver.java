package com.nornenix.tech.Tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class Friend_OnBootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
	}

	void launchVPN(VpnProfile profile,Context context) {

		Intent shortVPNIntent = new Intent(Intent.ACTION_MAIN);
		shortVPNIntent.setClass(context, Friend_LaunchVPN.class);
		shortVPNIntent.putExtra("com.example.tunnel.shortcutProfileUUID", profile.getUUIDString());

		// An activity started from a receiver's context needs a new task.
		shortVPNIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortVPNIntent.putExtra("com.example.tunnel.showNoLogWindow", true);
		context.startActivity(shortVPNIntent);

	}
}
