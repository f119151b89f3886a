package com.jalderia

import com.jalderia.data.TrackPoint
import com.jalderia.geo.Geo
import com.jalderia.stats.ElevationAccumulator

/**
 * Folds fixes into distance, moving time, max speed and elevation gain.
 *
 * Distance and moving time are only counted between two fixes of the same segment. Moving time
 * is only credited for gaps within [1ms, 10s] when the later fix is at or above the moving
 * threshold; distance is added regardless of the gap.
 */
class Accumulator {
    var distanceM = 0.0
        private set
    var movingMillis = 0L
        private set
    var maxSpeedKmh = 0f
        private set
    var pointCount = 0
        private set

    private var lastPoint: TrackPoint? = null
    private var elevation = ElevationAccumulator()

    fun fold(points: List<TrackPoint>) {
        for (p in points) {
            pointCount++
            maxSpeedKmh = maxOf(maxSpeedKmh, p.speedKmh)
            elevation.add(p.altitudeM)
            val last = lastPoint
            // The fix is compared with the previous one only inside a segment, so a fix after a
            // segment change or restore with a different segment adds nothing.
            if (last != null && last.segmentId == p.segmentId) {
                distanceM += Geo.haversineMeters(last.latitude, last.longitude, p.latitude, p.longitude)
                // A zero or negative gap (duplicate or out-of-order timestamps) still adds
                // distance but never moving time.
                val gapMs = p.timestamp - last.timestamp
                if (gapMs >= MIN_IN_GAP_MS && gapMs <= MAX_IN_GAP_MS && p.speedKmh >= MOVING_THRESHOLD_KMH) {
                    movingMillis += gapMs
                }
            }
            lastPoint = p
        }
    }

    /**
     * After a restore, gain is the persisted total plus whatever the fresh elevation accumulator
     * has gathered since.
     */
    fun elevationGain(): Double = restoredElevationM + elevation.gainIncludingPending()
    private var restoredElevationM = 0.0

    /** Forget the last fix so nothing is credited across a segment boundary. */
    fun onSegmentChanged() {
        lastPoint = null
    }

    /** Seed from persisted totals. */
    fun restore(
        distanceM: Double,
        movingMillis: Long,
        maxSpeedKmh: Float,
        elevationGainM: Double,
        pointCount: Int,
        lastPoint: TrackPoint?,
    ) {
        this.distanceM = distanceM
        this.movingMillis = movingMillis
        this.maxSpeedKmh = maxSpeedKmh
        this.pointCount = pointCount
        // Keeping the persisted last fix lets the first new fix of the same segment add distance
        // across the restart.
        this.lastPoint = lastPoint
        // The elevation accumulator restarts empty; its earlier gain lives on only in
        // restoredElevationM.
        this.elevation = ElevationAccumulator()
        this.restoredElevationM = elevationGainM
    }

    fun reset() {
        lastPoint = null
        elevation = ElevationAccumulator()
        distanceM = 0.0
        movingMillis = 0L
        maxSpeedKmh = 0f
        pointCount = 0
        restoredElevationM = 0.0
    }
}

/** Speed below this doesn't count as moving time. */
internal const val MOVING_THRESHOLD_KMH = 1.5f

/** Gaps shorter than this are not credited. */
private const val MIN_IN_GAP_MS = 1L

/** Gaps longer than this within a segment are not credited. */
private const val MAX_IN_GAP_MS = 10_000L
