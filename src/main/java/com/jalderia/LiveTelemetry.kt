package com.jalderia

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live telemetry: current speed in km/h and location accuracy in metres,
 * exposed as read-only state flows.
 */
object LiveTelemetry {
    /**
     * Both flows start at 0f, the same value clear() restores, so collectors cannot tell "no fix
     * yet" from a genuine zero reading.
     */
    private val _speedKmh = MutableStateFlow(0f)
    val speedKmh: StateFlow<Float> = _speedKmh.asStateFlow()

    private val _accuracyM = MutableStateFlow(0f)
    val accuracyM: StateFlow<Float> = _accuracyM.asStateFlow()

    fun update(speedKmh: Float, accuracyM: Float) {
        // The two values are set one after another, so a collector may briefly see a new speed
        // paired with the old accuracy.
        _speedKmh.value = speedKmh
        _accuracyM.value = accuracyM
    }

    fun clear() {
        _speedKmh.value = 0f
        _accuracyM.value = 0f
    }
}
