package com.jalderia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    /** The active trip is the one without an end time, as [Trip.isActive] says. */
    @Query("SELECT * FROM trips WHERE endedAt IS NULL ORDER BY startedAt DESC LIMIT 1")
    fun observeActive(): Flow<Trip?>

    @Query("SELECT * FROM trips WHERE endedAt IS NULL ORDER BY startedAt DESC LIMIT 1")
    suspend fun getActive(): Trip?

    @Query("SELECT * FROM trips WHERE id = :id")
    fun observeById(id: Long): Flow<Trip?>

    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): Trip?

    /** Completed trips, newest first. */
    @Query("SELECT * FROM trips WHERE endedAt IS NOT NULL ORDER BY startedAt DESC")
    fun observeCompleted(): Flow<List<Trip>>

    @Insert
    suspend fun insert(trip: Trip): Long

    @Query("UPDATE trips SET state = :state WHERE id = :id")
    suspend fun setState(id: Long, state: TripState)

    @Query("UPDATE trips SET endedAt = :endedAt, state = :state WHERE id = :id")
    suspend fun close(id: Long, endedAt: Long, state: TripState)

    /** Segments and points go with the trip through their foreign keys' CASCADE. */
    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE trips SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String?)

    @Query(
        "UPDATE trips SET distanceM = :distance, movingMillis = :duration, maxSpeedKmh = :maxSpeed, " +
            "elevationGainM = :elevationGain, pointCount = :pointCount WHERE id = :id",
    )
    suspend fun updateAggregates(
        id: Long,
        distance: Double,
        duration: Long,
        maxSpeed: Float,
        elevationGain: Double,
        pointCount: Int,
    )
}
