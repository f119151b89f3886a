/*
 * Route names for navigation; tripDetail fills TRIP_DETAIL's tripId placeholder.
 */
package com.jalderia.ui

object Routes {
    const val RECORD = "record"
    const val TRIPS = "trips"
    const val TRIP_DETAIL = "trip/{tripId}"

    fun tripDetail(tripId: Long) = "trip/$tripId"
}
