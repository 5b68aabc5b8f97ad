/*
 * Supplies a new JsonMapper with fixed flags on each call; DEFAULT is one shared factory.
 */
package fm.backtracks.analytics.android

import app.network.json.JsonMapper

class JsonMapperFactory : () -> JsonMapper {
    override fun invoke(): JsonMapper {
        return JsonMapper(true, false)
    }

    companion object {
        val DEFAULT = JsonMapperFactory()
    }
}
