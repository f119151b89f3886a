/*
 * Stores GPS samples and backs a sync cycle: read the oldest unsynced points in batches, then mark
 * their ids synced. A live stats query summarises the whole table.
 */
package com.jalderia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {

    /**
     * With REPLACE, a point whose id already exists overwrites that row, while id 0 lets Room
     * generate a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoint(point: TrackPoint): Long

    // Bulk insert of multiple points
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoints(points: List<TrackPoint>): List<Long>

    // Returns the oldest unsynced points, at most `limit` of them.
    @Query("SELECT * FROM track_points WHERE synced = 0 ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getUnsyncedPoints(limit: Int): List<TrackPoint>

    @Query("SELECT COUNT(*) FROM track_points WHERE synced = 0")
    suspend fun countUnsynced(): Int

    @Query("UPDATE track_points SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    @Query("SELECT * FROM track_points ORDER BY timestamp ASC")
    suspend fun getAllPoints(): List<TrackPoint>

    @Query("DELETE FROM track_points")
    suspend fun clearAll()

    /**
     * Aliases match RideStats properties so Room maps the single aggregate row; pendingUpload
     * counts only synced = 0 rows, since COUNT skips the CASE's NULLs.
     */
    @Query("SELECT COUNT(*) as pointCount, MAX(speedKmh) as maxSpeedKmh, AVG(speedKmh) as avgSpeedKmh, MIN(timestamp) as firstTimestamp, MAX(timestamp) as lastTimestamp, COUNT(CASE WHEN synced = 0 THEN 1 END) as pendingUpload FROM track_points")
    fun observeStats(): Flow<RideStats>
}
