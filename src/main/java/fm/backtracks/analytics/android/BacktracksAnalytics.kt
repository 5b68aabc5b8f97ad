/*
 * Holds the SDK's shared state, built in declaration order and registered with the network and
 * activity monitors in the second init. Bindings call trackEvent, which runs trackBindingEvent in
 * a coroutine on this instance's scope. trackEventInternal turns a payload into one serialised
 * Event per accepting tracker and caches them. Regained connectivity or scheduleUploadWork
 * enqueues an EventUploader work request. cleanup flushes the cache and undoes the registrations,
 * and the companion holds a single shared instance.
 */
package fm.backtracks.analytics.android

import android.app.Application
import android.content.Intent
import android.location.Address
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.device.LifecycleMonitor
import app.device.location.PlayLocator
import app.net.monitor.NetworkMonitor
import app.network.FlushEventCacheCoroutine
import app.network.json.ServerClient
import com.google.android.exoplayer2.ExoPlayer
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.data.EventPayload
import fm.backtracks.analytics.android.data.metadata.ApplicationMetadata
import fm.backtracks.analytics.android.data.metadata.DeviceMetadata
import fm.backtracks.analytics.android.data.metadata.LocationMetaData
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.networking.EventUploader
import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBindingInternal
import fm.backtracks.analytics.android.util.location.FetchAddressIntentService
import fm.backtracks.analytics.android.util.removeNulls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The analytics instance: player bindings report their events here; each tracker filters them,
 * the accepted ones are cached and uploaded in batches by [EventUploader].
 */
