package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class MediaId(val identifier: String, val type: String): MapConvertible, MetaData {
    // Compares identifier and type; anything that is not a MediaId falls back to the default comparison.
    override fun equals(other: Any?): Boolean {
        // Equality matches what the data class already generates, so this adds no looser rule.
        return (other as? MediaId)?.let { it.identifier == identifier && it.type == type } ?: super.equals(other)
    }

    companion object {
        // Values found in the map win; missing ones fall back to the existing id.
        fun overrideProperties(existingValues: MediaId?, map: Map<String, Any>): MediaId? {
            val identifier = (map["identifier"] as? String) ?: existingValues?.identifier
            val type = (map["type"] as? String) ?: existingValues?.type
            return if(identifier == null || type == null)
                null
            else
                MediaId(identifier, type)
        }

        /**
         * Entries lacking a string identifier or type are dropped, and duplicate pairs collapse
         * into one id; an empty collection gives an empty set.
         */
        fun createList(set: Collection<Map<String, Any>>): Set<MediaId> {
            return set
                .mapNotNull { overrideProperties(null, it) }
                .toSet()
        }
    }
}
