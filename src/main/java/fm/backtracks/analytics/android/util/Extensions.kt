package fm.backtracks.analytics.android.util

import androidx.annotation.Keep

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Converts a Date to a String representation in the following format:
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
 *
 * @return The Date parameter as a ISO 8601 String representation.
 */
@Keep
internal fun Date.toIso8601String() : String {
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    // The formatter's zone is forced to GMT so that the literal 'Z' suffix holds; a new formatter
    // per call keeps it off shared state.
    df.timeZone = TimeZone.getTimeZone("GMT")
    return df.format(this)
}

@Keep
internal fun Map<String, Any?>.exclude(excludedKeyMap: Map<String, Any?>) : Map<String, Any?> {
    val resultMap = this.toMutableMap()

    excludedKeyMap.forEach { (excludedKey, excludeValue) ->
        if (keys.contains(excludedKey)) { // If the current data has the parameter we need to exclude
            when (excludeValue) {
                is Boolean -> { // If value is a boolean, then we include it or nor based on its value
                    if (excludeValue) { // If we have to exclude the parameter
                        resultMap.remove(excludedKey)
                    }
                }
                is Map<*, *> -> { // If value is a map, then we include the value of the field based on the value of the map itself
                    val excludeSubMap = excludeValue as Map<String, Any?>
                    // A nested rule is ignored when the stored value is not a map.
                    val subMap = resultMap[excludedKey] as? Map<String, Any>
                    if (subMap != null) {
                        resultMap[excludedKey] = subMap.exclude(excludeSubMap)
                    }
                }
            }
        }
    }

    return resultMap.toMap()
}

@Keep
internal fun Map<String, Any?>.includeOnly(includedKeyMap: Map<String, Any?>): Map<String, Any?> {
    val resultMap: MutableMap<String, Any?> = mutableMapOf()

    includedKeyMap.forEach { (includedKey, includeValue) ->
        if (keys.contains(includedKey)) { // If the current data has the parameter we need to include
            when (includeValue) {
                is Boolean -> { // If value is a boolean, then we include it or nor based on its value
                    if (includeValue) {
                        resultMap[includedKey] = this[includedKey]
                    }
                }
                is Map<*, *> -> { // If value is a map, then we include the value of the field based on the value of the map itself
                    val includeSubMap = includeValue as Map<String, Any?>
                    // When the stored value is not a map, a nested rule drops the key entirely.
                    val subMap = this[includedKey] as? Map<String, Any>
                    if (subMap != null) {
                        resultMap[includedKey] = subMap.includeOnly(includeSubMap)
                    }
                }
            }
        }
    }

    return resultMap.toMap()
}

@Keep
internal fun Map<String, Any?>.removeNulls() : Map<String, Any> {
    return this.mapNotNull { (key, value) ->
        when (value) {
            null -> null
            is Map<*, *> -> key to (value as Map<String, Any?>).removeNulls()
            is Collection<*> -> {
                val cleanedCollection = (value as Collection<Any?>).removeNulls()
                if (cleanedCollection.isNotEmpty()) key to cleanedCollection else null
            }
            is Array<*> -> {
                val cleanedCollection = value.toList().removeNulls()
                // Arrays come back as Array<Any> after cleaning, not as lists.
                if (cleanedCollection.isNotEmpty()) key to cleanedCollection.toTypedArray() else null
            }
            else -> key to value
        }
    }.toMap()
}

@Keep
internal fun Collection<Any?>.removeNulls() : Collection<Any> {
    // A nested collection that is empty after cleaning is removed from its parent.
    return this.mapNotNull { value ->
        when (value) {
            null -> null
            is Map<*, *> -> (value as Map<String, Any?>).removeNulls()
            is Collection<*> -> (value as Collection<Any?>).removeNulls().ifEmpty { null }
            is Array<*> -> value.toList().removeNulls().ifEmpty { null }?.toTypedArray()
            else -> value
        }
    }
}
