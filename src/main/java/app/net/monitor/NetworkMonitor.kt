/*
 * Tracks whether the device has a usable network and reports each recheck to an optional listener.
 * The state is computed once at construction and again in notifyConnectivityChanged, which
 * ConnectivityCallback calls when a matching network appears or is lost. register picks the event
 * source by API level: a connectivity broadcast below API 21, a network callback from 21 on, and
 * also an idle-mode broadcast from 23. unregister removes what register added for that level. Both
 * hooks are created lazily and reused, so the instance registered is the same one later
 * unregistered.
 */
package app.net.monitor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import fm.backtracks.analytics.android.log.Logger

@SuppressLint("MissingPermission")
class NetworkMonitor(
    private var context: Context,
    private var listener: ConnectivityListener?
) {
    interface ConnectivityListener {
        fun onConnectivityChange(connected: Boolean)
    }

    /**
     * Evaluated while the object is built, using the constructor context, so it holds a value
     * before register is called; afterwards only notifyConnectivityChanged updates it.
     */
    var isConnected: Boolean = checkNetworkAvailable()
        private set

    private val broadcastReceiver: ConnectivityReceiver by lazy { ConnectivityReceiver(this) }
    private val connectivityCallback: ConnectivityCallback by lazy { ConnectivityCallback(this) }
    private var registered = false

    /**
     * Ignores which network changed and rechecks the active network; the listener gets the fresh
     * value on every call, even when it did not change.
     */
    fun notifyConnectivityChanged() {
        isConnected = checkNetworkAvailable()
        listener?.onConnectivityChange(this.isConnected)
    }

    @SuppressLint("NewApi")
    fun register(context: Context) {
        // A second register first undoes the earlier one, which Android would otherwise refuse.
        if (registered) unregister()
        // Replaces the stored context with its application context, so later availability checks,
        // system-service lookups and the receiver use it and do not hold a component.
        this.context = context.applicationContext
        registered = true
        when {
            // Network callbacks are unavailable before API 21, so rely on the connectivity broadcast
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                this.context.registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
            // From API 23 the idle-mode broadcast is registered alongside the callback, so
            // entering or leaving device idle also reaches the receiver.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                this.context.registerReceiver(broadcastReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
                val cm = getConnectivityManager()
                // Only networks that offer internet and are not restricted match this request, so
                // ConnectivityCallback hears about just those.
                cm?.let { manager ->
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .build()
                    manager.registerNetworkCallback(request, connectivityCallback)
                }
            }
            else -> {
                // API 21 and 22 use the same callback but no broadcast, which matches the version
                // test in unregister.
                val cm = getConnectivityManager()
                cm?.let { manager ->
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .build()
                    manager.registerNetworkCallback(request, connectivityCallback)
                }
            }
        }
    }

    /**
     * Undoes register: the broadcast receiver where register added it, and the network callback.
     */
    fun unregister() {
        registered = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.unregisterReceiver(broadcastReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getConnectivityManager()?.unregisterNetworkCallback(connectivityCallback)
    }

    private fun getConnectivityManager(): ConnectivityManager? {
        // as? yields null instead of throwing if the service is absent or of another type; callers
        // then report no network or skip registering the callback.
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private fun checkNetworkAvailable(): Boolean {
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
        // Continues if either ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE is granted; only when both
        // are denied does it log and report disconnected.
        if (permission != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
        ) {
            Logger.getInstance().debug("Network state access is not granted, cannot detect network connectivity")
            return false
        }
        val cm = getConnectivityManager() ?: return false
        // Below API 23 the NetworkInfo path is used: a connected network counts only if it is
        // Wi-Fi or mobile, so a connected Ethernet network yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val info = cm.activeNetworkInfo
            return if (info != null && info.isConnected) {
                (info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_MOBILE)
            } else {
                false
            }
        } else {
            val network = cm.activeNetwork
            val capabilities = cm.getNetworkCapabilities(network)
            // From API 23 the active network must have capabilities and a cellular, Wi-Fi or VPN
            // transport; no active network, or an Ethernet-only one, returns false.
            return network != null && capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    )
        }
    }
}
