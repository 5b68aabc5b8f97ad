/*
 * Immutable location record with required latitude and longitude and nullable city, region,
 * country code and country names, usable wherever MapConvertible or MetaData is expected.
 */
package fm.backtracks.analytics.android.data.metadata

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

data class LocationMetaData(val latitude: Double,
                            val longitude: Double,
                            val city: String?,
                            val region: String?,
                            val countryCode: String?,
                            val country: String?): MapConvertible, MetaData
