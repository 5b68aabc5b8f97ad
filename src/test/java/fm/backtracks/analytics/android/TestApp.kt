package fm.backtracks.analytics.android

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import fm.backtracks.analytics.android.tracker.Tracker
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The app's side in the tests: a device on Wi-Fi that granted the manifest's permission, the SDK
 * started by the manifest's InitProvider from src/test/assets/BTSDKConfig.json, and WorkManager.
 */
object TestApp {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(): BacktracksAnalytics {
        // The permission and a validated Wi-Fi network are set before the provider is reached, so
        // the SDK sees them from its first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Android starts the provider with the app's process; Robolectric, on first use.
        app.contentResolver.acquireContentProviderClient("fm.backtracks.analytics.android.initprovider")!!.close()
        // WorkManager keeps its instance in static fields, which outlive each test's application.
        val configuration = androidx.work.Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        return BacktracksAnalytics.getInstance() as BacktracksAnalytics
    }

    /** Runs the device's main looper, where bindings read their players, until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The deadline is taken from the monotonic nanoTime; the default 10_000 ms becomes
        // 10_000_000_000 ns.
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "Condition not met within $timeoutMillis ms" }
            // Each round moves the main looper's clock 100 ms, then sleeps 20 ms of real time so
            // work on other threads can catch up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun tracker(id: String = "main", uploadPath: String = "events", gzip: Boolean = true, included: Map<String, Any>? = null) =
        Tracker(id, uploadPath, enableGZip = gzip, requestHeaders = mapOf("X-Tracker" to id), includedPropertyKeyMap = included)

    /** The events waiting in the cache, as their JSON, in the order they were tracked. */
    fun cachedEvents(analytics: BacktracksAnalytics): List<JSONObject> =
        analytics.eventCache.getEventsInBatch().flatten().sortedBy { it.creationDate }.map { JSONObject(it.json) }
}
