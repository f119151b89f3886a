/*
 * Reads and writes track points: inserts, ordered reads per trip and per segment, an upload queue,
 * and live per-trip counts. Upload works as a pair. getUnsyncedPoints fetches a batch of rows with
 * synced = 0, then markSynced with their ids sets synced = 1, so later batches and pending counts
 * skip those rows.
 */
package com.jalderia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    @Insert
    suspend fun insertPoint(point: TrackPoint): Long

    @Insert
    suspend fun insertPoints(points: List<TrackPoint>): List<Long>

    /**
     * Points for one trip, ascending by timestamp.
     */
    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY timestamp ASC")
    suspend fun forTrip(tripId: Long): List<TrackPoint>

    @Query("SELECT COUNT(*) FROM track_points WHERE tripId = :tripId")
    suspend fun countForTrip(tripId: Long): Int

    @Query("SELECT * FROM track_points ORDER BY timestamp ASC")
    suspend fun getAllPoints(): List<TrackPoint>

    /**
     * There is no ORDER BY, so SQLite decides which unsynced rows fill the batch. limit caps the
     * batch size.
     */
    @Query("SELECT * FROM track_points WHERE synced = 0 LIMIT :limit")
    suspend fun getUnsyncedPoints(limit: Int): List<TrackPoint>

    @Query("UPDATE track_points SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /**
     * Reassign all points from [oldTripId] to [newTripId].
     */
    @Query("UPDATE track_points SET tripId = :newTripId WHERE tripId = :oldTripId")
    suspend fun reparent(oldTripId: Long, newTripId: Long)

    @Query("DELETE FROM track_points")
    suspend fun clearAll()

    /**
     * Most recent point in a segment, or null if empty.
     */
    @Query(
        "SELECT * FROM track_points WHERE segmentId = :segmentId " +
            "ORDER BY timestamp DESC LIMIT 1",
    )
    /**
     * If two points share the highest timestamp, either one may be returned.
     */
    suspend fun lastInSegment(segmentId: Long): TrackPoint?

    /**
     * All points in a segment, ascending by timestamp.
     */
    @Query(
        "SELECT * FROM track_points WHERE segmentId = :segmentId " +
            "ORDER BY timestamp ASC",
    )
    suspend fun forSegment(segmentId: Long): List<TrackPoint>

    @Query("SELECT COUNT(*) FROM track_points WHERE synced = 0")
    suspend fun countUnsynced(): Int

    /** Live count of points not yet confirmed by the server, for one trip. */
    @Query("SELECT COUNT(*) FROM track_points WHERE tripId = :tripId AND synced = 0")
    fun observePendingUpload(tripId: Long): Flow<Int>

    /**
     * Column aliases match the RideStats property names, so Room maps the row by name. Over zero
     * rows, MAX, AVG, MIN and SUM give NULL, and COALESCE turns each into 0. A trip with no points
     * therefore emits values equal to RideStats.EMPTY. Room re-emits whenever track_points
     * changes.
     */
    @Query(
        """
        SELECT
            COUNT(*) AS pointCount,
            COALESCE(MAX(speedKmh), 0) AS maxSpeedKmh,
            COALESCE(AVG(speedKmh), 0) AS avgSpeedKmh,
            COALESCE(MIN(timestamp), 0) AS firstTimestamp,
            COALESCE(MAX(timestamp), 0) AS lastTimestamp,
            COALESCE(SUM(CASE WHEN synced = 0 THEN 1 ELSE 0 END), 0) AS pendingUpload
        FROM track_points WHERE tripId = :tripId
    """)
    fun observeTripStats(tripId: Long): Flow<RideStats>
}
