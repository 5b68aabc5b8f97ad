/*
 * Follows a location from its arrival to the next event's "location" object. locationOfNextEvent
 * creates a MediaPlayer binding, waits until an event is cached, and returns that event's location
 * object, or null when it has none. Address lookups are answered by hand: each test takes the
 * started service intent and either sends its receiver a reply or runs FetchAddressIntentService
 * on it.
 */
package fm.backtracks.analytics.android

import android.Manifest
import android.location.Address
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import app.device.location.LocationSuccessListener
import fm.backtracks.analytics.android.util.location.FetchAddressIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * The coordinates are compared to within 1e-9 below.
     */
    private val berlin = Location("fused").apply { latitude = 52.52; longitude = 13.405 }

    private fun locationOfNextEvent(analytics: BacktracksAnalytics) =
        analytics.createBinding(MediaPlayer(), false, null).let {
            TestApp.waitUntil { TestApp.cachedEvents(analytics).isNotEmpty() }
            TestApp.cachedEvents(analytics).first().optJSONObject("location")
        }

    @Test
    fun aLocationFromPlayServicesReachesTheNextEventWithTheGeocodersAddress() {
        val analytics = TestApp.start()
        analytics.addTracker(TestApp.tracker())
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Auto tracking is on by default, so with the permission granted this call starts
        // requests.
        analytics.onLocationPermissionReceived()
        assertTrue(analytics.playLocator.isRequesting)

        // Feeds the location through the listener the last-location request uses. It leads to the
        // address service being started.
        LocationSuccessListener(analytics.playLocator).onSuccess(berlin)
        val request = shadowOf(TestApp.app).nextStartedService
        assertEquals(FetchAddressIntentService::class.java.name, request.component!!.className)
        val address = Address(Locale.GERMANY).apply { locality = "Berlin"; adminArea = "Berlin"; countryCode = "DE"; countryName = "Germany" }
        @Suppress("DEPRECATION")
        request.getParcelableExtra<ResultReceiver>("receiver")!!.send(1, Bundle().apply { putParcelable("address", address) })
        shadowOf(Looper.getMainLooper()).idle()

        val location = locationOfNextEvent(analytics)
        assertEquals(52.52, location.getDouble("latitude"), 1e-9)
        assertEquals(13.405, location.getDouble("longitude"), 1e-9)
        // Locality, admin area, country code and country name appear as city, region, countryCode
        // and country.
        assertEquals(listOf("Berlin", "Berlin", "DE", "Germany"),
            listOf("city", "region", "countryCode", "country").map { location.getString(it) })
    }

    @Test
    fun whenTheGeocoderFindsNoAddressTheCoordinatesStayAlone() {
        val analytics = TestApp.start()
        analytics.addTracker(TestApp.tracker())
        analytics.onLocationChanged(berlin)
        val request = shadowOf(TestApp.app).nextStartedService
        // Runs the service on the intent; its reply carries no address, so only the coordinates
        // are kept.
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, request).create().get().onHandleIntent(request)
        shadowOf(Looper.getMainLooper()).idle()

        val location = locationOfNextEvent(analytics)
        assertEquals(52.52, location.getDouble("latitude"), 1e-9)
        // No address fields are written.
        assertFalse(location.has("city"))
    }

    @Test
    fun nothingRunsWhileLocationCollectionIsDisabledOrWithoutPermission() {
        val allowed = TestApp.start()
        allowed.onLocationPermissionReceived()
        // No location permission has been granted yet, so nothing starts.
        assertFalse("no permission", allowed.playLocator.isRequesting)

        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A second instance with collection disabled, built after a coarse grant, so only the
        // opt-out can keep requests off.
        val analytics = BacktracksAnalytics(TestApp.app, allowed.configuration.copy(disableLocationCollection = true))
        analytics.addTracker(TestApp.tracker())
        analytics.setAutoLocationTrackingEnabled(true)
        assertFalse(analytics.playLocator.isRequesting)
        // Neither entry point gets through: no address service starts, and the next event carries
        // no location object.
        LocationSuccessListener(analytics.playLocator).onSuccess(berlin)
        analytics.onLocationChanged(berlin)
        assertNull(shadowOf(TestApp.app).nextStartedService)
        assertNull(locationOfNextEvent(analytics))
    }
}
