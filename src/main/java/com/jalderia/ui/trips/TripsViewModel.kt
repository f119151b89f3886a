package com.jalderia.ui.trips

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalderia.data.Trip
import com.jalderia.data.TripRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Observes completed trips and tracks multi-selection so selected trips can be deleted, or two of
 * them merged into one.
 */
class TripsViewModel(private val repo: TripRepository) : ViewModel() {

    private val selection = MutableStateFlow<Set<Long>>(emptySet())

    val uiState: StateFlow<TripsUiState> =
        combine(repo.observeCompletedTrips(), selection) { trips, selected ->
            val tripIds = trips.map { it.id }.toSet()
            // Drop stale ids (e.g. a trip vanished) so the selection never references missing trips.
            val live = selected.intersect(tripIds)
            TripsUiState(trips = trips, loaded = true, selection = live)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TripsUiState())

    fun toggleSelection(tripId: Long) {
        // Toggles membership, removing the id if present, adding it otherwise.
        selection.value = if (tripId in selection.value) selection.value - tripId
        else selection.value + tripId
    }

    /** A tap opens the ride, or toggles it while a selection is in progress. */
    fun onTapTrip(trip: Trip, onOpenTrip: (Long) -> Unit) {
        if (uiState.value.selecting) toggleSelection(trip.id) else onOpenTrip(trip.id)
    }

    fun onLongPressTrip(trip: Trip) = toggleSelection(trip.id)

    fun clearSelection() {
        selection.value = emptySet()
    }

    fun deleteSelected(): Job = viewModelScope.launch {
        // Reads the raw selection rather than the filtered uiState one, so ids of trips already
        // gone are also passed to deleteTrip.
        selection.value.forEach { repo.deleteTrip(it) }
        selection.value = emptySet()
    }

    /** Merge the selected trips (exactly two) into one. */
    fun mergeSelected(): Job = viewModelScope.launch {
        // Set order decides which id is passed first to mergeTrips.
        val ids = selection.value.toList()
        // Any other count does nothing, but the selection is still cleared.
        if (ids.size == 2) repo.mergeTrips(ids[0], ids[1])
        selection.value = emptySet()
    }
}
