/*
 * Holds a station's city and region code, merges a map into an existing location, and uses
 * region_code as the key in both the map form and the JSON key list.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaStationLocation(
    val city: String,
    val regionCode: String
) : MapConvertible, MetaData {

    companion object {
        fun overrideProperties(location: MediaStationLocation?, map: Map<String, Any>): MediaStationLocation? {
            val city: String? = map["city"] as? String ?: location?.city
            val regionCode: String? = map["region_code"] as? String ?: location?.regionCode

            // The result is null if either field is missing from both sources; a null location
            // with a map that has only "city" gives null.
            return if (city == null || regionCode == null) {
                null
            } else {
                MediaStationLocation(
                    city, regionCode
                )
            }
        }
    }

    override fun toMap(): Map<String, Any> {
        return mapOf(
            "city" to city,
            "region_code" to regionCode,
        )
    }

    override fun getJsonKeys(): List<String> {
        return listOf("city", "region_code")
    }
}
