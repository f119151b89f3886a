package com.jalderia.geo

/** A position in decimal degrees. */
data class LatLon(val lat: Double, val lon: Double)
