/*
 * Checks under Robolectric how DeviceMetadata and ApplicationMetadata read the device and the app.
 * The device category comes from the UI mode and screen width, language and locale from the
 * qualifiers, and the carrier from the telephony shadow. The TV and watch answers stay in
 * process-wide fields, so each test starts by clearing them, and a test that sets a mode clears
 * them again. Two tests also start the SDK through TestApp to see the values reach a tracked event
 * and the default User-Agent.
 */
package fm.backtracks.analytics.android.data.metadata

import android.app.UiModeManager
import android.content.res.Configuration.UI_MODE_TYPE_NORMAL
import android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
import android.content.res.Configuration.UI_MODE_TYPE_WATCH
import android.telephony.TelephonyManager
import app.device.EmulatorDetector
import fm.backtracks.analytics.android.TestApp
import fm.backtracks.analytics.android.TestApp.app
import fm.backtracks.analytics.android.UserAgentProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MetadataTest {
    @Before
    fun resetCaches() {
        // Left set, a TV or watch found in one test would fix the category for every later test in
        // the process.
        EmulatorDetector.cachedIsTv = null
        EmulatorDetector.cachedIsWatch = null
    }

    /**
     * The mode shows up in category only while both caches are null.
     */
    private fun mode(type: Int) = shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(type)

    /** A phone by default, with the device's language, locale, OS code name and SIM carrier (or operator). */
    @Test
    fun deviceMetadataOfAPhone() {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Only the operator name is set, so carrier falls back to it until the carrier id name set
        // below takes over.
        tm.setSimOperatorName("Operator")
        with(DeviceMetadata.create(app)) {
            // Language comes out as a three-letter code and locale joined with an underscore;
            // osVersion and osName are whatever the runner's default SDK reports.
            assertEquals(listOf("Android Phone", "eng", "en_US", "15", "VANILLA_ICE_CREAM", "Operator"),
                listOf(category, language, locale, osVersion, osName, carrier))
        }
        tm.setSimCarrierIdName("Carrier")
        assertEquals("Carrier", DeviceMetadata.create(app).carrier)
    }

    @Test
    @Config(qualifiers = "fr-rFR-sw600dp")
    fun deviceMetadataOfAFrenchTablet() {
        // sw600dp makes the emulated device a tablet, and fr-rFR yields "fra" and "fr_FR".
        with(DeviceMetadata.create(app)) { assertEquals(listOf("Android Tablet", "fra", "fr_FR"), listOf(category, language, locale)) }
        val analytics = TestApp.start().apply { addTracker(TestApp.tracker()) }
        // Tracking straight through trackEventInternal caches one event, whose device object must
        // carry the tablet category.
        analytics.trackEventInternal(analytics.buildPayload("e", null, null, null, null), null)
        assertEquals("Android Tablet", TestApp.cachedEvents(analytics).single().getJSONObject("device").getString("category"))
    }

    /** The TV and watch UI modes, each kept for the process once found. */
    @Test
    fun deviceMetadataOfATvAndAWatch() {
        mode(UI_MODE_TYPE_TELEVISION)
        assertEquals("Android TV", DeviceMetadata.create(app).category)
        mode(UI_MODE_TYPE_WATCH)
        // The TV answer is already cached, so watch mode still reports a TV until the caches are
        // cleared.
        assertEquals("Android TV", DeviceMetadata.create(app).category)
        resetCaches()
        assertEquals("Android Watch", DeviceMetadata.create(app).category)
        mode(UI_MODE_TYPE_NORMAL)
        // Likewise the watch answer sticks after going back to normal mode.
        assertEquals("Android Watch", DeviceMetadata.create(app).category)
        // Cleared again so the watch answer cannot reach other tests.
        resetCaches()
    }

    /** The app's label and version, the network state, and the default User-Agent built from them. */
    @Test
    fun applicationMetadataAndUserAgent() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.5"
        // With false, name is the package name and the last field is 0; the true calls below give
        // 1.
        assertEquals(ApplicationMetadata(app.packageName, "2.5", 0), ApplicationMetadata.create(app, false))
        app.applicationInfo.nonLocalizedLabel = "Plain"
        assertEquals("Plain", ApplicationMetadata.create(app, true).name)
        // The label resource wins over the non-localized label, so name becomes "OK".
        app.applicationInfo.labelRes = android.R.string.ok
        assertEquals(ApplicationMetadata("OK", "2.5", 1), ApplicationMetadata.create(app, true))
        ShadowBuild.setModel("Pixel 7")
        ShadowBuild.setTags("release-keys")
        val analytics = TestApp.start()
        // Label and version first, then the Android release, Build.MODEL and Build.TAGS in
        // parentheses.
        val expected = "OK/2.5 (Linux; Android 15; Pixel 7 Build/release-keys)"
        // The SDK's defaultUserAgent and a fresh UserAgentProvider, called as a function, must
        // build the same string.
        assertEquals(listOf(expected, expected), listOf(analytics.defaultUserAgent, UserAgentProvider(analytics)()))
    }
}
