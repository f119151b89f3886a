/*
 * Runs TripRepository through the trip lifecycle (start, pause, resume, complete, discard, rename,
 * delete and merge) on the database FreshApp prepares. Times are passed as plain millisecond
 * values, so elapsed spans and end times can be checked exactly. Results are read back through
 * repo and the trip, segment and point DAOs.
 */
package com.jalderia.data

import com.jalderia.FreshApp
import com.jalderia.db
import com.jalderia.recordRide
import com.jalderia.repo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRepositoryTest {
    @get:Rule val fresh = FreshApp()

    @Test fun startOpensTripAndSegmentAndAdoptsTheActiveTrip() = runBlocking {
        val started = repo.startTrip(1_000)
        // A second start while a trip is active returns the same handle instead of opening another
        // trip.
        assertEquals(started, repo.startTrip(2_000))
        val trip = repo.activeTrip()!!
        assertEquals(TripState.RECORDING, trip.state)
        assertEquals(started.initialSegmentId, repo.openSegment()!!.id)
    }

    @Test fun pauseThenResumeOpensASecondSegmentOfTheSameTrip() = runBlocking {
        val started = repo.startTrip(1_000)
        // Pausing closes the open segment at 5 000 ms, so openSegment then returns null.
        repo.pauseTrip(5_000)
        assertEquals(TripState.PAUSED, repo.activeTrip()!!.state)
        assertNull(repo.openSegment())

        val resumed = repo.resumeTrip(9_000)!!
        assertEquals(started.tripId, resumed.tripId)
        // Resuming keeps the trip id but opens a fresh segment.
        assertNotEquals(started.initialSegmentId, resumed.initialSegmentId)
        assertEquals(TripState.RECORDING, repo.activeTrip()!!.state)
        // The first segment ends at the pause time and the second is still open.
        assertEquals(listOf(5_000L, null), repo.segmentsForTrip(started.tripId).map { it.endedAt })
    }

    @Test fun completeClosesTheTripAndListsItAmongCompletedNewestFirst() = runBlocking {
        val older = recordRide(1_000)
        val started = repo.startTrip(50_000)
        // completeTrip returns the id of the trip it closed.
        assertEquals(started.tripId, repo.completeTrip(60_000))

        assertNull(repo.activeTrip())
        val trip = repo.tripById(started.tripId)!!
        assertEquals(TripState.COMPLETED, trip.state)
        // Elapsed time is 60 000 − 50 000 = 10 000 ms for this single segment.
        assertEquals(10_000L, trip.elapsedMillis)
        assertEquals(60_000L, repo.segmentsForTrip(started.tripId).single().endedAt)
        // The trip started at 50 000 ms is listed before the one started at 1 000 ms.
        assertEquals(listOf(started.tripId, older), repo.observeCompletedTrips().first().map { it.id })
    }

    @Test fun discardDeletesTheActiveTripWithItsPoints() = runBlocking {
        val kept = recordRide(1_000)
        val started = repo.startTrip(50_000)
        db.trackPointDao().insertPoint(
            TrackPoint(tripId = started.tripId, segmentId = started.initialSegmentId, timestamp = 50_000,
                latitude = 45.0, longitude = 7.0, speedKmh = 10f, altitudeM = 0.0),
        )
        // Discard reports true when it removed an active trip.
        assertEquals(true, repo.discardTrip())

        assertNull(repo.tripById(started.tripId))
        assertEquals(0, db.trackPointDao().countForTrip(started.tripId))
        // With nothing active, a second discard reports false.
        assertEquals(false, repo.discardTrip())
        // The completed ride's three points are untouched.
        assertEquals(3, db.trackPointDao().countForTrip(kept))
    }

    @Test fun renameTrimsAndABlankNameClearsIt() = runBlocking {
        val id = recordRide(1_000)
        repo.renameTrip(id, "  Evening loop ")
        assertEquals("Evening loop", repo.tripById(id)!!.name)
        // A name that is all spaces clears the name to null.
        repo.renameTrip(id, "   ")
        assertNull(repo.tripById(id)!!.name)
    }

    @Test fun deleteTakesSegmentsAndPointsWithTheTrip() = runBlocking {
        val id = recordRide(1_000)
        repo.deleteTrip(id)
        assertNull(repo.tripById(id))
        // Deleting a trip also removes its segments and its points.
        assertEquals(0, db.segmentDao().countForTrip(id))
        assertEquals(0, db.trackPointDao().countForTrip(id))
    }

    @Test fun mergeKeepsTheEarlierTripWithBothRidesAndRecomputedTotals() = runBlocking {
        val earlier = recordRide(1_000)
        // Four points make three legs, against two legs for the earlier three-point ride.
        val later = recordRide(100_000, points = 4)
        repo.renameTrip(later, "Later")
        // oneRide covers two legs, so a single leg is oneRide / 2.
        val oneRide = repo.tripById(earlier)!!.distanceM

        // Even with the later trip passed first, the earlier trip's id is the one kept.
        assertEquals(earlier, repo.mergeTrips(later, earlier))

        assertNull(repo.tripById(later))
        val merged = repo.tripById(earlier)!!
        // The earlier trip had no name, so the merged trip takes the later one's name.
        assertEquals("Later", merged.name)
        assertEquals(104_000L, merged.endedAt)
        assertEquals(2, db.segmentDao().countForTrip(earlier))
        // 3 + 4 points, kept in two segments.
        assertEquals(7, merged.pointCount)
        // 2 legs + 3 legs, nothing across the join between the rides.
        assertEquals(oneRide * 5 / 2, merged.distanceM, 0.01)
    }

    @Test fun mergeRefusesTheSameTripAMissingTripOrAnActiveOne() = runBlocking {
        val done = recordRide(1_000)
        val active = repo.startTrip(50_000).tripId
        // Merging a trip with itself, with an id that doesn't exist (999), or with an active trip
        // returns null and leaves the data unchanged.
        assertNull(repo.mergeTrips(done, done))
        assertNull(repo.mergeTrips(done, 999))
        assertNull(repo.mergeTrips(done, active))
        assertEquals(3, db.trackPointDao().countForTrip(done))
        assertEquals(TripState.RECORDING, repo.tripById(active)!!.state)
    }
}
