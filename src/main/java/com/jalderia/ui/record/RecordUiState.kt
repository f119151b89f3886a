/*
 * Wraps the active trip and last upload error, deriving idle, recording and paused flags from that
 * trip's state.
 */
package com.jalderia.ui.record

import com.jalderia.data.Trip
import com.jalderia.data.TripState

data class RecordUiState(
    val trip: Trip? = null,
    val uploadError: String? = null,
) {
    val state: TripState? get() = trip?.state
    val isIdle: Boolean get() = trip == null
    val isRecording: Boolean get() = trip?.state == TripState.RECORDING
    val isPaused: Boolean get() = trip?.state == TripState.PAUSED
}
