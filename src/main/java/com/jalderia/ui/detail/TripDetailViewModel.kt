/*
 * Loads one trip by id into a single state flow for the detail screen and offers rename, export
 * and delete actions on it. Construction calls load, which reads the trip, its points and segments
 * on the IO dispatcher and derives the summary, elevation profile and speed histogram from them.
 * Rename writes and then reloads, while export works from whatever Ready state is current.
 */
package com.jalderia.ui.detail

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalderia.data.TripRepository
import com.jalderia.export.ExportFormat
import com.jalderia.export.ExportManager
import com.jalderia.stats.RideStatistics
import com.jalderia.ui.Format
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TripDetailViewModel(
    private val repo: TripRepository,
    private val tripId: Long,
) : ViewModel() {

    /**
     * Starts as Loading, and each load replaces it wholesale with NotFound or Ready.
     */
    private val _uiState = MutableStateFlow<TripDetailUiState>(TripDetailUiState.Loading)
    val uiState: StateFlow<TripDetailUiState> = _uiState.asStateFlow()

    init { load() }

    private fun load() = viewModelScope.launch {
        _uiState.value = withContext(Dispatchers.IO) {
            // A missing trip returns NotFound from the IO block at once, so points and segments
            // are never read.
            val trip = repo.tripById(tripId) ?: return@withContext TripDetailUiState.NotFound
            val points = repo.pointsForTrip(tripId)
            val segments = repo.segmentsForTrip(tripId)
            TripDetailUiState.Ready(
                trip = trip,
                summary = RideStatistics.compute(points, segments),
                segments = segments,
                points = points,
                elevation = RideStatistics.elevationProfile(points),
                histogram = RideStatistics.speedHistogram(points),
            )
        }
    }

    /** Rename the trip, then reload so the state reflects the new name. */
    fun rename(name: String) = viewModelScope.launch {
        repo.renameTrip(tripId, name)
        // load launches its own coroutine, so this job can finish before the new state arrives.
        load()
    }

    fun export(context: Context, format: ExportFormat, onReady: (Uri) -> Unit) = viewModelScope.launch {
        // While Loading or NotFound, export returns without writing a file, and onReady is never
        // called.
        val ready = _uiState.value as? TripDetailUiState.Ready ?: return@launch
        val uri = withContext(Dispatchers.IO) {
            ExportManager.write(
                context.applicationContext,
                ready.trip,
                ready.segments,
                ready.points,
                Format.tripLabel(ready.trip),
                Format.fileTimestamp(ready.trip.startedAt),
                format,
            )
        }
        onReady(uri)
    }

    fun delete(onDeleted: () -> Unit) = viewModelScope.launch {
        repo.deleteTrip(tripId)
        // The state flow is left unchanged, so the caller is expected to leave the screen.
        onDeleted()
    }
}
