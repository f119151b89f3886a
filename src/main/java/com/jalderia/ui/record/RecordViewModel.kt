/*
 * Merges the repository's active trip and UploadStatus's last error into one StateFlow for the
 * recording screen. It turns each recorder button into an intent for TrackingService. Reads flow
 * in through combine. Every command leaves through send, so this class never changes trips
 * directly.
 */
package com.jalderia.ui.record

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalderia.TrackingService
import com.jalderia.UploadStatus
import com.jalderia.data.TripRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Observes the active trip and pushes recorder commands to [TrackingService].
 */
class RecordViewModel(
    application: Application,
    private val trips: TripRepository,
) : AndroidViewModel(application) {

    /**
     * A new RecordUiState is built whenever either source emits. Upstream stays collected for 5
     * seconds after the last subscriber leaves. The empty idle state shows until the first
     * emission.
     */
    val uiState: StateFlow<RecordUiState> = combine(
        trips.observeActiveTrip(),
        UploadStatus.lastError,
    ) { trip, error -> RecordUiState(trip = trip, uploadError = error) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RecordUiState())

    fun start() = send(TrackingService.ACTION_START, foreground = true)
    fun pause() = send(TrackingService.ACTION_PAUSE)
    fun resume() = send(TrackingService.ACTION_RESUME)
    fun stop() = send(TrackingService.ACTION_STOP)
    fun discard() = send(TrackingService.ACTION_DISCARD)

    private fun send(action: String, foreground: Boolean = false) {
        val ctx = getApplication<Application>()
        val intent = Intent(ctx, TrackingService::class.java).setAction(action)
        // Only start takes the foreground path, because startForegroundService requires the
        // service to call startForeground promptly. The other actions use plain startService.
        if (foreground) ContextCompat.startForegroundService(ctx, intent) else ctx.startService(intent)
    }
}
