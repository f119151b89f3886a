/*
 * Aggregate figures over stored track points, plus a derived ride duration.
 */
package com.jalderia

/**
 * Summary stats over the locally stored track points.
 */
data class RideStats(
    val pointCount: Int,
    val maxSpeedKmh: Float,
    val avgSpeedKmh: Float,
    val firstTimestamp: Long,
    val lastTimestamp: Long,
    val pendingUpload: Int,
) {
    /**
     * With no points this returns 0; for example, timestamps 1000 to 61000 give 60000 ms.
     */
    val durationMillis: Long get() = if (pointCount == 0) 0L else lastTimestamp - firstTimestamp

    companion object {
        val EMPTY = RideStats(0, 0f, 0f, 0L, 0L, 0)
    }
}
