package com.jalderia.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "track_points",
    foreignKeys = [
        ForeignKey(
            entity = Trip::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = Segment::class,
            parentColumns = ["id"],
            childColumns = ["segmentId"],
            // CASCADE: deleting a segment drops its points too.
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("tripId"), Index("segmentId")],
)
/**
 * Holds two foreign keys, so both the trip and the segment must exist before insert, or it fails.
 */
data class TrackPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tripId: Long,
    /**
     * Segment this point belongs to.
     */
    val segmentId: Long,
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Float,
    val altitudeM: Double,
    val accuracyM: Float = 0f,
    val bearingDeg: Float = 0f,
    /**
     * Whether this point has been successfully uploaded to the server.
     * false = new / pending; true = confirmed received.
     */
    val synced: Boolean = false,
)
