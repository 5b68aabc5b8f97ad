package fm.backtracks.analytics.android.data.metadata

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import app.device.EmulatorDetector
import fm.backtracks.analytics.android.R
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData
import java.util.Locale

/**
 * Data class holding device related meta information.
 *
 * @property category device type (e.g. "Android TV", "Android Phone", "Emulator")
 * @property name device model
 * @property manufacturer device manufacturer,
 * @property language system language (iso3 code)
 * @property locale locale (e.g. "en_US")
 * @property osVersion OS version (e.g. "12")
 * @property osName name of the Android version code, "Android" when unknown
 * @property carrier SIM carrier name
 */
data class DeviceMetadata(
    val category: String?,
    val name: String,
    val manufacturer: String,
    val language: String,
    val locale: String,
    val osVersion: String,
    val osName: String,
    val carrier: String
): MapConvertible, MetaData {

    val platform = "Android"

    internal companion object {

        internal fun getLocale(): String {
            val locale = Locale.getDefault()
            var result = "${locale.language}_${locale.country}"

            // A variant is appended only when present, e.g. "en_US" versus "en_US_POSIX".
            if (!locale.variant.isBlank()) result += "_${locale.variant}"

            return result
        }

        /**
         * Create device metadata.
         *
         * @param context Android context
         */
        @Keep
        fun create(context: Context): DeviceMetadata {
            // The emulator check wins over every UI mode check, so an emulated TV still reports
            // "Emulator".
            val category = if (EmulatorDetector.emulatorCheck.value) {
                "Emulator"
            } else {
                // A value stored by an earlier call is reused instead of asking UiModeManager
                // again.
                val isTv = EmulatorDetector.cachedIsTv ?: ((context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                EmulatorDetector.cachedIsTv = isTv

                if (isTv) {
                    "Android TV"
                } else {
                    // The watch UI mode type is only checked from KitKat Watch on
                    val isWatch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        // As with the TV check, a stored value skips the UiModeManager lookup.
                        EmulatorDetector.cachedIsWatch ?: ((context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_WATCH)
                    } else {
                        false
                    }

                    // Stores false on older SDKs too, so later calls take the cached value.
                    EmulatorDetector.cachedIsWatch = isWatch

                    when (isWatch) {
                        true -> "Android Watch"
                        else -> if (context.resources.getBoolean(R.bool.isTablet)) "Android Tablet" else "Android Phone"
                    }
                }
            }

            // System resources give the device language, not any locale override in the app;
            // locales[0] is the preferred one from N on.
            val lang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales[0].isO3Language else Resources.getSystem().configuration.locale.isO3Language

            // Finds the VERSION_CODES constant equal to the running SDK by reflection, e.g.
            // SDK_INT 31 gives "S". When several constants share a value, the first field returned
            // wins. With no match the name stays "Android".
            val fields = Build.VERSION_CODES::class.java.fields
            var codeName = "Android"

            fields
                .firstOrNull { it.type == Int::class.javaPrimitiveType && it.getInt(Build.VERSION_CODES::class.java) == Build.VERSION.SDK_INT }
                ?.let { codeName = it.name }

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // simCarrierIdName can be null, for example without a SIM, so the operator name is
            // used then.
            val carrier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                tm.simCarrierIdName?.toString() ?: tm.simOperatorName
            else
                tm.simOperatorName

            return DeviceMetadata(
                category,
                Build.MODEL,
                Build.MANUFACTURER,
                lang,
                getLocale(),
                Build.VERSION.RELEASE,
                codeName,
                carrier ?: ""
            )
        }
    }
}
