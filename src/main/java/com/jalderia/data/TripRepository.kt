package com.jalderia.data

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.jalderia.stats.RideStatistics
import kotlinx.coroutines.flow.Flow

/**
 * Trip / Segment lifecycle and retrieval. The state transitions are driven from here.
 *
 * What this builds on top of the per-entity DAOs:
 *  - At most one [Trip.isActive] Trip at a time: starting while one is already active
 *    **adopts** that trip instead of creating a second recording.
 *  - Pause/resume across segments: a pause closes the open [Segment] and Trip goes to
 *    [TripState.PAUSED]; resume reuses an open Segment or opens a fresh one under the same
 *    Trip.
 *  - Aggregate recompute: replays the Trip's TrackPoints + Segments through
 *    [RideStatistics.compute] and writes the result back into [Trip] (distance, ride time,
 *    max speed, elevation gain, point count).
 */
class TripRepository internal constructor(
    private val db: AppDatabase,
    private val tripDao: TripDao,
    private val segmentDao: SegmentDao,
    private val pointDao: TrackPointDao,
) {
    // ---- Reads ------------------------------------------------------------------

    fun observeActiveTrip(): Flow<Trip?> = tripDao.observeActive()
    fun observeTrip(id: Long): Flow<Trip?> = tripDao.observeById(id)
    fun observeCompletedTrips(): Flow<List<Trip>> = tripDao.observeCompleted()

    suspend fun activeTrip(): Trip? = tripDao.getActive()
    suspend fun tripById(id: Long): Trip? = tripDao.getById(id)
    /**
     * Null both when no Trip is active and when the active Trip has no open Segment, for example
     * while paused.
     */
    suspend fun openSegment(): Segment? = tripDao.getActive()?.let { segmentDao.openSegment(it.id) }

    // ---- Lifecycle mutations ----------------------------------------------------

    /**
     * Start a fresh recording. If a Trip is already active, this adopts it (reusing its open
     * Segment or opening a new one) rather than starting a second concurrent recording.
     */
    suspend fun startTrip(now: Long): TripHandle = db.withTransaction {
        // The lookup and the insert share one transaction, so two concurrent starts cannot both
        // see no active Trip and create two.
        val existing = tripDao.getActive()
        if (existing != null) {
            Log.i(TAG, "startTrip: adopting active trip ${existing.id}")
            return@withTransaction adoptOrOpenSegment(existing, now)
        }
        val tripId = tripDao.insert(
            Trip(
                startedAt = now,
                state = TripState.RECORDING,
            ),
        )
        val segmentId = segmentDao.insert(Segment(tripId = tripId, startedAt = now))
        TripHandle(tripId = tripId, initialSegmentId = segmentId)
    }

    /** Close the open Segment and mark the Trip paused. No-op if there's no active Trip. */
    suspend fun pauseTrip(now: Long): Boolean = db.withTransaction {
        val trip = tripDao.getActive() ?: return@withTransaction false
        // Pausing an already paused Trip returns true and leaves its Segments untouched.
        if (trip.state == TripState.PAUSED) return@withTransaction true
        segmentDao.openSegment(trip.id)?.let { segmentDao.close(it.id, now) }
        tripDao.setState(trip.id, TripState.PAUSED)
        true
    }

    /** Open a fresh Segment and flip the Trip back to recording. Returns null if no active Trip. */
    suspend fun resumeTrip(now: Long): TripHandle? = db.withTransaction {
        val trip = tripDao.getActive() ?: return@withTransaction null
        // An open Segment left from an unclean pause is reused rather than opening a second one,
        // so a Trip has at most one open Segment here.
        val handle = adoptOrOpenSegment(trip, now)
        tripDao.setState(trip.id, TripState.RECORDING)
        handle
    }

    /**
     * Complete the active Trip — close any open Segment, stamp endedAt, mark COMPLETED.
     * Returns the completed Trip id, or null if there is no active Trip.
     */
    suspend fun completeTrip(now: Long): Long? = db.withTransaction {
        val trip = tripDao.getActive() ?: return@withTransaction null
        // The Segment is closed with the same timestamp as the Trip's endedAt, so the last Segment
        // never ends after the Trip.
        segmentDao.openSegment(trip.id)?.let { segmentDao.close(it.id, now) }
        tripDao.close(trip.id, endedAt = now, state = TripState.COMPLETED)
        trip.id
    }

    /** Drop the active recording entirely (no kept Trip). */
    suspend fun discardTrip(): Boolean = db.withTransaction {
        // Returns false when nothing is active; a completed Trip is never removed by this path,
        // only by deleteTrip.
        val trip = tripDao.getActive() ?: return@withTransaction false
        tripDao.deleteById(trip.id)
        true
    }

    /** Rename a Trip. Trims whitespace; null/blank clears the name back to null. */
    suspend fun renameTrip(id: Long, name: String?) {
        // A blank or whitespace-only name becomes null, so it is stored as no name rather than as
        // an empty string.
        val cleaned = name?.trim()?.takeIf { it.isNotEmpty() }
        tripDao.rename(id, cleaned)
    }

    /** Delete a Trip. */
    suspend fun deleteTrip(id: Long) {
        tripDao.deleteById(id)
    }

    /**
     * Combine two completed Trips into one. The Trip that started first is kept; the other
     * Trip's Segments and TrackPoints are re-parented onto it. Aggregates are recomputed
     * over the merged set so derived stats reflect both rides. Returns the kept Trip's id, or
     * null if either Trip is missing, they are the same Trip, or either is still active.
     */
    suspend fun mergeTrips(keepId: Long, absorbId: Long): Long? = db.withTransaction {
        // Merging a Trip into itself would re-parent onto itself and then delete it, so equal ids
        // are rejected first.
        if (keepId == absorbId) return@withTransaction null
        val keep = tripDao.getById(keepId) ?: return@withTransaction null
        val absorbed = tripDao.getById(absorbId) ?: return@withTransaction null
        if (keep.isActive || absorbed.isActive) {
            Log.w(TAG, "Refusing to merge an active trip")
            return@withTransaction null
        }

        // Keep the Trip that started first.
        val (survivor, other) =
            if (keep.startedAt <= absorbed.startedAt) keep to absorbed else absorbed to keep

        // Re-parent before deleting the absorbed Trip.
        segmentDao.reparent(oldTripId = other.id, newTripId = survivor.id)
        pointDao.reparent(oldTripId = other.id, newTripId = survivor.id)
        // Re-parenting comes first so the absorbed Trip's Segments and TrackPoints are already
        // under the survivor when its row is deleted.
        tripDao.deleteById(other.id)

        // An endedAt of null on either Trip counts as 0, so the later non-null end wins; if both
        // are null the merged end is 0.
        val mergedEnd = maxOf(survivor.endedAt ?: 0L, other.endedAt ?: 0L)
        tripDao.close(survivor.id, endedAt = mergedEnd, state = TripState.COMPLETED)
        // The survivor's own name wins; the other Trip's name is used only when the survivor has
        // none.
        if (survivor.name == null && other.name != null) {
            tripDao.rename(survivor.id, other.name)
        }

        // Runs inside the merge transaction, so the aggregates are computed over the re-parented
        // rows before the merge is committed.
        recomputeAggregates(survivor.id)
        survivor.id
    }

    /**
     * Replays a Trip's TrackPoints + Segments through [RideStatistics.compute] and writes the
     * resulting aggregates back into the [Trip] row.
     */
    suspend fun recomputeAggregates(tripId: Long) {
        val points = pointDao.forTrip(tripId)
        val segments = segmentDao.forTrip(tripId)
        val stats = RideStatistics.compute(points, segments)
        tripDao.updateAggregates(
            id = tripId,
            distance = stats.distanceM,
            duration = stats.movingMillis,
            maxSpeed = stats.maxSpeedKmh,
            elevationGain = stats.elevationGainM,
            pointCount = stats.pointCount,
        )
    }

    suspend fun pointsForTrip(id: Long): List<TrackPoint> = pointDao.forTrip(id)

    suspend fun segmentsForTrip(id: Long): List<Segment> = segmentDao.forTrip(id)

    // ---- Internals --------------------------------------------------------------

    private suspend fun adoptOrOpenSegment(trip: Trip, now: Long): TripHandle {
        // The inserted copy carries the generated row id, so the returned handle points at the
        // stored Segment.
        val segment = segmentDao.openSegment(trip.id)
            ?: Segment(tripId = trip.id, startedAt = now).let { seg ->
                seg.copy(id = segmentDao.insert(seg))
            }
        return TripHandle(tripId = trip.id, initialSegmentId = segment.id)
    }

    companion object {
        private const val TAG = "TripRepository"

        /**
         * Volatile makes the published instance visible to other threads, so the unlocked first
         * check can skip the lock once it is set.
         */
        @Volatile
        private var INSTANCE: TripRepository? = null

        fun get(context: Context): TripRepository =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited.
                INSTANCE ?: run {
                    val db = AppDatabase.getDatabase(context)
                    TripRepository(db, db.tripDao(), db.segmentDao(), db.trackPointDao())
                        .also { INSTANCE = it }
                }
            }

        /** Test seam — replaces (or clears) the shared instance. */
        fun overrideForTest(repo: TripRepository?) { INSTANCE = repo }
    }
}
