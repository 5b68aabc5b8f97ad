/*
 * Holds tracker settings, built either by the constructor or by createFromFile, which parses a
 * JSON asset into the same constructor arguments. Construction always runs init, which normalises
 * the base URL and throws ConfigurationError when the batch threshold or session duration exceeds
 * its limit. The setters apply the same checks to later changes. copy rebuilds through the
 * constructor, so every copy is validated again.
 */
package fm.backtracks.analytics.android

import android.content.Context
import android.util.JsonReader

import androidx.annotation.Keep

import fm.backtracks.analytics.android.log.LogWriter.LogLevel

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedHashMap

/**
 * baseUrl, eventBatchThreshold, sessionDurationMax and userAgent are private vars reached through
 * accessors so writes can be normalised or checked; the other settings are read-only after
 * construction.
 */
class Configuration(
        val opaIdentifier: String,
        val appIdentifier: String,
        private var baseUrl: String? = null,
        val debugEnabled: Boolean = false,
        val logLevel: LogLevel = LogLevel.Error,
        val disableAdIdCollection: Boolean = false,
        val disableLocationCollection: Boolean = true,
        private var eventBatchThreshold: Int = DEFAULT_BATCH_THRESHOLD,
        val maxEventStorage: Int = DEFAULT_MAX_EVENT_STORAGE,
        val maxEventSubmissionRetries: Int = DEFAULT_MAX_RETRIES,
        val eventSubmissionDelay: Long = DEFAULT_SUBMISSION_DELAY,
        val eventAgeMax: Long = DEFAULT_EVENT_AGE_MAX,
        private var sessionDurationMax: Long = DEFAULT_SESSION_DURATION,
        private var userAgent: String? = null,
        val requestHeaders: Map<String, String> = LinkedHashMap()
) {
    @Keep
    class ConfigurationError(message: String) : IllegalArgumentException(message)

    companion object {
        /**
         * The default of 30 sits below MAX_BATCH_THRESHOLD, which init and setEventBatchThreshold
         * enforce as an inclusive ceiling.
         */
        const val DEFAULT_BATCH_THRESHOLD = 30
        const val MAX_BATCH_THRESHOLD = 100
        const val DEFAULT_MAX_EVENT_STORAGE = 2000
        const val DEFAULT_MAX_RETRIES = 3
        const val DEFAULT_SUBMISSION_DELAY = 5L
        const val DEFAULT_EVENT_AGE_MAX = 7L * 24 * 60 * 60 //7 days
        /**
         * 86400 is both the default and the upper limit checked by init and setSessionDurationMax,
         * so a session can be shortened but never lengthened past it.
         */
        const val DEFAULT_SESSION_DURATION = 24 * 60 * 60L
        const val SHARED_PREF_FILENAME = "bttracker_prefs"
        const val DEFAULT_CHARSET = "UTF-8"
        /**
         * Used when the config file has no opaIdentifier key.
         */
        const val DEFAULT_OPA_ID = "Demo"

        /**
         * Each recognised key overwrites its local default, and unknown keys are skipped.
         * appIdentifier always comes from the package name and requestHeaders stays empty. A
         * missing asset or malformed JSON raises IOException, and a value of the wrong type fails
         * inside JsonReader.
         */
        @Keep
        @Throws(IOException::class, NumberFormatException::class)
        fun createFromFile(context: Context, configFileName: String): Configuration {
            val appId = context.packageName

            var opaId: String? = null
            var baseUrl: String? = null
            var debugEnabled = false
            var logLevel = LogLevel.Error
            var disableAdIdCollection = false
            var disableLocationCollection = true
            var eventBatchThreshold = DEFAULT_BATCH_THRESHOLD
            var eventStorageMax = DEFAULT_MAX_EVENT_STORAGE
            var eventSubmissionRetriesMax = DEFAULT_MAX_RETRIES
            var eventInterval = DEFAULT_SUBMISSION_DELAY
            var eventAgeMax = DEFAULT_EVENT_AGE_MAX
            var sessionIntervalMax = DEFAULT_SESSION_DURATION
            var userAgent: String? = null

            val inputStream = context.assets.open(configFileName)
            // use closes the reader, and with it the asset stream, even when parsing throws.
            JsonReader(BufferedReader(InputStreamReader(inputStream, DEFAULT_CHARSET))).use {
                it.beginObject()
                while (it.hasNext()) {
                    when (it.nextName()) {
                        "opaIdentifier" -> opaId = it.nextString()
                        "baseUrl" -> baseUrl = it.nextString()
                        "debug" -> debugEnabled = it.nextBoolean()
                        "logLevel" -> {
                            // An ordinal that matches no LogLevel entry, such as 99, falls back to
                            // Error rather than failing.
                            val levelOrdinal = it.nextInt()
                            logLevel = LogLevel.values().find { l -> l.ordinal == levelOrdinal }
                                    ?: LogLevel.Error
                        }
                        "advertisingIDCollectionDisabled" -> disableAdIdCollection = it.nextBoolean()
                        "disableGeoLocation" -> disableLocationCollection = it.nextBoolean()
                        "eventThreshold" -> eventBatchThreshold = it.nextInt()
                        "eventStorageMax" -> eventStorageMax = it.nextInt()
                        "eventSubmissionRetriesMax" -> eventSubmissionRetriesMax = it.nextInt()
                        "eventAgeMax" -> eventAgeMax = it.nextLong()
                        "eventInterval" -> eventInterval = it.nextLong()
                        "sessionIntervalMax" -> sessionIntervalMax = it.nextLong()
                        "User-Agent" -> userAgent = it.nextString()
                        "userAgent" -> userAgent = it.nextString()
                        else -> it.skipValue()
                    }
                }
                // Both "User-Agent" and "userAgent" feed the same field, so whichever appears
                // later in the file wins.
                it.endObject()
            }

            // Limits are checked in init, not during parsing, so an eventThreshold of 150 in the
            // file surfaces here as ConfigurationError.
            return Configuration(opaId ?: DEFAULT_OPA_ID, appId, baseUrl, debugEnabled, logLevel, disableAdIdCollection,
                    disableLocationCollection, eventBatchThreshold, eventStorageMax,
                    eventSubmissionRetriesMax, eventInterval, eventAgeMax, sessionIntervalMax, userAgent)
        }
    }

    init {
        // The constructor stores baseUrl directly, bypassing setBaseUrl, so it is passed through
        // the setter here to strip a trailing slash.
        setBaseUrl(getBaseUrl())

        //ensure event batch threshold is valid
        if (getEventBatchThreshold() > MAX_BATCH_THRESHOLD) {
            throw ConfigurationError("Cannot set value to ${getEventBatchThreshold()}, maximum valid value is $MAX_BATCH_THRESHOLD")
        }

        // A sessionIntervalMax of 90000 from the file is rejected here, because the limit is
        // 86400.
        if (getSessionDurationMax() > DEFAULT_SESSION_DURATION) {
            throw ConfigurationError("Cannot set value to ${getSessionDurationMax()}, maximum valid value is $DEFAULT_SESSION_DURATION")
        }
    }

    // By default the copy gets its own mutable copy of the request headers
    fun copy(
            opaIdentifier: String = this.opaIdentifier,
            appIdentifier: String = this.appIdentifier,
            baseUrl: String? = this.baseUrl,
            debugEnabled: Boolean = this.debugEnabled,
            logLevel: LogLevel = this.logLevel,
            disableAdIdCollection: Boolean = this.disableAdIdCollection,
            disableLocationCollection: Boolean = this.disableLocationCollection,
            eventBatchThreshold: Int = this.eventBatchThreshold,
            maxEventStorage: Int = this.maxEventStorage,
            maxEventSubmissionRetries: Int = this.maxEventSubmissionRetries,
            eventSubmissionDelay: Long = this.eventSubmissionDelay,
            eventAgeMax: Long = this.eventAgeMax,
            sessionDurationMax: Long = this.sessionDurationMax,
            userAgent: String? = this.userAgent,
            requestHeaders: Map<String, String> = this.requestHeaders.toMutableMap()
    ): Configuration {
        // Going through the constructor reruns init, so copy(eventBatchThreshold = 101) throws
        // just as the setter would.
        return Configuration(opaIdentifier, appIdentifier, baseUrl, debugEnabled, logLevel, disableAdIdCollection,
                disableLocationCollection, eventBatchThreshold, maxEventStorage, maxEventSubmissionRetries,
                eventSubmissionDelay, eventAgeMax, sessionDurationMax, userAgent, requestHeaders)
    }

    fun getBaseUrl(): String? {
        return baseUrl
    }

    fun setBaseUrl(baseUrl: String?) {
        this.baseUrl = baseUrl?.removeSuffix("/")
    }

    fun getEventBatchThreshold(): Int {
        return eventBatchThreshold
    }

    fun setEventBatchThreshold(value: Int) {
        // Only the upper bound is checked, so 100 is stored and 101 throws.
        if (value > MAX_BATCH_THRESHOLD) {
            throw ConfigurationError("Cannot set value to $value, maximum valid value is $MAX_BATCH_THRESHOLD")
        }

        eventBatchThreshold = value
    }

    fun getSessionDurationMax(): Long {
        return sessionDurationMax
    }

    fun setSessionDurationMax(value: Long) {
        if (value > DEFAULT_SESSION_DURATION) {
            throw ConfigurationError("Cannot set value to $value, maximum valid value is $DEFAULT_SESSION_DURATION")
        }

        sessionDurationMax = value
    }

    fun getUserAgent(): String? {
        return userAgent
    }

    /**
     * Internal, so only code in this module can change the user agent after construction, while
     * getUserAgent is public.
     */
    internal fun setUserAgent(value: String?) {
        userAgent = value
    }
}
