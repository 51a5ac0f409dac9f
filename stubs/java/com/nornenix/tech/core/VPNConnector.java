package com.nornenix.tech.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Stand-in for the openconnect engine (a host program that can't be had here): binds to
 * OpenVpnService and calls onUpdate on the main thread after each change, with the byte totals
 * (newStats) and their change since the last update (deltaStats).
 */
public abstract class VPNConnector {

    public static class ByteCounts {
        public long rxBytes;
        public long txBytes;
    }

    public OpenVpnService service;
    public ByteCounts newStats = new ByteCounts();
    public ByteCounts deltaStats = new ByteCounts();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * isActivityForeground is kept for the callers; updates go to onUpdate either way.
     */
    public VPNConnector(Context context, boolean isActivityForeground) {
        Intent intent = new Intent(context, OpenVpnService.class).setAction(OpenVpnService.BIND_ACTION);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    void changed(final OpenVpnService changedService, final Runnable done) {
        main.post(() -> {
            deltaStats.rxBytes = changedService.rxBytes - newStats.rxBytes;
            deltaStats.txBytes = changedService.txBytes - newStats.txBytes;
            newStats.rxBytes = changedService.rxBytes;
            newStats.txBytes = changedService.txBytes;
            onUpdate(changedService);
            done.run();
        });
    }
}
