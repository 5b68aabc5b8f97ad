package fm.backtracks.example

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.stub.CollectionServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The app's part, with Robolectric as the device: the SDK starts itself from this app's manifest
 * and assets/BTSDKConfig.json; the app binds a MediaPlayer, plays, pauses, seeks and completes,
 * then goes to the background, and the SDK uploads the events to the stand-in collection server.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() = CollectionServer().start().use { server ->
        val app = RuntimeEnvironment.getApplication()
        // The device: the manifest's permission granted at install, on a Wi-Fi network with internet.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // The SDK's network monitor reads these capabilities through the permission granted above.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // A validated Wi-Fi network lets the upload work's CONNECTED constraint be met.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Android starts the SDK's InitProvider with the app's process; Robolectric, on first use.
        app.contentResolver.acquireContentProviderClient("fm.backtracks.example.btinitprovider")?.close()

        // The app's start-up.
        WorkManager.initialize(app, Configuration.Builder().build())
        // The cast throws if no instance was set, as when the provider did not start.
        val analytics = BacktracksAnalytics.getInstance() as BacktracksAnalytics
        // Each event's upload URL is built from the base URL when it is tracked, so this must come
        // before the first event.
        analytics.configuration.setBaseUrl(server.baseUrl())
        // Events are written only for the trackers present when they are tracked.
        analytics.addTracker(Tracker("example", "events", requestHeaders = mapOf("X-App" to "example"), includedPropertyKeyMap = null))
        // Starting the first activity brings the app to the foreground; stopping it below sends it
        // to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        val episode = "https://media.example/episode-1.mp3"
        // Without media info for its data source, the shadow player fails to prepare. Here the
        // duration is 20,000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val player = MediaPlayer()
        val binding = analytics.createBinding(player, false, null)
        val controls = binding.playerDataOverrideHelper
        player.setDataSource(episode)
        player.prepare()
        player.start(); controls.onPlay()
        play(3)
        player.pause(); controls.onPaused()
        play(1)
        controls.onSeek(); player.seekTo(15_000)
        player.start(); controls.onPlay()
        play(6)
        binding.release()
        activity.pause().stop()

        // The upload runs off the main thread after the app is backgrounded, so this polls. It
        // never ends if no batch arrives.
        while (server.batches().isEmpty()) play(1)
        for (batch in server.batches()) {
            println("${batch.path} key=${batch.key} user-agent=${batch.headers["user-agent"]} x-app=${batch.headers["x-app"]}")
            batch.events.forEach {
                println("  ${it.getString("time")} ${it.getString("name")} at ${it.getJSONObject("player").getLong("currentTime")} s")
            }
        }
    }

    /** Lets the device's clock run: the player plays on, and the SDK's timers fire. */
    private fun play(seconds: Long) = repeat(seconds.toInt() * 10) {
        // Each step advances the main looper's clock by 100 ms. For example, play(3) makes 30
        // steps: 3 s of device time, about 1.5 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Lets background threads (coroutines, WorkManager) run between steps.
        Thread.sleep(50)
    }
}
