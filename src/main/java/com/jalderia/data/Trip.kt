/*
 * Room entity for one trip, holding its state, its time span and cached totals stored beside its
 * track points.
 */
package com.jalderia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trips")
data class Trip(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val startedAt: Long,           // epoch millis
    val endedAt: Long? = null,     // null = active
    val name: String? = null,
    val state: TripState = TripState.RECORDING,
    // ── Cached totals ────────────────────────────────────────────
    val distanceM: Double = 0.0,
    val movingMillis: Long = 0,
    val maxSpeedKmh: Float = 0f,
    val elevationGainM: Double = 0.0,
    val pointCount: Int = 0,
) {
    val isActive: Boolean get() = endedAt == null

    /**
     * Zero while the trip is open. For example, started 1000 and ended 61000 gives 60000 ms.
     */
    val elapsedMillis: Long get() = if (endedAt == null) 0L else endedAt - startedAt
}
