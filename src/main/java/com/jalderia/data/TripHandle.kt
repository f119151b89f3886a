package com.jalderia.data

/** The trip being recorded and the segment that new points go to. */
data class TripHandle(val tripId: Long, val initialSegmentId: Long)
