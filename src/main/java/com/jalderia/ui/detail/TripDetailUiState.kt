package com.jalderia.ui.detail

import com.jalderia.data.Segment
import com.jalderia.data.TrackPoint
import com.jalderia.data.Trip
import com.jalderia.stats.ElevationSample
import com.jalderia.stats.RideSummary
import com.jalderia.stats.SpeedBucket

/** Everything the detail screen needs, computed off-main and held as one state object. */
sealed interface TripDetailUiState {
    /**
     * Initial state until the first load finishes; export does nothing while the state is not
     * Ready.
     */
    data object Loading : TripDetailUiState
    /**
     * Emitted when the trip lookup returns null; points and segments are then never queried.
     */
    data object NotFound : TripDetailUiState
    data class Ready(
        val trip: Trip,
        val summary: RideSummary,
        val segments: List<Segment>,
        val points: List<TrackPoint>,
        val elevation: List<ElevationSample>,
        val histogram: List<SpeedBucket>,
    ) : TripDetailUiState {
        /** True when the trip is made of more than one segment. */
        val isMultiSegment: Boolean get() = segments.size > 1
    }
}
