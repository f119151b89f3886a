package com.jalderia.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A continuous block of recording within a trip. The segment just records
 * timestamps; it is open while [endedAt] is null.
 */
@Entity(
    tableName = "segments",
    foreignKeys = [
        ForeignKey(
            entity = Trip::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("tripId"), Index("endedAt")],
)
/**
 * Deleting the parent trip cascades to its segments, and from there to their track points.
 */
data class Segment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tripId: Long,
    /** Wall-clock ms when this segment opened. */
    val startedAt: Long,
    /** Wall-clock ms when this segment closed; null while still open. */
    val endedAt: Long? = null,
) {
    /**
     * Only a null endedAt means open; an endedAt of 0 still counts as closed.
     */
    val isOpen: Boolean get() = endedAt == null
}
