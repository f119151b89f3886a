package com.jalderia.data

/** Where a trip is in its lifecycle; stored by name (see [Converters]). */
enum class TripState {
    RECORDING,
    PAUSED,
    COMPLETED,
}