class BacktracksAnalytics(
    private val application: Application,
    configuration: Configuration,
) : Analytics, NetworkMonitor.ConnectivityListener {

    /**
     * A property setter does not run for the initial value, so the init below configures the
     * logger for the constructor's configuration.
     */
    override var configuration: Configuration = configuration
        set(value) {
            field = value
            Logger.getInstance().configure(value.logLevel, value.debugEnabled)
        }

    init {
        Logger.getInstance().configure(configuration.logLevel, configuration.debugEnabled)
    }

    private val trackers = CopyOnWriteArrayList<Tracker>()
    /**
     * With a SupervisorJob, one failing coroutine, such as a single event or a flush, cancels
     * neither the scope nor its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jsonMapper = JsonMapperFactory.DEFAULT()
    /**
     * Created before applicationData, which reads its first connectivity reading. It is registered
     * for callbacks only in the second init.
     */
    private val networkMonitor = NetworkMonitor(application, this)

    val applicationData = ApplicationMetadata.create(application, networkMonitor.isConnected)
    val deviceData = DeviceMetadata.create(application)
    /**
     * Volatile because endSession swaps the whole object while events are built on other threads.
     * The advertising id is dropped when its collection is disabled. The session limit, given in
     * seconds, is stored in milliseconds, so 60 s becomes 60 000.
     */
    @Volatile
    var userData = UserMetadata.create(application)
        .let { it.copy(advertisingId = it.advertisingId.takeUnless { configuration.disableAdIdCollection },
            sessionDurationMillis = configuration.getSessionDurationMax() * 1000) }
        private set
    @Volatile
    var locationData: LocationMetaData? = null
        private set

    val defaultUserAgent = UserAgentProvider(this)()
    val eventCache = EventCacheFactory(this, application)()
    /**
     * A getter, so every read runs the factory again and nothing is kept here.
     */
    val serverClient: ServerClient
        get() = ServerClientFactory(this)()
    val isUploadRunning = AtomicBoolean(false)

    /**
     * Remembered so that a later permission grant starts location only when tracking is enabled.
     */
    var autoLocationTrackingEnabled = true
        private set
    val playLocator = PlayLocator(application, this)
    private val lifecycleMonitor = LifecycleMonitor(AnalyticsLifecycleListener(this))

    /**
     * Runs after every field above is set, so callbacks that arrive at once see a complete
     * instance.
     */
    init {
        networkMonitor.register(application)
        application.registerActivityLifecycleCallbacks(lifecycleMonitor)
    }

    override fun setUserId(id: String?) {
        // Mutates the current metadata object in place rather than replacing it.
        userData.userId = id
    }

    override fun setAutoLocationTrackingEnabled(enabled: Boolean) {
        autoLocationTrackingEnabled = enabled
        // Disabling stops only a running request. Enabling still passes through PlayLocator's
        // permission and opt-out checks.
        if (enabled) playLocator.requestLocationUpdates() else if (playLocator.isRequesting) playLocator.stopLocationUpdates()
    }

    override fun onLocationPermissionReceived() {
        if (autoLocationTrackingEnabled) playLocator.requestLocationUpdates()
    }

    /**
     * Keeps the coordinates for the next events at once; the address follows when
     * [FetchAddressIntentService] replies.
     */
    override fun onLocationChanged(location: Location) {
        if (configuration.disableLocationCollection) return
        // The address fields start as null, so events built before the geocoder answers still
        // carry latitude and longitude.
        locationData = LocationMetaData(location.latitude, location.longitude, null, null, null, null)
        application.startService(
            Intent(application, FetchAddressIntentService::class.java)
                .putExtra("location", location)
                .putExtra("receiver", AddressReceiver(location))
        )
    }

    /**
     * Replies are delivered on the main looper.
     */
    private inner class AddressReceiver(private val location: Location) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            @Suppress("DEPRECATION")
            val address = resultData?.getParcelable<Address>("address")
            // Only result code 1 with an address replaces the data. Any other reply leaves the
            // coordinates-only entry.
            if (resultCode == 1 && address != null) {
                locationData = LocationMetaData(location.latitude, location.longitude,
                    address.locality, address.adminArea, address.countryCode, address.countryName)
            }
        }
    }

    override fun onConnectivityChange(connected: Boolean) {
        applicationData.networkState = if (connected) 1 else 0
        // Only regaining connectivity schedules an upload; losing it just records 0.
        if (connected) scheduleUploadWork()
    }

    /**
     * Adding an equal tracker twice returns false and keeps one copy. The copy-on-write list lets
     * trackEventInternal iterate while trackers are added or removed.
     */
    override fun addTracker(tracker: Tracker): Boolean = trackers.addIfAbsent(tracker)

    override fun removeTracker(tracker: Tracker): Boolean = trackers.remove(tracker)

    override fun findTracker(id: String): Tracker? = trackers.firstOrNull { it.id == id }

    override fun createBinding(exoPlayer: ExoPlayer, updateMetaData: Boolean, filePath: String?): MediaPlayerBinding =
        MediaPlayerBindingInternal(this, exoPlayer, updateMetaData, filePath)

    override fun createBinding(mediaPlayer: MediaPlayer, updateMetaData: Boolean, filePath: String?): MediaPlayerBinding =
        MediaPlayerBindingInternal(this, mediaPlayer, updateMetaData, filePath)

    override fun createBinding(
        mediaPlayer: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean,
        filePath: String?,
    ): MediaPlayerBinding = MediaPlayerBindingInternal(this, mediaPlayer, updateMetaData, filePath)

    /**
     * Called on the main thread, the player's state is read before this returns; from other
     * threads, it is read on the main thread later.
     */
    override fun trackEvent(name: String, binding: MediaPlayerBinding, customProperties: Map<String, Any?>?) {
        // On the main thread the coroutine starts undispatched, so trackBindingEvent runs inside
        // this call until its first suspension. From any other thread it runs on
        // Dispatchers.Default.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            scope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { trackBindingEvent(this@BacktracksAnalytics, binding, name, customProperties) }
        } else {
            scope.launch { trackBindingEvent(this@BacktracksAnalytics, binding, name, customProperties) }
        }
    }

    /**
     * With custom properties, non-null media data is replaced by its overridden copy, and a null
     * result from that falls back to the original. Without custom properties, mediaData passes
     * through unchanged.
     */
    fun buildPayload(
        name: String,
        mediaData: MediaData?,
        playerData: PlayerData?,
        additionalData: Map<String, Any>?,
        customProperties: Map<String, Any?>?,
    ) = EventPayload(
        name,
        customProperties?.let { mediaData?.overrideProperties(it) } ?: mediaData,
        playerData,
        applicationData,
        deviceData,
        userData,
        locationData,
        additionalData,
    )

    /**
     * Writes the payload once per tracker that accepts it, as that tracker filtered it. The custom
     * properties are extra top-level fields; on a clash, the payload's field wins.
     */
    fun trackEventInternal(payload: EventPayload, customProperties: Map<String, Any?>?) {
        // Map addition keeps the right-hand value on a duplicate key. For example, custom {name:
        // x, a: 1} plus payload {name: play} gives {name: play, a: 1}.
        val eventMap = customProperties.orEmpty().removeNulls() + payload.toMap().removeNulls()
        // A tracker returning null skips the event. Each accepted copy gets its own random id and
        // the tracker's OPA identifier, or the configuration's. Its upload URL is the base URL
        // plus the tracker's path, or null when no base URL is set.
        val events = trackers.mapNotNull { tracker ->
            tracker.prepareEvent(eventMap)?.let { map ->
                Event(
                    id = UUID.randomUUID().toString(),
                    opaId = tracker.opaIdentifier ?: configuration.opaIdentifier,
                    json = StringWriter().also { jsonMapper.write(map, it) }.toString(),
                    trackerId = tracker.id,
                    uploadUrl = configuration.getBaseUrl()?.let { it + (tracker.uploadPath ?: "") },
                    requestHeaders = tracker.requestHeaders,
                    gZipEnabled = tracker.enableGZip,
                    stored = false,
                )
            }
        }
        // Nothing is cached when no tracker accepts.
        if (events.isNotEmpty()) eventCache.cacheEvents(events)
    }

    fun flushCache() {
        // Launched on Dispatchers.Default; the call returns at once.
        scope.launch { FlushEventCacheCoroutine(this@BacktracksAnalytics)() }
    }

    /**
     * A new user metadata object holds a new session, so the next event carries a new session id.
     */
    fun endSession() {
        // Only the session duration is reset, in milliseconds as at start-up; the other fields are
        // carried over by copy.
        userData = userData.copy(sessionDurationMillis = configuration.getSessionDurationMax() * 1000)
    }

    fun scheduleUploadWork() {
        // Every call enqueues a new one-time request, since enqueue does not merge requests. Each
        // is delayed by eventSubmissionDelay seconds and held until a network is connected.
        WorkManager.getInstance(application).enqueue(
            OneTimeWorkRequestBuilder<EventUploader>()
                .setInitialDelay(configuration.eventSubmissionDelay, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    override fun cleanup() {
        // The flush is launched, not awaited, so it can still run after the registrations below
        // are removed.
        flushCache()
        if (playLocator.isRequesting) playLocator.stopLocationUpdates()
        networkMonitor.unregister()
        application.unregisterActivityLifecycleCallbacks(lifecycleMonitor)
    }

    companion object {
        /**
         * Volatile so an instance set on one thread is seen by getInstance on others. It is null
         * until setInstance is called.
         */
        @Volatile
        private var instance: Analytics? = null

        @JvmStatic
        fun getInstance(): Analytics? = instance

        @JvmStatic
        fun setInstance(analytics: Analytics?) {
            instance = analytics
        }
    }
}
