package com.jalderia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SegmentDao {
    @Insert
    suspend fun insert(segment: Segment): Long

    /**
     * Sets endedAt even if the segment is already closed, overwriting the earlier end time.
     */
    @Query("UPDATE segments SET endedAt = :endedAt WHERE id = :id")
    suspend fun close(id: Long, endedAt: Long)

    /** The currently open segment for a trip, or null if none is open. */
    @Query("SELECT * FROM segments WHERE tripId = :tripId AND endedAt IS NULL LIMIT 1")
    suspend fun openSegment(tripId: Long): Segment?

    @Query("SELECT * FROM segments WHERE tripId = :tripId ORDER BY startedAt ASC")
    suspend fun forTrip(tripId: Long): List<Segment>

    /** Number of segments for a trip. */
    @Query("SELECT COUNT(*) FROM segments WHERE tripId = :tripId")
    suspend fun countForTrip(tripId: Long): Int

    /**
     * Reassign all segments from [oldTripId] to [newTripId].
     */
    @Query("UPDATE segments SET tripId = :newTripId WHERE tripId = :oldTripId")
    suspend fun reparent(oldTripId: Long, newTripId: Long)
}
