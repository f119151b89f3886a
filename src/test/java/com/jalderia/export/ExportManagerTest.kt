/*
 * Checks that ExportManager writes a trip as GPX or CSV into the cache's exports folder and
 * returns a content URI for it. export() builds a ride of two segments, writes it, and returns
 * both the file on disk and the bytes read back through the content resolver, so each test can
 * check the shared copy matches the file. The label is full of XML special characters so the GPX
 * escaping can be checked.
 */
package com.jalderia.export

import com.jalderia.FreshApp
import com.jalderia.app
import com.jalderia.db
import com.jalderia.data.TrackPoint
import com.jalderia.repo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportManagerTest {
    @get:Rule val fresh = FreshApp()

    /** A ride of two segments, two fixes in the first and one in the second. */
    private fun twoSegmentRide(): Long = runBlocking {
        val first = repo.startTrip(1_000)
        // Latitude grows with time: a fix at 1 000 ms sits at 45.001, one at 2 000 ms at 45.002
        // and one at 10 000 ms at 45.01.
        fun fix(segment: Long, time: Long) = TrackPoint(tripId = first.tripId, segmentId = segment, timestamp = time,
            latitude = 45.0 + time / 1e6, longitude = 7.0, speedKmh = 18f, altitudeM = 250.5, accuracyM = 4f)
        db.trackPointDao().insertPoints(listOf(fix(first.initialSegmentId, 1_000), fix(first.initialSegmentId, 2_000)))
        // Pausing closes the first segment and resuming opens the second, so the fixes before and
        // after belong to different segments.
        repo.pauseTrip(3_000)
        val second = repo.resumeTrip(10_000)!!
        db.trackPointDao().insertPoint(fix(second.initialSegmentId, 10_000))
        repo.completeTrip(11_000)
        // runBlocking returns the trip id as the value of its last expression.
        first.tripId
    }

    /**
     * The exports folder is expected to hold exactly one file, so each test calls this only once.
     */
    private fun export(format: ExportFormat): Pair<File, ByteArray> = runBlocking {
        val id = twoSegmentRide()
        val uri = ExportManager.write(app, repo.tripById(id)!!, repo.segmentsForTrip(id), repo.pointsForTrip(id),
            "Ride <to> \"Tom & Jo's\"", "2026-08-01-0730", format)
        assertEquals("content", uri.scheme)
        val file = File(app.cacheDir, "exports").listFiles()!!.single()
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        file to shared
    }

    @Test fun gpxHoldsOneTrackSegmentPerSegmentAndTheEscapedLabel() {
        val (file, shared) = export(ExportFormat.GPX)
        assertTrue(file.name.endsWith(".gpx"))
        assertArrayEquals(file.readBytes(), shared)
        val gpx = String(shared)
        // Each of <, >, ", & and ' comes out as its XML entity.
        assertTrue(gpx.contains("<name>Ride &lt;to&gt; &quot;Tom &amp; Jo&apos;s&quot;</name>"))
        val segments = gpx.split("<trkseg>").drop(1)
        // Splitting each segment chunk on "<trkpt" gives one piece more than the number of points,
        // which here is 2 and then 1.
        assertEquals(listOf(2, 1), segments.map { it.split("<trkpt").size - 1 })
        // The first fix at 1 000 ms is at latitude 45.001 and is written as one second past the
        // epoch in UTC.
        assertTrue(segments[0].contains("<trkpt lat=\"45.001\" lon=\"7.0\"><ele>250.5</ele><time>1970-01-01T00:00:01Z</time>"))
    }

    @Test fun csvHoldsAHeaderAndOneRowPerPoint() {
        val (file, shared) = export(ExportFormat.CSV)
        assertTrue(file.name.endsWith(".csv"))
        assertArrayEquals(file.readBytes(), shared)
        val rows = String(shared).trimEnd().lines()
        assertEquals("time,segment,latitude,longitude,speed_kmh,altitude_m,accuracy_m,bearing_deg", rows[0])
        // One header row plus three point rows.
        assertEquals(4, rows.size)
        // The last row is the fix at 10 000 ms, ten seconds after the epoch.
        assertEquals("1970-01-01T00:00:10Z", rows[3].substringBefore(','))
    }

    @Test fun clearCacheEmptiesTheExportsFolder() {
        export(ExportFormat.CSV)
        ExportManager.clearCache(app)
        // The folder itself remains after clearing, since listFiles returns an empty array rather
        // than null.
        assertEquals(0, File(app.cacheDir, "exports").listFiles()!!.size)
    }
}
