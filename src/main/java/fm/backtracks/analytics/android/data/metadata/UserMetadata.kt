/*
 * Gathers the user, advertising, device and session identifiers and exposes them as a map whose
 * keys match getJsonKeys. The factory reaches optional libraries by reflection, so it runs without
 * them. The advertising id comes from Google's client, else from secure settings. The device id
 * comes from a Firebase instance id, else a telephony hardware id, else a UUID kept in shared
 * preferences. Each failed step yields null and passes to the next fallback.
 */
package fm.backtracks.analytics.android.data.metadata

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.annotation.Keep
import androidx.core.content.ContextCompat

import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData
import fm.backtracks.analytics.android.data.Session
import fm.backtracks.analytics.android.log.Logger

import java.util.UUID

data class UserMetadata(var userId: String?,
                        val advertisingId: String?,
                        val deviceId: String?,
                        val sessionDurationMillis: Long = Session.DEFAULT_SESSION_TIMEOUT_MILLIS): MapConvertible, MetaData {

    /**
     * Declared in the body rather than the constructor, so data class equals, hashCode, toString
     * and copy ignore it, and each copy builds a fresh Session.
     */
    private val session = Session(sessionDurationMillis)
    /**
     * Not stored; every read delegates to session.getId(), so the value is whatever the session
     * reports at that moment.
     */
    val sessionId: String?
        get() = session.getId()

    /**
     * Null ids are kept as entries with null values rather than dropped.
     */
    override fun toMap(): Map<String, Any?> {
        return mapOf("session_id" to sessionId,
                "user_id" to userId,
                "advertising_id" to advertisingId,
                "device_id" to deviceId)
    }

    override fun getJsonKeys(): List<String> =
        listOf("session_id", "user_id", "advertising_id", "device_id")

    @Keep//keep will make sure the companion is persisted in Proguard obfuscation
    companion object {
        fun create(context: Context): UserMetadata {
            var advertisingId: String?

            try {
                // Any reflective failure lands in the catch below and leaves the id null,
                // including a missing class or method, or an exception thrown inside
                // getAdvertisingIdInfo.
                val adClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                // Invoked with a null receiver because getAdvertisingIdInfo is static.
                val adInfo = adClient
                        .getMethod("getAdvertisingIdInfo", Context::class.java)
                        .invoke(null, context)
                // A null result fails the Boolean cast and is handled by the same catch.
                val isLimitedAdTrackingEnabled = adInfo.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(adInfo) as Boolean

                if (!isLimitedAdTrackingEnabled) {
                    advertisingId = adInfo.javaClass.getMethod("getId").invoke(adInfo) as String
                } else {
                    //Only collect the advertising Id if the user has chosen not to opt out
                    advertisingId = null
                }
            } catch (error: Throwable) {
                //Should be more granular here and log different exceptions depending on the Throwable
                Logger.getInstance().error("Failed to get advertising Id, AdvertisingIdClient not in classpath", error)
                advertisingId = null
            }

            // Reached both when the Google lookup failed and when it reported limited tracking.
            if (advertisingId == null) {
                //Try to use the Amazon specific API:
                try {
                    val contentResolver = context.contentResolver
                    // getInt without a default throws SettingNotFoundException when the key is
                    // absent, which the catch turns into a null id.
                    val limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking")
                    // 0 means tracking is not limited; any other value keeps the id null.
                    if (limitAdTracking == 0) {
                        advertisingId = Settings.Secure.getString(contentResolver, "advertising_id")
                    } else {
                        advertisingId = null
                    }
                } catch (error: Throwable) {
                    Logger.getInstance().error("Failed to get ad id for amazon fire OS", error)
                    advertisingId = null
                }
            }

            var deviceId: String?
            var firebaseInstanceId: String?
            try {
                val firebaseClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId")
                val firebaseIdInstance = firebaseClass.getMethod("getInstance").invoke(null)
                // The safe cast gives null for a non-string result, which sends control to the
                // telephony fallback.
                firebaseInstanceId = firebaseIdInstance.javaClass.getMethod("getId").invoke(firebaseIdInstance) as? String
            } catch (error: Throwable) {
                Logger.getInstance().debug("FirebaseInstanceId is not in classpath", error)
                firebaseInstanceId = null
            }

            if (firebaseInstanceId == null) {
                //Not using Firebase Id, lets generate it instead:
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        // From Android 10 a normal app may not read hardware ids, even with the
                        // permission: the SecurityException leaves deviceId null for the fallback.
                        deviceId = try {
                            // From API 26 IMEI is tried first, then MEID when IMEI is null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                telephonyManager.imei ?: telephonyManager.meid
                            } else {
                                telephonyManager.deviceId
                            }
                        } catch (error: SecurityException) {
                            null
                        }
                    } else {
                        deviceId = null
                    }
                } else {
                    deviceId = null
                }

                // An empty hardware id is treated as missing too.
                if (deviceId == null || deviceId.isEmpty()) {
                    val preferences = context.getSharedPreferences(Configuration.SHARED_PREF_FILENAME, Context.MODE_PRIVATE)

                    // Reusing the stored GUID keeps the id stable across launches. A new lowercase
                    // UUID is made and saved only when none exists. The save uses apply, so it is
                    // written asynchronously.
                    deviceId = preferences.getString("btt_guid", null)
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString().toLowerCase()
                        preferences.edit().putString("btt_guid", deviceId).apply()
                    }
                }
            } else {
                deviceId = firebaseInstanceId
            }

            // userId starts null and, being a var, can be set later; the session length takes its
            // default.
            return UserMetadata(null, advertisingId, deviceId)
        }
    }
}
