/*
 * Holds the metadata of one station and merges partial updates into it. safeCopy fills the gaps in
 * one station from another station. overrideProperties builds a station from a map laid over an
 * existing one, and hands the nested "geo" map to MediaStationLocation.overrideProperties. toMap
 * and getJsonKeys both rename callSign to call_sign, so the map keys and the JSON key list stay in
 * step.
 */
package fm.backtracks.analytics.android.data.metadata.media

import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaStation(
    val name: String,
    val callSign: String,
    val frequency: Float,
    val band: String,
    val type: StationType,
    val show: String,
    val geo: MediaStationLocation?
    ) : MapConvertible, MetaData {

    // Blank or unset values of this station are filled from the given one; the type always comes from it
    fun safeCopy(station: MediaStation): MediaStation {
        return copy(
            name = this.name.ifBlank { station.name },
            callSign = this.callSign.ifBlank { station.callSign },
            frequency = if (this.frequency <= 0f) station.frequency else this.frequency,
            band = this.band.ifBlank { station.band },
            type = station.type,
            show = this.show.ifBlank { station.show },
            geo = this.geo ?: station.geo,
        )
    }

    @Keep
    enum class StationType {
        None,
        Dynamic,
        Internet,
        Terrestrial,
        Satellite
    }

    companion object {
        fun overrideProperties(station: MediaStation?, map: Map<String, Any>): MediaStation? {
            val name: String? = map["name"] as? String ?: station?.name
            val callSign: String? = map["call_sign"] as? String ?: station?.callSign
            // A map value wins only if it has the exact type; a frequency given as a Double fails
            // the Float cast, so the station's frequency is used instead.
            val frequency: Float? = map["frequency"] as? Float ?: station?.frequency
            val band: String? = map["band"] as? String ?: station?.band
            // valueOf needs the exact name of a constant; "terrestrial" in lower case throws
            // IllegalArgumentException instead of falling back.
            val type: StationType? = (map["type"] as? String)?.let { StationType.valueOf(it) } ?: station?.type

            val show: String? = map["show"] as? String ?: station?.show
            val locationMap = map["geo"] as? Map<String, Any>
            val geo = if (locationMap != null) {
                // If the merged location can't be built, the existing geo is kept.
                MediaStationLocation.overrideProperties(station?.geo, locationMap)
                    ?: station?.geo
            } else {
                station?.geo
            }

            // A field missing from both sources makes the whole result null; for example, a null
            // station with a map that has no "show" returns null. geo is required here even though
            // the constructor accepts null.
            return if (name == null ||
                callSign == null ||
                frequency == null ||
                band == null ||
                type == null ||
                show == null ||
                geo == null
            ) {
                null
            } else {
                MediaStation(
                    name = name,
                    callSign = callSign,
                    frequency = frequency,
                    band = band,
                    type = type,
                    show = show,
                    geo = geo
                )
            }
        }
    }

    override fun toMap(): Map<String, Any?> {
        return super.toMap().mapKeys { if (it.key == "callSign") "call_sign" else it.key }
    }

    override fun getJsonKeys(): List<String> {
        return super.getJsonKeys().map {
            if (it == "callSign") "call_sign" else it
        }
    }
}
