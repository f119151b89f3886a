/*
 * Checks RideStatistics summaries, the live Accumulator, the speed histogram, the elevation
 * profile and the Geo simplify and bounds helpers. It uses hand-built tracks in which fixes 0.001°
 * apart in latitude at longitude 7 make one leg of about 111.195 m. These are plain JUnit tests
 * with no Android runtime.
 */
package com.jalderia.stats

import com.jalderia.Accumulator
import com.jalderia.data.Segment
import com.jalderia.data.TrackPoint
import com.jalderia.geo.Geo
import com.jalderia.geo.LatLon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RideStatisticsTest {
    /** 0.001° of latitude on the Earth's mean radius. */
    private val leg = 111.195

    /**
     * The defaults are 20 km/h and 100 m of altitude, so most fixes count as moving and make no
     * climb.
     */
    private fun point(segment: Long, time: Long, lat: Double, kmh: Float = 20f, alt: Double = 100.0) =
        TrackPoint(tripId = 1, segmentId = segment, timestamp = time, latitude = lat, longitude = 7.0,
            speedKmh = kmh, altitudeM = alt)

    private val track = listOf(
        point(1, 0, 45.000),
        point(1, 1_000, 45.001),
        point(1, 21_000, 45.002), // a 20 s gap: distance, no moving time
        point(1, 22_000, 45.003, kmh = 1f), // below 1.5 km/h: no moving time
        point(2, 100_000, 46.000), // a new segment: nothing across the break
        point(2, 101_000, 46.001),
    )

    @Test fun computeCountsDistanceAndMovingTimeOnlyInsideSegments() {
        val closed = listOf(Segment(1, 1, 0, 22_000), Segment(2, 1, 100_000, 101_000))
        val summary = RideStatistics.compute(track, closed)

        // Segment 1 has three legs and segment 2 has one. Moving time is only 0→1 000 and 100
        // 000→101 000, so 2 000 ms.
        assertEquals(4 * leg, summary.distanceM, 0.01)
        assertEquals(2_000L, summary.movingMillis)
        assertEquals(20f, summary.maxSpeedKmh)
        // Elapsed is the sum of the segment spans, 22 000 + 1 000 = 23 000 ms, and stopped is 23
        // 000 − 2 000.
        assertEquals(23_000L, summary.elapsedMillis)
        assertEquals(21_000L, summary.stoppedMillis)
        assertEquals(6, summary.pointCount)
        // With a segment still open, elapsed falls back to the span of the fixes.
        assertEquals(101_000L, RideStatistics.compute(track, listOf(Segment(1, 1, 0))).elapsedMillis)
        // An empty list gives the EMPTY summary.
        assertEquals(RideSummary.EMPTY, RideStatistics.compute(emptyList()))
    }

    @Test fun elevationIgnoresNoiseUnderThreeMetresAndFlushesTheFinalClimb() {
        val altitudes = listOf(100.0, 101.0, 99.5, 102.0, 106.0, 104.5, 100.0, 102.0)
        val points = altitudes.mapIndexed { i, alt -> point(1, i * 1_000L, 45.0, alt = alt) }
        val summary = RideStatistics.compute(points)
        // The expected values are 6 m up to the 106 m peak plus the final 2 m rise, giving 8 m of
        // gain, and 6 m down from 106 to 100 m of loss.
        assertEquals(8.0, summary.elevationGainM, 1e-9)
        assertEquals(6.0, summary.elevationLossM, 1e-9)
    }

    @Test fun accumulatorAddsNothingAcrossASegmentChangeAndGoesOnFromRestoredTotals() {
        val accumulator = Accumulator()
        // The first two fixes give one leg, 1 000 ms of moving time and two points.
        accumulator.fold(track.take(2))
        accumulator.onSegmentChanged()
        // This fix at 50° is hundreds of kilometres away, but it follows a segment change, so no
        // distance is added. Its speed of 30 km/h still raises the maximum.
        accumulator.fold(listOf(point(1, 2_000, 50.0, kmh = 30f, alt = 102.0)))
        assertEquals(leg, accumulator.distanceM, 0.01)
        assertEquals(1_000L, accumulator.movingMillis)
        assertEquals(3, accumulator.pointCount)
        assertEquals(30f, accumulator.maxSpeedKmh)
        // A rise still held back by the hysteresis shows in the live gain.
        assertEquals(2.0, accumulator.elevationGain(), 1e-9)

        val last = point(3, 10_000, 45.0)
        // These values replace the running totals with stored ones: 1 000 m, 5 000 ms, 25 km/h, 50
        // m of gain and 10 points, with the given fix as the last one.
        accumulator.restore(1_000.0, 5_000, 25f, 50.0, 10, last)
        accumulator.fold(listOf(point(3, 11_000, 45.001, alt = 101.0)))
        // The next fix is one leg and one second after the restored last fix, so it builds on the
        // restored values.
        assertEquals(1_000 + leg, accumulator.distanceM, 0.01)
        assertEquals(6_000L, accumulator.movingMillis)
        assertEquals(11, accumulator.pointCount)
        // The new fix is at 20 km/h, so the restored maximum of 25 stays.
        assertEquals(25f, accumulator.maxSpeedKmh)
        assertEquals(50.0, accumulator.elevationGain(), 1e-9)
    }

    @Test fun speedHistogramCreditsEachGapToTheLaterFixBandAndSkipsRecordingGaps() {
        val points = listOf(
            point(1, 0, 45.0, kmh = 5f),
            point(1, 1_000, 45.0, kmh = 15f),
            point(1, 3_000, 45.0, kmh = 19.9f),
            point(1, 4_000, 45.0, kmh = 27.9f),
            point(1, 30_000, 45.0, kmh = 5f), // a 26 s gap: no credit
        )
        val histogram = RideStatistics.speedHistogram(points)
        // The gaps are 1 000 ms credited at 15 km/h, 2 000 ms at 19.9 km/h and 1 000 ms at 27.9
        // km/h. That gives 3 000 ms in the 10–20 band and 1 000 ms in 20–30. The 5 km/h fixes earn
        // nothing, so no 0–10 band appears.
        assertEquals(listOf(SpeedBucket(10, 20, 3_000), SpeedBucket(20, 30, 1_000)), histogram)
        // The label uses an en dash between the band limits.
        assertEquals("10–20", histogram.first().label)
    }

    @Test fun elevationProfileDownsamplesButKeepsTheWholeDistance() {
        val points = (0 until 500).map { i -> point(1, i * 1_000L, 45.0 + i * 0.001, alt = i.toDouble()) }
        val profile = RideStatistics.elevationProfile(points, maxSamples = 200)
        // Expect 201 samples for 500 points with maxSamples 200.
        assertEquals(201, profile.size)
        assertEquals(ElevationSample(0.0, 0.0), profile.first())
        // 499 legs from the first fix to the last, so downsampling drops no distance.
        assertEquals(499 * leg, profile.last().distanceM, 0.5)
        assertEquals(499.0, profile.last().altitudeM, 0.0)
        // On the two-segment track, the profile ends at the same four legs as compute, with
        // nothing added across the break.
        assertEquals(4 * leg, RideStatistics.elevationProfile(track).last().distanceM, 0.01)
    }

    @Test fun simplifyDropsAPointWithinTheToleranceAndKeepsOneBeyondIt() {
        val start = LatLon(45.0, 7.0)
        val end = LatLon(45.002, 7.0)
        // 0.00003° of longitude at 45° is about 2.4 m; 0.0003° about 24 m.
        val near = LatLon(45.001, 7.00003)
        val far = LatLon(45.001, 7.0003)
        // With a 5 m tolerance, the point about 2.4 m off the line is dropped and the one about 24
        // m off is kept.
        assertEquals(listOf(start, end), Geo.simplify(listOf(start, near, end), 5.0))
        assertEquals(listOf(start, far, end), Geo.simplify(listOf(start, far, end), 5.0))
    }

    @Test fun boundsOfOnePointIsDegenerateAndOfSeveralSpansThem() {
        // No points give no bounds.
        assertNull(Geo.bounds(emptyList()))
        val one = Geo.bounds(listOf(LatLon(45.0, 7.0)))!!
        assertTrue(one.isDegenerate)
        assertEquals(45.0, one.centerLat, 0.0)

        val several = Geo.bounds(listOf(LatLon(45.0, 7.2), LatLon(45.4, 7.0), LatLon(45.2, 7.6)))!!
        assertEquals(listOf(45.0, 45.4, 7.0, 7.6), listOf(several.minLat, several.maxLat, several.minLon, several.maxLon))
        // The centre is the midpoint of each range: (45.0 + 45.4) / 2 and (7.0 + 7.6) / 2.
        assertEquals(45.2, several.centerLat, 1e-9)
        assertEquals(7.3, several.centerLon, 1e-9)
        assertTrue(!several.isDegenerate)
    }
}
