package com.jalderia

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton holding the recording state and the last upload error as StateFlows.
 */
object RecordingState {
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    // Message of the last upload error, or null when there is none.
    private val _lastUploadError = MutableStateFlow<String?>(null)
    val lastUploadError: StateFlow<String?> = _lastUploadError.asStateFlow()

    /**
     * Internal so only this module can change the state; others observe the read-only StateFlow.
     */
    internal fun setRecording(value: Boolean) {
        _isRecording.value = value
    }

    /**
     * Passing null clears the error; StateFlow skips emitting when the value equals the current
     * one.
     */
    internal fun setUploadError(message: String?) {
        _lastUploadError.value = message
    }
}
