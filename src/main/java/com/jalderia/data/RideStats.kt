/*
 * Holds one trip's aggregates over its track points, in the shape of the row that observeTripStats
 * emits.
 */
package com.jalderia.data

data class RideStats(
    val pointCount: Int,
    val maxSpeedKmh: Float,
    val avgSpeedKmh: Float,
    val firstTimestamp: Long,
    val lastTimestamp: Long,
    val pendingUpload: Int,
) {
    /**
     * Zero points gives 0. For example, first 1000 and last 61000 give 60000 ms.
     */
    val durationMillis: Long
        get() = if (pointCount == 0) 0L else lastTimestamp - firstTimestamp

    companion object {
        val EMPTY = RideStats(
            pointCount = 0,
            maxSpeedKmh = 0f,
            avgSpeedKmh = 0f,
            firstTimestamp = 0L,
            lastTimestamp = 0L,
            pendingUpload = 0,
        )
    }
}
