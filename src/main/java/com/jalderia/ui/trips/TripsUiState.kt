package com.jalderia.ui.trips

import com.jalderia.data.Trip

/** UI state for the trip list: the completed trips plus any multi-selection. */
data class TripsUiState(
    val trips: List<Trip> = emptyList(),
    val loaded: Boolean = false,
    val selection: Set<Long> = emptySet(),
) {
    /**
     * False until the first load, so an empty list is not shown before data arrives.
     */
    val isEmpty: Boolean get() = loaded && trips.isEmpty()
    val selecting: Boolean get() = selection.isNotEmpty()
    /**
     * Merging needs exactly two trips selected.
     */
    val canMerge: Boolean get() = selection.size == 2
}
