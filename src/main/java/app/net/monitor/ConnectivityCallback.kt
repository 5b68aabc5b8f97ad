/*
 * Passes network availability and loss from ConnectivityManager to NetworkMonitor, which rechecks
 * connectivity itself and ignores the specific Network given.
 */
package app.net.monitor

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class ConnectivityCallback(private val owner: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.notifyConnectivityChanged()
    }

    override fun onLost(network: Network) {
        owner.notifyConnectivityChanged()
    }
}
