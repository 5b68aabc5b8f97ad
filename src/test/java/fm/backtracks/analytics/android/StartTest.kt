package fm.backtracks.analytics.android

import org.robolectric.RuntimeEnvironment
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initProviderReadsTheAppsConfiguration() {
        val app = RuntimeEnvironment.getApplication()
        println("PKG " + app.packageName + " providers " + app.packageManager.queryContentProviders(null, 0, 0))
        app.contentResolver.acquireContentProviderClient("fm.backtracks.analytics.android.initprovider")
        val analytics = BacktracksAnalytics.getInstance() as BacktracksAnalytics
        assertEquals("TestOpa", analytics.configuration.opaIdentifier)
    }
}
