package fm.backtracks.analytics.android.util.location

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver

import fm.backtracks.analytics.android.log.Logger

import java.io.IOException
import java.util.Locale

/**
 * Service finds address corresponding to supplied lat/lng coordinates.
 */
internal class FetchAddressIntentService : IntentService("FetchAddress") {

    /**
     * This is set again on every request, so it always refers to the current intent's receiver.
     */
    var resultReceiver: ResultReceiver? = null

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * The [ResultReceiver] is passed to this Service in the Intent.
     */
    public override fun onHandleIntent(intent: Intent?) {
        Logger.getInstance().debug("[LOC]: Geocoder service handling new request...")

        var errorMessage: String = ""

        // Get the result receiver passed to this service through an extra.
        resultReceiver = intent?.getParcelableExtra<ResultReceiver>("receiver")

        // Returns when either the intent or its receiver is null; after this point the intent is
        // known to be non-null.
        if (intent?.let{resultReceiver}== null) {
            Logger.getInstance().debug("[LOC]: No receiver received. There is nowhere to send the results.")
            return
        }

        val location = intent.getParcelableExtra<Location>("location")

        // If no location was provided, return an error message instead.
        if (location == null) {
            errorMessage = "[LOC]: No location data provided"
            Logger.getInstance().debug(errorMessage)
            val bundle = Bundle()
            bundle.putString("error", errorMessage)
            // Result code 0 marks a failure with an "error" message, and 1 marks a success with an
            // "address".
            resultReceiver?.send(0, bundle)
            return
        }

        // Errors could still arise from using the Geocoder (for example, if there is no
        // connectivity, or if the Geocoder is given illegal location data). Or, the Geocoder may
        // simply not have found a corresponding address for the location.

        // Initialize address
        var addresses = emptyList<Address>()

        try {
            // This blocks on the worker thread and may reach the network; at most two results are
            // asked for, but only the first is used.
            addresses = Geocoder(this, Locale.getDefault()).getFromLocation(
                location.latitude,
                location.longitude,
                2) ?: emptyList()

        } catch (ioException: IOException) {
            // Catch network or other I/O problems.
            errorMessage = "Service not available"
            Logger.getInstance().error("[LOC]: $errorMessage", ioException)
        } catch (illegalArgumentException: IllegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Illegal arguments received"
            Logger.getInstance().error("[LOC]: $errorMessage. " +
                        "Latitude = ${location.latitude}" +
                        " , " +
                        "Longitude = ${location.longitude}",
                illegalArgumentException
            )
        }

        // Handle case where no address was found.
        if (addresses.isEmpty()) {
            // An error message set by a caught exception takes precedence over the generic "no
            // address" message.
            if (errorMessage.isEmpty()) {
                errorMessage = "No Address Found"
                Logger.getInstance().debug("[LOC]: $errorMessage")
            }
            val bundle = Bundle()
            bundle.putString("error", errorMessage)
            resultReceiver?.send(0, bundle)
        } else {
            // The first result is assumed to be the closest match.
            val address = addresses[0]
            Logger.getInstance().debug("[LOC]: Address found: $address")
            val bundle = Bundle()
            bundle.putParcelable("address", address)
            resultReceiver?.send(1, bundle)
        }
    }
}
