package com.jalderia

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single GPS sample recorded during a ride.
 * synced=false means this point hasn't been uploaded yet.
 */
@Entity(tableName = "track_points")
data class TrackPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,        // milliseconds
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Float,        // stored in km/h
    val altitudeM: Double,
    val accuracyM: Float = 0f,  // GPS accuracy in metres
    val bearingDeg: Float = 0f, // bearing in degrees
    val synced: Boolean = false
)
