package app.device

import android.os.Build

/**
 * Tells whether the app runs on an emulator, from the build's fingerprint, model and hardware; the
 * UI mode results that DeviceMetadata reads are kept here for the process's lifetime.
 */
object EmulatorDetector {
    /**
     * Evaluated once, on first access; the Build values do not change within a process.
     */
    val emulatorCheck: Lazy<Boolean> = lazy {
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.startsWith("sdk")
    }

    /**
     * null means not yet read.
     */
    var cachedIsTv: Boolean? = null

    var cachedIsWatch: Boolean? = null
}
