/*
 * Holds descriptive metadata for one media item and converts it to a map or list of keys, renaming
 * publisherId and publisherUrl to publisher_id and publisher_url. overrideProperties takes a
 * properties map, reads its "media" entry and returns a copy with matching keys replaced. It
 * accepts only the names that getJsonKeys returns, so the renamed keys are the ones that take
 * effect. safeCopy merges two instances field by field, and the receiver's values win. hasData
 * reports whether a subset of the fields carries anything.
 */
package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * Every field is nullable except tags, which is a list that may be empty. The last five fields
 * default to null, so callers can leave them out.
 */
data class MediaData (
    val author: String?,
    val title: String?,
    val publisher: String?,
    val publisherUrl: String?,
    val publisherId: String?,
    val series: MediaSeries?,
    val season: MediaSeason?,
    val episode: MediaEpisode?,
    val station: MediaStation?,
    val tags: List<String>,
    val duration: Long?,
    val src: String?,
    val guid: String?,
    val type: String?,
    val uuid: String? = null,
    val barcode: String? = null,
    val isrc: String? = null,
    val iswc: String? = null,
    val org_uuid: String? = null
): MapConvertible, MetaData {
    /**
     * Takes the map built by MapConvertible's default toMap and renames only two keys. For
     * example, an entry keyed "publisherId" comes out as "publisher_id". All other keys and all
     * values pass through unchanged.
     */
    override fun toMap(): Map<String, Any?> {
        return super<MapConvertible>.toMap().mapKeys {
            when (it.key) {
                "publisherId" -> {
                    "publisher_id"
                }
                "publisherUrl" -> {
                    "publisher_url"
                }
                else -> {
                    it.key
                }
            }
        }
    }
    /**
     * Applies the same renaming as toMap to the MetaData key list. overrideProperties checks
     * incoming keys against this list, so an override must say "publisher_url", not
     * "publisherUrl".
     */
    override fun getJsonKeys(): List<String> {
        return super<MetaData>.getJsonKeys().map {
            when (it) {
                "publisherId" -> {
                    "publisher_id"
                }
                "publisherUrl" -> {
                    "publisher_url"
                }
                else -> {
                    it
                }
            }
        }
    }
    /**
     * Returns this unchanged when properties has no "media" entry or that entry is not a map.
     * Otherwise each accepted key replaces its field only if the value casts to the field's type.
     * A null or wrongly typed value leaves the field as it was.
     */
    internal fun overrideProperties(properties: Map<String, Any?>): MediaData {

        val newMediaData = properties["media"]

        if(newMediaData !is Map<*, *>) {
            return this
        }

        // Each matching key reassigns this variable with a further copy, so every override builds
        // on the ones before it.
        var returnedNewMediaData: MediaData = this.copy()
        val jsonKeys = getJsonKeys()

        newMediaData.forEach {
            val key = it.key
            val value = it.value

            // Keys that are not in the JSON key list are skipped silently, as are keys in the list
            // that have no branch below.
            if(jsonKeys.contains(key)) {
                when(key) {
                    "author" -> {
                        val newAuthor = value as? String
                        if(newAuthor != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(author = newAuthor)
                        }
                    }
                    "title" -> {
                        val newTitle = value as? String
                        if(newTitle != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(title = newTitle)
                        }
                    }
                    "publisher" -> {
                        val newPublisher = value as? String
                        if(newPublisher != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(publisher = newPublisher)
                        }
                    }
                    "publisher_url" -> {
                        val newPublisherUrl = value as? String
                        if(newPublisherUrl != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(publisherUrl = newPublisherUrl)
                        }
                    }
                    "publisher_id" -> {
                        val newPublisherId = value as? String
                        if(newPublisherId != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(publisherId = newPublisherId)
                        }
                    }
                    "series" -> {
                        // Passes the receiver's current series and the submap to the MediaSeries
                        // helper. If the value is not a map, it passes an empty map instead. A
                        // null result keeps the existing series. The season, episode and station
                        // branches below follow the same pattern with their own types.
                        val newSeries =
                            MediaSeries.overrideProperties(series, value as? Map<String, Any> ?: mapOf())
                        if(newSeries != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(series = newSeries)
                        }
                    }
                    "season" -> {
                        val newSeason =
                            MediaSeason.overrideProperties(season, value as? Map<String, Any> ?: mapOf())
                        if (newSeason != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(season = newSeason)
                        }
                    }
                    "episode" -> {
                        val newEpisode =
                            MediaEpisode.overrideProperties(episode, value as? Map<String, Any> ?: mapOf())
                        if (newEpisode != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(episode = newEpisode)
                        }
                    }
                    "station" -> {
                        val newStation =
                            MediaStation.overrideProperties(station, value as? Map<String, Any> ?: mapOf())
                        if(newStation != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(station = newStation)
                        }
                    }
                    "tags" -> {
                        // The generic cast checks only that the value is a List. Because of type
                        // erasure, the elements are not checked to be Strings.
                        val newTags = value as? List<String>
                        if (newTags != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(tags = newTags)
                        }
                    }
                    "duration" -> {
                        // Only a boxed Long sets the duration. An Int value such as 5 fails this
                        // cast, so the duration stays unchanged.
                        val newDuration = value as? Long
                        if (newDuration != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(duration = newDuration)
                        }
                    }
                    "src" -> {
                        val newSrc = value as? String
                        if (newSrc != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(src = newSrc)
                        }
                    }
                    "guid" -> {
                        val newGuid = value as? String
                        if (newGuid != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(guid = newGuid)
                        }
                    }
                    "type" -> {
                        val newType = value as? String
                        if (newType != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(type = newType)
                        }
                    }
                    "uuid" -> {
                        val newUuid = value as? String
                        if (newUuid != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(uuid = newUuid)
                        }
                    }
                    "barcode" -> {
                        val newBarcode = value as? String
                        if (newBarcode != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(barcode = newBarcode)
                        }
                    }
                    "isrc" -> {
                        val newIsrc = value as? String
                        if (newIsrc != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(isrc = newIsrc)
                        }
                    }
                    "iswc" -> {
                        val newIswc = value as? String
                        if (newIswc != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(iswc = newIswc)
                        }
                    }
                    "org_uuid" -> {
                        val newOrgUuid = value as? String
                        if (newOrgUuid != null) {
                            returnedNewMediaData = returnedNewMediaData.copy(org_uuid = newOrgUuid)
                        }
                    }
                    else -> {}
                }
            }
        }
        return returnedNewMediaData
    }

    /**
     * Merges with mediaData, and the receiver's value takes priority. The five leading string
     * fields fall back to mediaData when they are null or empty. So author "" and mediaData.author
     * "A" give "A". The later scalar fields fall back only on null, so src "" stays "".
     */
    fun safeCopy(mediaData: MediaData): MediaData {

        val newAuthor = if(author.isNullOrEmpty()) mediaData.author else author
        val newTitle = if(title.isNullOrEmpty()) mediaData.title else title
        val newPublisher = if(publisher.isNullOrEmpty()) mediaData.publisher else publisher
        val newPublisherUrl = if(publisherUrl.isNullOrEmpty()) mediaData.publisherUrl else publisherUrl
        val newPublisherId = if(publisherId.isNullOrEmpty()) mediaData.publisherId else publisherId
        val newSeries = series ?: mediaData.series
        val newSeason = season ?: mediaData.season
        val newEpisode = episode ?: mediaData.episode
        // When both instances have a station, they are merged field by field through
        // MediaStation.safeCopy. Otherwise whichever station is non-null is used, or null if
        // neither is.
        val newStation =
            if (station != null && mediaData.station != null) {
                station.safeCopy(mediaData.station)
            } else {
                station ?: mediaData.station
            }
        // An empty tag list counts as absent, so the other instance's tags are used.
        val newTags = if(tags.isEmpty()) mediaData.tags else tags
        val newDuration = duration ?: mediaData.duration
        val newSrc = src ?: mediaData.src
        val newGuid = guid ?: mediaData.guid
        val newType = type ?: mediaData.type
        val newUuid = uuid ?: mediaData.uuid
        val newBarcode = barcode ?: mediaData.barcode
        val newIsrc = isrc ?: mediaData.isrc
        val newIswc = iswc ?: mediaData.iswc
        val newOrgUuid = org_uuid ?: mediaData.org_uuid

        return MediaData(
            newAuthor, newTitle, newPublisher, newPublisherUrl, newPublisherId,
            newSeries, newSeason, newEpisode, newStation,
            newTags, newDuration, newSrc, newGuid, newType, newUuid,
            newBarcode, newIsrc, newIswc, newOrgUuid
        )
    }
    /**
     * Only series, author, title, publisher, duration, type and src are checked. A duration counts
     * only when it is positive. An instance with just guid, episode or tags set, or with a
     * duration of 0, returns false.
     */
    fun hasData(): Boolean {
        return series != null || author != null || title != null || publisher != null || (duration ?: 0) > 0 || type != null || src != null
    }
}
