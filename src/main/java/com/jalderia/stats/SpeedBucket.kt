package com.jalderia.stats

/**
 * One bucket of the speed histogram: the total moving-time spent in the
 * [fromKmh]–[toKmh) band.
 */
data class SpeedBucket(val fromKmh: Int, val toKmh: Int, val millis: Long) {
    /**
     * The en dash matches the band labels in the histogram documentation; toKmh is exclusive.
     */
    val label: String get() = "$fromKmh–$toKmh"
}
