package fm.backtracks.analytics.android.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SessionUserTest {
    /** A session keeps its id within its duration, rotates after it, and finish() forces a new one. */
    @Test
    fun sessionRotates() {
        // A 100 ms duration, so the 150 ms sleep below runs past it.
        val s = Session(100)
        val first = s.getId()
        assertEquals(first, s.getId())
        Thread.sleep(150)
        val second = s.getId()
        assertNotEquals(first, second)
        s.finish()
        assertNotEquals(second, s.getId())
    }

    /**
     * The next event after endSession has a new session id, which then lasts the configured
     * session maximum; the user id set by the app is kept.
     */
    @Test
    fun endSessionAndUserIdReachTheEvents() {
        val analytics = TestApp.start()
        analytics.addTracker(TestApp.tracker())
        analytics.setUserId("u1")
        val track = { analytics.trackEventInternal(analytics.buildPayload("e", null, null, null, null), null) }
        track(); track()
        // A 1 s maximum; the 1100 ms sleep below runs past it, so the fifth event gets a new id.
        analytics.configuration.setSessionDurationMax(1)
        // Takes effect on the next event: events 0 and 1 share one id, events 2 and 3 share the
        // next.
        analytics.endSession()
        track(); track()
        Thread.sleep(1100)
        track()
        val users = TestApp.cachedEvents(analytics).map { it.getJSONObject("user") }
        val ids = users.map { it.getString("session_id") }
        assertEquals(ids[0], ids[1])
        assertNotEquals(ids[1], ids[2])
        assertEquals(ids[2], ids[3])
        assertNotEquals(ids[3], ids[4])
        // userData holds the session id of the latest event.
        assertEquals(analytics.userData.sessionId, ids[4])
        assertEquals(List(5) { "u1" }, users.map { it.getString("user_id") })
    }

    /** The device id is a UUID kept in the SDK's preferences and reused. */
    @Test
    fun deviceIdIsStoredAndReused() {
        val id = UserMetadata.create(TestApp.app).deviceId!!
        assertEquals(id, UUID.fromString(id).toString())
        // These preference file and key names hold the device id; renaming either would give
        // existing installs a new id.
        val prefs = TestApp.app.getSharedPreferences("bttracker_prefs", Context.MODE_PRIVATE)
        assertEquals(id, prefs.getString("btt_guid", null))
        assertEquals(id, UserMetadata.create(TestApp.app).deviceId)
        // From Android 10, reading the IMEI throws even with the permission granted.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(TestApp.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(TestApp.app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        // Reading the IMEI fails here, and the stored UUID is still returned.
        assertEquals(id, UserMetadata.create(TestApp.app).deviceId)
    }

    /** The advertising id comes from the secure settings unless ad tracking is limited or the configuration disables it. */
    @Test
    fun advertisingIdFollowsSettingsAndConfiguration() {
        val app = TestApp.app
        Settings.Secure.putString(app.contentResolver, "advertising_id", "ad-1")
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 0)
        assertEquals("ad-1", UserMetadata.create(app).advertisingId)
        val analytics = TestApp.start()
        assertEquals("ad-1", analytics.userData.advertisingId)
        val config = analytics.configuration.copy(disableAdIdCollection = true)
        // A new instance built from the copied configuration: its flag wins over the settings.
        assertNull(BacktracksAnalytics(app, config).userData.advertisingId)
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 1)
        // A limit_ad_tracking of 1 gives no id even though advertising_id is still set.
        assertNull(UserMetadata.create(app).advertisingId)
    }
}
