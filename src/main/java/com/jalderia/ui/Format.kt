/*
 * Turns epoch-millisecond times, distances, speeds and elevations into display text, using the
 * device's default locale and time zone.
 */
package com.jalderia.ui

import com.jalderia.data.Trip
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Small shared formatting helpers for the UI layer. */
object Format {
    private val dayTime = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.getDefault())
    private val fileStamp = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.getDefault())

    fun dateTime(epochMillis: Long): String =
        dayTime.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

    fun fileTimestamp(epochMillis: Long): String =
        fileStamp.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

    /**
     * An unnamed trip falls back to its formatted start time.
     */
    fun tripLabel(trip: Trip): String = trip.name ?: dateTime(trip.startedAt)

    /**
     * Below 1000 m the value is truncated, not rounded, so 999.9 gives "999 m", while 1234.0 gives
     * "1.2 km" in an English locale.
     */
    fun distance(meters: Double): String =
        if (meters < 1000) "${meters.toInt()} m" else "%.1f km".format(Locale.getDefault(), meters / 1000)

    fun speed(kmh: Float): String = "%.1f km/h".format(Locale.getDefault(), kmh)

    fun elevation(meters: Double): String = "${meters.toInt()} m"
}
