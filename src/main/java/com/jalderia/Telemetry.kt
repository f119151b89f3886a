package com.jalderia

import com.jalderia.data.TrackPoint
import org.json.JSONArray
import org.json.JSONObject

object Telemetry {
    /** Reported speeds under this are treated as stationary noise and shown as 0. */
    const val SPEED_NOISE_FLOOR_KMH = 1.5f

    const val MS_TO_KMH = 3.6f

    fun msToKmh(metersPerSecond: Float): Float = metersPerSecond * MS_TO_KMH

    /**
     * Display speed: non-finite values and readings below the noise floor become 0.
     */
    fun sanitizeSpeedKmh(raw: Float): Float = when {
        // NaN fails every comparison, so it must be caught here before the floor check.
        raw.isInfinite() || raw.isNaN() -> 0f
        raw < SPEED_NOISE_FLOOR_KMH -> 0f
        else -> raw
    }

    /** True when the fix is accurate enough to record; a non-positive accuracy is accepted. */
    fun isUsableFix(accuracyMeters: Float, maxAccuracyMeters: Float = 50f): Boolean =
        accuracyMeters <= 0f || accuracyMeters <= maxAccuracyMeters

    /** HH:MM:SS from elapsed milliseconds. */
    fun formatDuration(millis: Long): String {
        if (millis <= 0L) return "00:00:00"
        // Sub-second remainders are dropped; 59,999 ms shows 00:00:59.
        val totalSeconds = millis / 1000
        // Hours are not capped at 24; 90,000,000 ms gives 25:00:00.
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "%02d:%02d:%02d".format(hours, minutes, seconds)
    }

    /** Serializes a batch of points, tagged with the device id, as upload JSON. */
    fun encodeBatch(deviceId: String, points: List<TrackPoint>): String {
        val array = JSONArray()
        for (p in points) {
            array.put(
                JSONObject().apply {
                    put("id", p.id)
                    put("trip_id", p.tripId)
                    put("segment_id", p.segmentId)
                    put("ts", p.timestamp)
                    put("lat", p.latitude)
                    put("lon", p.longitude)
                    // Floats are widened to Double for the JSON values.
                    put("speed_kmh", p.speedKmh.toDouble())
                    put("alt_m", p.altitudeM)
                    put("acc_m", p.accuracyM.toDouble())
                    put("bearing", p.bearingDeg.toDouble())
                },
            )
        }
        return JSONObject().apply {
            put("device_id", deviceId)
            put("points", array)
        }.toString()
    }
}
