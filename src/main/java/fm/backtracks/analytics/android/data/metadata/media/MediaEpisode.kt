package fm.backtracks.analytics.android.data.metadata.media

import androidx.annotation.Keep
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaEpisode(
    val label: String,
    val number: Int,
    val type: EpisodeType
): MapConvertible, MetaData {
    @Keep
    enum class EpisodeType {
        None,
        Episodic,
        Serial
    }

    companion object {
        // Values found in the map win; missing ones fall back to the existing episode.
        fun overrideProperties(existingValues: MediaEpisode?, map: Map<String, Any>): MediaEpisode? {
            val label = (map["label"] as? String) ?: existingValues?.label
            // A number of any type other than Int, such as a Long or Double, is ignored and the
            // existing number is used.
            val number = (map["number"] as? Int) ?: existingValues?.number
            // The string must match a constant name exactly, case included; any other text keeps
            // the existing type.
            val type = (map["type"] as? String)?.let { runCatching { EpisodeType.valueOf(it) }.getOrNull() } ?: existingValues?.type
            return if(label == null || number == null || type == null)
                null
            else
                MediaEpisode(label, number, type)
        }
    }
}
