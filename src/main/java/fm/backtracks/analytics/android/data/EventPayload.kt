/*
 * Holds one analytics event with its media, player, app, device, user and location metadata and
 * custom data, and through MapConvertible and MetaData can become a nested map or list its
 * property names.
 */
package fm.backtracks.analytics.android.data

import fm.backtracks.analytics.android.data.metadata.ApplicationMetadata
import fm.backtracks.analytics.android.data.metadata.DeviceMetadata
import fm.backtracks.analytics.android.data.metadata.LocationMetaData
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.util.toIso8601String
import java.util.Date

/**
 * time is set when the payload is built, to the current date formatted by toIso8601String.
 */
data class EventPayload(
    val name: String,
    val media: MediaData?,
    val player: PlayerData?,
    val application: ApplicationMetadata,
    val device: DeviceMetadata,
    val user: UserMetadata,
    val location: LocationMetaData?,
    val customAnalyticsData: Map<String, Any>?,
    val time: String = Date().toIso8601String()
) : MapConvertible, MetaData
