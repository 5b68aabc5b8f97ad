package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaSeries(
    val label: String
): MapConvertible, MetaData {
    companion object {
        // A label in the map replaces the series; otherwise the existing one is returned.
        fun overrideProperties(existingValues: MediaSeries?, map: Map<String, Any>): MediaSeries? {
            // A non-string label is ignored, so the existing series, possibly null, comes back
            // unchanged.
            return (map["label"] as? String)?.let { MediaSeries(it) } ?: existingValues
        }
    }
}
