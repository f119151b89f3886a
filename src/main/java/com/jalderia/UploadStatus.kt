package com.jalderia

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Last upload failure message, surfaced to the UI. Null = success/idle.
 */
object UploadStatus {
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Passing null marks success or idle; any string replaces the previous message.
     */
    fun setError(message: String?) {
        _lastError.value = message
    }
}
