/*
 * Lists the name of each member property of the implementing object's runtime class.
 */
package fm.backtracks.analytics.android.data

import androidx.annotation.Keep
import kotlin.reflect.full.memberProperties

interface MetaData {

    @Keep
    fun getJsonKeys(): List<String> =
        this::class.memberProperties.map { it.name }
}
