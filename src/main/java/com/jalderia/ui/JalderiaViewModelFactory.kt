package com.jalderia.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.jalderia.data.TripRepository
import com.jalderia.ui.detail.TripDetailViewModel
import com.jalderia.ui.record.RecordViewModel
import com.jalderia.ui.trips.TripsViewModel

/** Builds each screen's ViewModel with the shared repository and, for detail, the trip id. */
class JalderiaViewModelFactory(private val tripId: Long = 0L) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Throws when the caller supplies no Application in the extras, as with a factory used
        // outside the default owner path.
        val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
            ?: throw IllegalStateException("Application missing from CreationExtras")
        val repo = TripRepository.get(app)
        // isAssignableFrom checks run in order, so a class matching several branches gets the
        // first.
        return when {
            modelClass.isAssignableFrom(RecordViewModel::class.java) -> RecordViewModel(app, repo)
            modelClass.isAssignableFrom(TripsViewModel::class.java) -> TripsViewModel(repo)
            // tripId is fixed per factory; jalderiaViewModel keys by id so each trip gets its own
            // instance.
            modelClass.isAssignableFrom(TripDetailViewModel::class.java) ->
                TripDetailViewModel(repo, tripId)
            else -> throw IllegalStateException("Unknown ViewModel ${modelClass.name}")
        } as T
    }
}
