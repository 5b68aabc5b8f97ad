/*
 * Turns an implementing object into a nested map by reflection: toMap reads each member property,
 * while convertMap and convertCollection recurse through values, calling toMap on nested
 * convertible objects. Enums become their names, maps stay maps with converted values, and
 * collections become lists.
 */
package fm.backtracks.analytics.android.data

import androidx.annotation.Keep
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties

interface MapConvertible {

    @Keep
    fun toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        // Reflects over the runtime class, so properties of the concrete implementing class are
        // included, not only those of this interface.
        val properties = this::class.memberProperties
        properties.forEach {
            val value = when {
                // Branch order matters: a property typed as a MapConvertible is nested first,
                // before the Enum and Collection checks and the map conversion.
                it.returnType.isSubtypeOf(
                    MapConvertible::class.createType(nullable = true)
                ) -> {
                    (it.getter.call(this) as? MapConvertible)?.toMap()
                }
                // The star projection and nullable type let any enum property match, including a
                // nullable one, which then yields null.
                it.returnType.isSubtypeOf(
                    Enum::class.createType(
                        listOf(KTypeProjection.STAR),
                        nullable = true
                    )
                ) -> {
                    (it.getter.call(this) as? Enum<*>)?.name
                }
                it.returnType.isSubtypeOf(
                    Collection::class.createType(
                        listOf(KTypeProjection.STAR),
                        nullable = true
                    )
                ) -> {
                    (it.getter.call(this) as? Collection<*>)?.let(this::convertCollection)
                }
                else -> {
                    // Other values go in unchanged, including nulls; a map is converted whatever
                    // its declared type (Map<String, Any>, Map<String, Any?>? or Any).
                    it.getter.call(this).let { value -> if (value is Map<*, *>) convertMap(value) else value }
                }
            }

            // A property whose converted value is null still stores its key with a null value.
            map[it.name] = value
        }

        return map
    }

    /**
     * Keys are copied unchanged, and null values are kept, unlike in convertCollection.
     */
    private fun convertMap(from: Map<*, *>): Map<Any?, Any?> {
        val map = mutableMapOf<Any?, Any?>()
        from.entries.forEach {
            map[it.key] = when (val value = it.value) {
                is MapConvertible -> value.toMap()
                is Enum<*> -> value.name
                is Collection<*> -> convertCollection(value)
                is Map<*, *> -> convertMap(value)
                else -> value
            }
        }
        return map
    }

    /**
     * Any collection, a Set included, comes back as a list in iteration order.
     */
    private fun convertCollection(from: Collection<*>): Collection<Any?> {
        val list = mutableListOf<Any?>()
        from.forEach {
            val newValue = when (it) {
                is MapConvertible -> it.toMap()
                is Enum<*> -> it.name
                is Collection<*> -> convertCollection(it)
                is Map<*, *> -> convertMap(it)
                else -> it
            }

            // Null elements are dropped, so a list of a convertible object, null and an enum X
            // becomes [its map, "X"].
            if (newValue != null) {
                list.add(newValue)
            }
        }
        return list
    }
}
