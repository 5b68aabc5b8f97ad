package fm.backtracks.analytics.android.data

import java.util.Date

data class Event(
    val id: String,
    val opaId: String,
    val json: String,
    var uploaded: Boolean = false,
    val trackerId: String,
    val uploadUrl: String? = null,
    val requestHeaders: Map<String, String>? = null,
    val gZipEnabled: Boolean = false,
    var stored: Boolean,
    val creationDate: Date = Date(System.currentTimeMillis()),
) {

    /**
     * Equality uses only id, trackerId, uploadUrl and opaId, so two events differing in json,
     * flags or dates are equal; hashCode uses the same four fields.
     */
    override fun equals(other: Any?): Boolean {
        val event = other as? Event

        return if (event != null) {
            id == event.id && trackerId == event.trackerId && uploadUrl == event.uploadUrl && opaId == event.opaId
        } else {
            super.equals(other)
        }
    }

    override fun hashCode() = listOf(id, trackerId, uploadUrl, opaId).hashCode()
}
