/*
 * Starts fused-provider requests once their checks pass, and sends the last known location to
 * LocationSuccessListener and periodic results to updateLocation. isRequesting keeps a second
 * request from being made while one runs. In high-accuracy mode, a posted runnable also ends the
 * request.
 */
package app.device.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.network.DeferredCallback
import app.network.PendingAction
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import fm.backtracks.analytics.android.Analytics

/**
 * Asks Play services' fused location provider for the last known location and for updates, and
 * hands each location to the analytics instance. A high-accuracy request ends at its time-out.
 * Nothing is requested without a location permission or while location collection is disabled.
 */
class PlayLocator(private val context: Context, private val analytics: Analytics) {
    /**
     * Set only by requestLocationUpdates and cleared only by stopLocationUpdates.
     */
    var isRequesting = false
        private set
    var highAccuracy = false
    val timeOutHandler = Handler(Looper.getMainLooper())
    /**
     * Its PendingAction calls stopLocationUpdates. It is posted only for high-accuracy requests.
     */
    val timeOutRunnable: Runnable = DeferredCallback(PendingAction { stopLocationUpdates() })

    private val client by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            updateLocation(result.lastLocation)
        }
    }

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        // Checks, in order: a running request, the configuration's opt-out, then fine or coarse
        // permission. Any one of them returns with isRequesting unchanged.
        if (isRequesting || analytics.configuration.disableLocationCollection || !hasPermission()) return
        isRequesting = true
        client.lastLocation.addOnSuccessListener(LocationSuccessListener(this))
        val priority = if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        client.requestLocationUpdates(LocationRequest.Builder(priority, UPDATE_INTERVAL_MS).build(), locationCallback, Looper.getMainLooper())
        // highAccuracy is read at request time, so changing it later affects only the next
        // request. Balanced requests run until stopped.
        if (highAccuracy) timeOutHandler.postDelayed(timeOutRunnable, HIGH_ACCURACY_TIMEOUT_MS)
    }

    fun stopLocationUpdates() {
        isRequesting = false
        client.removeLocationUpdates(locationCallback)
    }

    fun updateLocation(location: Location?) {
        // Null results are dropped. The opt-out is checked again because it may have been turned
        // on after the request started.
        if (location != null && !analytics.configuration.disableLocationCollection) analytics.onLocationChanged(location)
    }

    private fun hasPermission() =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private companion object {
        /**
         * Five minutes between updates; a high-accuracy request stops after one minute.
         */
        const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L
        const val HIGH_ACCURACY_TIMEOUT_MS = 60 * 1000L
    }
}
