/*
 * Drives the instance through Robolectric's activity, connectivity and WorkManager shadows.
 * WorkManager tags each request with its worker's class name, so counting EventUploader-tagged
 * work counts scheduled uploads. network() replaces the active network's capabilities with just
 * the given transports; an empty call leaves none, with no validated capability either.
 */
package fm.backtracks.analytics.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import androidx.work.WorkManager
import app.net.monitor.ConnectivityCallback
import app.net.monitor.ConnectivityReceiver
import app.net.monitor.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** App lifecycle, connectivity and cleanup, as the instance registers them at its start. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private val connectivity get() = TestApp.app.getSystemService(ConnectivityManager::class.java)!!
    private fun scheduledUploads() = WorkManager.getInstance(TestApp.app).getWorkInfosByTag("fm.backtracks.analytics.android.networking.EventUploader").get().size

    private fun network(vararg transports: Int) = shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } })

    @Test
    fun theLastActivityStoppingEndsTheSessionAndSchedulesTheUploadAndComingBackStartsLocation() {
        val analytics = TestApp.start()
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // With the fine permission granted, the first started activity has location requested.
        assertTrue(analytics.playLocator.isRequesting)
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        val session = analytics.userData.sessionId
        first.pause().stop()
        // Stopping one of two started activities takes the count from 2 to 1, so nothing changes.
        assertEquals("one activity is still started", session, analytics.userData.sessionId)

        // The last stop takes the count to zero: location stops, the session id changes, and
        // exactly one upload is enqueued.
        second.pause().stop()
        assertFalse(analytics.playLocator.isRequesting)
        assertNotEquals(session, analytics.userData.sessionId)
        assertEquals(1, scheduledUploads())
        // Restarting from the background requests location again.
        second.start()
        assertTrue(analytics.playLocator.isRequesting)
    }

    @Test
    fun aConnectivityChangeShowsInTheNextEventAndRegainedConnectivitySchedulesTheUpload() {
        val analytics = TestApp.start()
        analytics.addTracker(TestApp.tracker())
        assertEquals(1, analytics.applicationData.networkState)

        network()
        // The monitor's single registered ConnectivityCallback is handed onLost directly, after
        // the transports have been cleared.
        shadowOf(connectivity).networkCallbacks.filterIsInstance<ConnectivityCallback>().single().onLost(connectivity.activeNetwork!!)
        // Creating a binding yields a cached event. It shows networkState 0, and losing the
        // connection enqueued no upload.
        analytics.createBinding(MediaPlayer(), false, null)
        TestApp.waitUntil { TestApp.cachedEvents(analytics).isNotEmpty() }
        assertEquals(0, TestApp.cachedEvents(analytics).first().getJSONObject("application").getInt("networkState"))
        assertEquals(0, scheduledUploads())

        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With cellular set, this broadcast is sent so the monitor's receiver reports the
        // connection again. The state then reads 1 and one upload is enqueued.
        TestApp.app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        TestApp.waitUntil { analytics.applicationData.networkState == 1 }
        assertEquals(1, scheduledUploads())
    }

    @Test
    fun cleanupReleasesTheLifecycleAndNetworkRegistrations() {
        val analytics = TestApp.start()
        // After cleanup no ConnectivityCallback stays registered. An activity's full start and
        // stop then neither ends the session nor schedules an upload.
        analytics.cleanup()
        assertTrue(shadowOf(connectivity).networkCallbacks.none { it is ConnectivityCallback })
        val session = analytics.userData.sessionId
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(session, analytics.userData.sessionId)
        assertEquals(0, scheduledUploads())
        // A monitor registered twice holds one receiver.
        val monitor = NetworkMonitor(TestApp.app, null)
        fun receivers() = shadowOf(TestApp.app).registeredReceivers.count { it.broadcastReceiver is ConnectivityReceiver }
        repeat(2) { monitor.register(TestApp.app) }
        assertEquals(1, receivers())
        // unregister removes that single receiver.
        monitor.unregister()
        assertEquals(0, receivers())
    }
}
