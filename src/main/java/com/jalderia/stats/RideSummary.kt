package com.jalderia.stats

import kotlin.math.max

/** The headline metrics of a ride. All derived from points. */
data class RideSummary(
    val distanceM: Double = 0.0,
    val elapsedMillis: Long = 0L,
    /** Time spent above the stopped-speed threshold. */
    val movingMillis: Long = 0L,
    val maxSpeedKmh: Float = 0f,
    /** Average over *moving* time only, so pauses don't drag the average down. */
    val avgMovingSpeedKmh: Float = 0f,
    val elevationGainM: Double = 0.0,
    val elevationLossM: Double = 0.0,
    val pointCount: Int = 0
) {
    /**
     * Clamped at zero because moving time and elapsed time come from different sources and moving
     * can exceed elapsed.
     */
    val stoppedMillis: Long get() = max(0L, elapsedMillis - movingMillis)

    companion object {
        // Returned by compute for an empty track; all fields are zero.
        val EMPTY = RideSummary()
    }
}
