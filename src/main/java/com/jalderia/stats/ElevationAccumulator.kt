package com.jalderia.stats

import com.jalderia.stats.RideStatistics.ELEVATION_HYSTERESIS_M

/**
 * Sums climbs and descents with a hysteresis: a change counts only once the altitude has moved
 * [ELEVATION_HYSTERESIS_M] away from the last counted altitude, so sensor noise adds nothing.
 */
class ElevationAccumulator {
    var gain = 0.0
        private set
    var loss = 0.0
        private set

    /** The last altitude that was counted; changes are measured from here. */
    private var counted: Double? = null
    private var latest: Double? = null

    fun add(altitudeM: Double) {
        latest = altitudeM
        val from = counted ?: run { counted = altitudeM; return }
        val change = altitudeM - from
        if (change >= ELEVATION_HYSTERESIS_M) {
            gain += change
            counted = altitudeM
        } else if (change <= -ELEVATION_HYSTERESIS_M) {
            loss -= change
            counted = altitudeM
        }
    }

    /** Counts the change still held back by the hysteresis. */
    fun finish() {
        val change = pending()
        if (change > 0) gain += change else loss -= change
        counted = latest
    }

    /** Gain plus any rise still held back, leaving the state as it is. */
    fun gainIncludingPending(): Double = gain + maxOf(0.0, pending())

    private fun pending(): Double {
        val from = counted ?: return 0.0
        return (latest ?: from) - from
    }
}
