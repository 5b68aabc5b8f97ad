/*
 * Holds a season's label and number, and builds one by merging a loosely typed map over an
 * existing season, returning null when either field ends up missing.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaSeason(
    val label: String,
    val number: Int
): MapConvertible, MetaData {
    companion object {
        // Values found in the map win; missing ones fall back to the existing season.
        fun overrideProperties(existingValues: MediaSeason?, map: Map<String, Any>): MediaSeason? {
            val label = (map["label"] as? String) ?: existingValues?.label
            // Only a boxed Int matches; a Long such as 3L falls back to the existing number.
            val number = (map["number"] as? Int) ?: existingValues?.number
            // With no existing season, a map holding only "label" yields null.
            return if(label == null || number == null)
                null
            else
                MediaSeason(label, number)
        }
    }
}
