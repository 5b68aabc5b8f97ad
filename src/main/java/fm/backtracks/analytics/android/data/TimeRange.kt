package fm.backtracks.analytics.android.data

/**
 * A time range.
 *
 * @property start start time
 * @property end end time
 */
data class TimeRange(
    val start: Long,
    val end: Long
) {

    /**
     * Length of the range, 0 when the end is not after the start.
     */
    val length: Long
        get() = if (end > start) end - start else 0L
}
