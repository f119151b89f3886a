package com.jalderia.stats

/** One point of the elevation chart: altitude at a cumulative distance. */
data class ElevationSample(val distanceM: Double, val altitudeM: Double)
