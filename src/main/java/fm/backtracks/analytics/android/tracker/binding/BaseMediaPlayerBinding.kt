/*
 * Turns a media player's state into analytics events and a record of which parts of the media were
 * played. A PlayerDataCollector feeds player notifications into the inner Callback. A task on the
 * main looper samples the player at a fixed interval and hands each sample to a new thread, which
 * calls collectPeriodicData. Ticks, pauses, seeks and completion open and close play ranges held
 * in currentTimeRange and timeRanges. The methods that change those ranges, and release, are
 * synchronized on the binding. Subclasses supply updatePlaybackProgress.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.os.Handler
import android.os.Looper
import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.TimeRange
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding.MediaPlayerEvents
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding.MetadataCallback
import kotlin.math.abs
import kotlin.math.ceil

@Suppress("LongParameterList")
abstract class BaseMediaPlayerBinding constructor(
    override var analytics: Analytics?,
    val dataCollector: PlayerDataCollector,
    val updateMetaData: Boolean = false,
    filePath: String? = null
): MediaPlayerBinding {

    /**
     * A cache of the media data, either read from the media file or updated through the data collector's metadata callback.
     */
    override var mediaData: MediaData? = null

    /**
     * You can set or get a custom properties dictionary for this Analytics media instance.
     */
    override var additionalData: Map<String, Any>? = null

    /**
     * This is the previous sample's position; the next tick compares against it to tell normal
     * playback from a jump.
     */
    var oldTime = dataCollector.currentTime
    private val handler = Handler(Looper.getMainLooper())
    private val periodicTask = PeriodicTask(this)
    /**
     * These are the closed play ranges, kept ordered by start; currentTimeRange is the open one,
     * created with end 0 until it is closed.
     */
    var timeRanges = mutableSetOf<TimeRange>()
    var currentTimeRange: TimeRange? = null
    override var metaDataCallback: MetadataCallback? = null

    override val playerData: PlayerData
        get() = PlayerData(
            dataCollector.playbackRate,
            dataCollector.volume,
            dataCollector.muted,
            dataCollector.loop,
            dataCollector.paused,
            dataCollector.currentTime,
            dataCollector.readyState
        )

    /**
     * The callback is attached before the first tick is posted, so notifications are handled from
     * the start.
     */
    init {
        dataCollector.callback = Callback()
        if (filePath != null) {
            mediaData = MediaPlayerBinding.readMetaData(filePath)
        }
        handler.postDelayed(periodicTask, MediaPlayerBinding.PeriodicTimeIntervalMS)
    }

    override val playerListenerHook: PlayerDataCollector.MediaPlayerListenerHook get() =
        dataCollector.mediaPlayerHook

    override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper get() =
        dataCollector.playerDataOverrideHelper

    @Synchronized
    override fun release() {
        handler.removeCallbacks(periodicTask)
        // Stops the loop first so no new sample is taken against a released collector; a tick
        // still running sees analytics null and does not post the next one.
        dataCollector.release()
        dataCollector.callback = null
        analytics = null
    }

    private class PeriodicTask(
        val binding: BaseMediaPlayerBinding
    ): Runnable {
        /**
         * The sample is read on the main looper, and range bookkeeping then runs on a fresh thread
         * for each tick.
         */
        override fun run() {
            val playerData = binding.playerData
            val duration = binding.dataCollector.duration

            Thread(PlaybackDataRunnable(this, playerData, duration)).start()
        }

        private class PlaybackDataRunnable(
            val task: PeriodicTask,
            val playerData: PlayerData,
            val duration: Long
        ): Runnable {
            override fun run() {
                task.binding.collectPeriodicData(
                    playerData,
                    duration
                )
            }
        }
    }

    /**
     * Called once per tick. It extends or closes the current play range and reports progress only
     * while playing. Synchronized with the main thread's range changes and release.
     */
    @Synchronized
    fun collectPeriodicData(data: PlayerData, duration: Long) {
        val oldTime = this.oldTime
        this.oldTime = data.currentTime

        if (data.paused.not()) { // only track play range/timeUpdate when not paused
            // For example, at rate 1.0 samples 10 then 11 differ by 1, so range logic runs. A seek
            // from 10 to 40 differs by 30, so no range starts and no TimeUpdate is sent.
            if (abs(this.oldTime - oldTime) <= data.playbackRate * 2) { // if ahead or behind by 2 seconds, do nothing
                val oldTimeRange = timeRanges.firstOrNull { it.start <= this.oldTime && it.end > this.oldTime }
                if (currentTimeRange == null && oldTimeRange == null) {
                    // Starts under 2 snap to 0, for example 1 becomes 0. If a recorded range ended
                    // within 2 of now, the new range continues from its end: with [0,30] recorded
                    // and now at 31, the range starts at 30.
                    val start = this.oldTime.let { if (it < 2) { 0 } else {it} }
                    currentTimeRange = TimeRange(
                        timeRanges.firstOrNull { abs(this.oldTime - it.end) < 2 }?.end ?: start,
                        0
                    )
                } else if (currentTimeRange != null && oldTimeRange != null) {
                    // Playback ran into a recorded range: the open range ends where that one starts.
                    closeCurrentRange(oldTimeRange.start, duration)
                }
                onTimeUpdate()
            }

            // Progress is reported on every unpaused tick, even after a jump.
            updatePlaybackProgress(data.currentTime, duration)
        }

        // Reposted even when paused so sampling resumes with playback, until release.
        if (analytics != null) handler.postDelayed(periodicTask, MediaPlayerBinding.PeriodicTimeIntervalMS)
    }

    abstract fun updatePlaybackProgress(currentTime: Long, duration: Long)

    @Synchronized
    fun stopRecordingPlayRange(time: Long, mediaDuration: Long) {
        // This does nothing when no range is open. With [50,80] recorded and a stop at 49, the
        // range ends at 50, so the two ranges meet.
        currentTimeRange?.let {
            val endTime = timeRanges.firstOrNull {
                abs(it.start - time) < 2 // if within 2 seconds we use our previous start time
            }?.start ?: time
            closeCurrentRange(endTime, mediaDuration)
        }
    }

    fun onTimeUpdate() {
        trackEvent(MediaPlayerEvents.TimeUpdate.key)
    }

    fun trackEvent(name: String) {
        analytics?.trackEvent(name, this, null)
    }

    /**
     * This method is not synchronized itself; its callers here hold the lock.
     */
    fun closeCurrentRange(time: Long, mediaDuration: Long) {
        currentTimeRange?.let {
            currentTimeRange = it.copy(
                // caps the end at the media duration unless the duration is TIME_UNSET
                end = if ((mediaDuration != MediaPlayerBinding.TIME_UNSET) && (time >= mediaDuration)) {
                    mediaDuration
                } else {
                    time
                }
            )

            // Ranges shorter than 2 are dropped; either way the open range is cleared, so the next
            // tick may start a new one.
            if (currentTimeRange!!.length < 2) { // if not longer than 2 seconds don't add to time ranges
                currentTimeRange = null
            } else {
                timeRanges.add(currentTimeRange!!)
                currentTimeRange = null
                // This replaces the set with a new sorted copy. The comparator orders by start, so
                // the sorted set treats two ranges with the same start as one entry.
                timeRanges = timeRanges.toSortedSet(TimeRangeComparator)
            }
        }
    }

    private object TimeRangeComparator: Comparator<TimeRange> {
        override fun compare(o1: TimeRange, o2: TimeRange): Int {
            return ceil((o1.start - o2.start).toDouble()).toInt()
        }

    }

    /**
     * This receives the collector's notifications and maps each one to an analytics event, closing
     * play ranges where playback stops.
     */
    inner class Callback : PlayerDataCollector.DataCollectorCallback {

        private val owner = this@BaseMediaPlayerBinding

        override fun onMetadataUpdate(mediaData: MediaData) {
            if (owner.updateMetaData) {
                // The cache changes only when updateMetaData is true. New data becomes the cache
                // when it is empty; otherwise it is merged into the existing cache through
                // safeCopy.
                owner.mediaData = when (owner.mediaData) {
                    null -> mediaData
                    else -> owner.mediaData?.safeCopy(mediaData)
                }
            }

            // Handler.post returns false when the main looper cannot take the message; the
            // listener is then called directly on the current thread.
            if (owner.handler.post { owner.metaDataCallback?.onMetaData(mediaData) }
                    .not()) {
                owner.metaDataCallback?.onMetaData(mediaData)
            }
        }

        override fun onPlayerInit() {
            owner.trackEvent(MediaPlayerEvents.PlayerCreated.key)
        }

        override fun onPlayerReady() {
            // A missing or non-positive duration in the cached metadata is filled from the
            // collector once the player is ready.
            mediaData?.let {
                val duration = it.duration ?: 0
                if (duration <= 0) {
                    mediaData = it.copy(duration = owner.dataCollector.duration)
                }
            }
            owner.trackEvent(MediaPlayerEvents.PlayerReady.key)
        }

        override fun onMediaLoaded() {
            owner.trackEvent(MediaPlayerEvents.MediaBuffered.key)
        }

        override fun onPlayClicked() {
            owner.trackEvent(MediaPlayerEvents.MediaPlayed.key)
        }

        override fun onPauseClicked() {
            // On a pause, the open range is closed at the current position before the final time
            // update, progress and paused event are sent.
            val time = owner.dataCollector.currentTime
            val duration = owner.dataCollector.duration
            owner.stopRecordingPlayRange(time, duration)

            owner.onTimeUpdate()
            owner.updatePlaybackProgress(time, duration)
            owner.trackEvent(MediaPlayerEvents.PlaybackPaused.key)
        }

        override fun onPlaying() {
            owner.trackEvent(MediaPlayerEvents.MediaStartedPlaying.key)
        }

        override fun onSeeked(from: Long?, to: Long) {
            // The range is closed at the position before the seek, or at the target when that is
            // unknown.
            val startTime = from ?: to
            owner.stopRecordingPlayRange(startTime, owner.dataCollector.duration)

            owner.trackEvent(MediaPlayerEvents.MediaSeeked.key)
        }

        override fun onPlaybackComplete() {
            // On completion, the open range is closed at the media duration.
            owner.stopRecordingPlayRange(owner.dataCollector.duration, owner.dataCollector.duration)
            owner.updatePlaybackProgress(
                owner.dataCollector.currentTime,
                owner.dataCollector.duration
            )
            owner.trackEvent(MediaPlayerEvents.PlaybackComplete.key)
        }

        override fun onPlaybackRateChanged(rate: Float) {
            owner.trackEvent(MediaPlayerEvents.PlaybackRateChange.key)
        }

        override fun onReadyToPlayAt(time: Long) {
            owner.trackEvent(MediaPlayerEvents.ReadyToPlay.key)
        }

        override fun onReadyToPlayThrough(time: Long) {
            owner.trackEvent(MediaPlayerEvents.ReadyToPlayThrough.key)
        }

        override fun onPlayerReleased() {
            owner.trackEvent(MediaPlayerEvents.PlayerReleased.key)
        }
    }
}
