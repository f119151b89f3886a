package com.jalderia.stats

import com.jalderia.MOVING_THRESHOLD_KMH
import com.jalderia.data.Segment
import com.jalderia.data.TrackPoint
import com.jalderia.geo.Geo
import kotlin.math.roundToInt

/**
 * Pure post-processing: turns the recorded [TrackPoint] stream into a [RideSummary] plus the
 * raw series the charts render ([speedHistogram], [elevationProfile]).
 *
 * Elevation gain/loss uses a fixed hysteresis and every input iteration has a stable order,
 * so the same track always yields the same numbers.
 */
object RideStatistics {

    /**
     * Altitude changes smaller than this (meters) are treated as sensor noise.
     */
    const val ELEVATION_HYSTERESIS_M = 3.0

    /**
     * Two consecutive fixes further apart in time than this are treated as a recording gap:
     * the interval between them contributes no duration.
     */
    const val MAX_SAMPLE_GAP_MILLIS = 10_000L

    fun compute(points: List<TrackPoint>, segments: List<Segment> = emptyList()): RideSummary {
        if (points.isEmpty()) return RideSummary.EMPTY

        var distance = 0.0
        var movingMillis = 0L
        var maxSpeed = 0f

        val elevation = ElevationAccumulator()

        // Pass per segment: gaps must never span a pause/resume boundary, nor read as "elapsed".
        for (segmentPoints in points.groupBy { it.segmentId }.values) {
            var previous: TrackPoint? = null
            for (point in segmentPoints) {
                maxSpeed = maxOf(maxSpeed, point.speedKmh)
                elevation.add(point.altitudeM)

                val prev = previous
                if (prev != null) {
                    distance += Geo.haversineMeters(prev.latitude, prev.longitude, point.latitude, point.longitude)
                    val dt = point.timestamp - prev.timestamp
                    // Only trust the interval when it looks like a contiguous recording.
                    if (dt in 1..MAX_SAMPLE_GAP_MILLIS && point.speedKmh >= MOVING_THRESHOLD_KMH) {
                        movingMillis += dt
                    }
                }
                previous = point
            }
        }
        // Flushes any change still held back by the hysteresis, so gain and loss include the final
        // climb or descent.
        elevation.finish()

        val elapsed = elapsedFor(points, segments)
        // Example: 12,000 m over 1,800,000 ms is 12 km / 0.5 h = 24 km/h; zero moving time yields
        // 0 rather than dividing by zero.
        val avgMoving = if (movingMillis > 0) {
            val hours = movingMillis / 3_600_000.0
            ((distance / 1000.0) / hours).toFloat()
        } else 0f

        return RideSummary(
            distanceM = distance,
            elapsedMillis = elapsed,
            movingMillis = movingMillis,
            maxSpeedKmh = maxSpeed,
            avgMovingSpeedKmh = avgMoving,
            elevationGainM = elevation.gain,
            elevationLossM = elevation.loss,
            pointCount = points.size
        )
    }

    /**
     * Elapsed time is the sum of closed segment spans (exact, gap-immune) when every segment
     * is closed, else the point-timestamp span as a fallback.
     */
    private fun elapsedFor(points: List<TrackPoint>, segments: List<Segment>): Long {
        // A segment with a null endedAt maps to nothing, so the size check below detects an open
        // segment.
        val closedSpan = segments.mapNotNull { it.endedAt?.minus(it.startedAt) }
        // Segment spans are used only when every segment has an end time; one open segment drops
        // to the timestamp span, which also counts time between segments.
        if (closedSpan.isNotEmpty() && closedSpan.size == segments.size) return closedSpan.sum()
        val first = points.minOfOrNull { it.timestamp } ?: return 0
        val last = points.maxOfOrNull { it.timestamp } ?: first
        return (last - first).coerceAtLeast(0)
    }

    /**
     * Time spent at each [bucketKmh]-km/h speed band ("10–20", "20–30", …), in ascending
     * order; only bands with recorded time are included. Uses the same recording-gap rule as
     * [compute] so hours of phone death don't get credited to whatever speed the last good
     * fix happened to be.
     */
    fun speedHistogram(points: List<TrackPoint>, bucketKmh: Int = 10): List<SpeedBucket> {
        if (points.size < 2 || bucketKmh <= 0) return emptyList()
        // Sorted keys give the ascending band order of the result.
        val millisByBucket = sortedMapOf<Int, Long>()
        for (segmentPoints in points.groupBy { it.segmentId }.values) {
            for (i in 1 until segmentPoints.size) {
                val prev = segmentPoints[i - 1]
                val point = segmentPoints[i]
                val dt = point.timestamp - prev.timestamp
                if (dt !in 1..MAX_SAMPLE_GAP_MILLIS) continue // recording gap: no dwell credit
                // The speed of the later fix decides the band; 27.9 km/h with 10 km/h buckets
                // truncates to bucket 2, the 20–30 band.
                val bucket = (point.speedKmh / bucketKmh).toInt()
                millisByBucket[bucket] = (millisByBucket[bucket] ?: 0L) + dt
            }
        }
        return millisByBucket.map { (bucket, millis) ->
            SpeedBucket(bucket * bucketKmh, (bucket + 1) * bucketKmh, millis)
        }
    }

    /**
     * Cumulative-distance/altitude samples for the elevation chart. Moving from one segment to
     * the next adds no distance, so the first sample of a new segment sits at the cumulative
     * total accrued so far.
     */
    fun elevationProfile(points: List<TrackPoint>, maxSamples: Int = 200): List<ElevationSample> {
        if (points.isEmpty()) return emptyList()
        if (points.size == 1) return listOf(ElevationSample(0.0, points[0].altitudeM))

        val full = ArrayList<ElevationSample>(points.size)
        var cumulative = 0.0
        var previous: TrackPoint? = null
        // Segments are compared against the previous point only, so a changed id between
        // neighbours adds no distance.
        var previousSegment = points.first().segmentId
        for (point in points) {
            val prev = previous
            if (prev != null) {
                if (point.segmentId == previousSegment) {
                    cumulative += Geo.haversineMeters(
                        prev.latitude, prev.longitude, point.latitude, point.longitude
                    )
                }
                // (New segment: contribute no distance; the new sample simply lands at the
                // cumulative total accrued so far, visually breaking the line.)
            }
            full.add(ElevationSample(cumulative, point.altitudeM))
            previous = point
            previousSegment = point.segmentId
        }
        if (full.size <= maxSamples) return full

        // Downsample evenly but always keep the last point so the full distance is represented.
        val step = full.size.toDouble() / maxSamples
        // Example: 500 samples with maxSamples 200 give step 2.5, picking indices 0, 3, 5, 8 and
        // so on; coerceAtMost keeps rounding inside the list.
        val sampled = (0 until maxSamples).map {
            full[(it * step).roundToInt().coerceAtMost(full.lastIndex)]
        }
        // The result can hold maxSamples + 1 entries, and the last sample may appear twice.
        return sampled + full.last()
    }
}
