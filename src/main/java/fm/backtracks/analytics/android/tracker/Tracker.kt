package fm.backtracks.analytics.android.tracker

import androidx.annotation.Keep
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.util.exclude
import fm.backtracks.analytics.android.util.includeOnly

/**
 * This class contains the information needed to track an event through a certain channel and the filtering information applied
 * to the events.
 *
 * @property id The tracker id.
 * @param uploadPath The upload path of the tracker, a leading "/" is added when it is missing.
 * @property dataCollectionEnabled Set to false to start the SDK without recording any analytics event.
 *           After the initialization it can be changed to true/false at any time to pause/resume the recording of events.
 *           By default: true.
 * @property includeCustomDataFromBinding Set to false to ignore the field customAnalyticsData from the object tracked.
 *           By default: true.
 * @property enableGZip enable gzip compression of batch requests, defaults to true
 * @property requestHeaders Set to add additional headers to the requests to upload the metrics.
 * @property includedPropertyKeyMap A set of keys that will be used to override the event data.
 *           Only the included keys will be kept in the event.
 * @property excludedPropertyKeyMap A set of keys that will be used to override the event data.
 *           The excluded keys will be removed from the event. Only used when no included keys are set.
 *           Null by default.
 * @property eventExclusionStrategy An event exclusion strategy for a particular tracker. Null by default.
 *           If it’s assigned, the strategy is applied to each event before uploading.
 * @property opaIdentifier the opaIdentifier of the project. Defaults to null.
 */
class Tracker @Suppress("LongParameterList")  constructor(
    val id: String,
    uploadPath: String?,
    val opaIdentifier: String? = null,
    var dataCollectionEnabled: Boolean = true,
    val includeCustomDataFromBinding: Boolean = true,
    val enableGZip: Boolean = true,
    val requestHeaders: Map<String, String>,
    val includedPropertyKeyMap: Map<String, Any>?,
    val excludedPropertyKeyMap: Map<String, Any>? = null,
    val eventExclusionStrategy: EventExclusionStrategy? = null
) {
    /**
     * Normalises the path so "events" and "/events" both become "/events"; null stays null.
     */
    val uploadPath = uploadPath?.let { if(it.startsWith("/")) it else "/$it" }

    /**
     * Returns null when the event must be dropped for this tracker, otherwise the filtered copy.
     * Order: the collection switch, then the exclusion strategy on the unfiltered event, then the
     * custom data removal, then key filtering.
     */
    internal fun prepareEvent(eventMap: Map<String, Any>): Map<String, Any>? {
        if (!dataCollectionEnabled) {
            Logger.getInstance().debug("[Tracker]: Data collection disabled in $id, ignoring event $eventMap")
            return null
        }
        eventExclusionStrategy?.let {
            // Requires a String "name" entry whenever a strategy is set; a missing or non-String
            // name throws here.
            val name = eventMap["name"] as String
            if (it.shouldExclude(name, eventMap)) {
                Logger.getInstance().debug("[Tracker]: Event is excluded for $id, ignoring event $eventMap")
                return null
            }
        }
        var result: Map<String, Any> = eventMap
        if (includeCustomDataFromBinding.not() && result.containsKey("customAnalyticsData")) {
            result = result - "customAnalyticsData"
        }
        // Included keys take precedence; excluded keys apply only when the included map is null,
        // not when it is empty.
        includedPropertyKeyMap?.let {
            result = result.includeOnly(it) as Map<String, Any>
        } ?: excludedPropertyKeyMap?.let {
            result = result.exclude(it) as Map<String, Any>
        }
        return result
    }

    /**
     * Trackers with the same id, upload path and opaIdentifier are equal regardless of filters or
     * headers. hashCode is not overridden to match, so hashed collections may treat equal trackers
     * as distinct.
     */
    override fun equals(other: Any?) =
        if (other is Tracker)
            other.id == id
                && other.uploadPath == uploadPath
                && opaIdentifier == other.opaIdentifier
    else
        super.equals(other)

    @Keep
    interface EventExclusionStrategy {
        /**
         * It’s called on each analytics event before upload, it allows to exclude the event from a particular tracker.
         *
         * @param eventName the name of the analytics event.
         * @param data the data of the analytics event
         * @return true if the event should be excluded, otherwise false
         */
        fun shouldExclude(eventName: String, data: Map<String, Any>): Boolean
    }
}
