/*
 * Relays connectivity broadcasts to a NetworkMonitor, calling the owner's
 * notifyConnectivityChanged for every broadcast received.
 */
package app.net.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.Nullable;

/**
 * Notifies the network monitor whenever a connectivity broadcast is received.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final NetworkMonitor owner;

    public ConnectivityReceiver(NetworkMonitor owner) { super(); this.owner = owner; }

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        // Context and intent are ignored, so any broadcast this receiver is registered for counts
        // as a change.
        owner.notifyConnectivityChanged();
    }
}
