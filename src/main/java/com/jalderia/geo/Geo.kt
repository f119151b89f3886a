package com.jalderia.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** The smallest box holding a set of positions. */
data class GeoBounds(val minLat: Double, val maxLat: Double, val minLon: Double, val maxLon: Double) {
    val centerLat: Double get() = (minLat + maxLat) / 2
    val centerLon: Double get() = (minLon + maxLon) / 2

    /** Every position is the same place, so there is no area to fit. */
    val isDegenerate: Boolean get() = minLat == maxLat && minLon == maxLon
}

object Geo {
    /** The Earth's mean radius. */
    private const val EARTH_RADIUS_M = 6_371_008.8

    /** Great-circle distance between two positions, in metres. */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(min(1.0, a)))
    }

    /**
     * Douglas–Peucker: drops the points that lie within [epsilonM] metres of the line kept around
     * them. The result is a subset of [points] in their order, first and last always kept.
     */
    fun simplify(points: List<LatLon>, epsilonM: Double): List<LatLon> {
        if (points.size < 3) return points
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.lastIndex] = true
        val ranges = ArrayDeque<Pair<Int, Int>>()
        ranges.addLast(0 to points.lastIndex)
        while (ranges.isNotEmpty()) {
            val (from, to) = ranges.removeLast()
            var farthest = -1
            var farthestM = epsilonM
            for (i in from + 1 until to) {
                val d = offsetMeters(points[i], points[from], points[to])
                if (d > farthestM) {
                    farthest = i
                    farthestM = d
                }
            }
            if (farthest < 0) continue
            keep[farthest] = true
            ranges.addLast(from to farthest)
            ranges.addLast(farthest to to)
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }

    /** Null for no points. */
    fun bounds(points: List<LatLon>): GeoBounds? {
        if (points.isEmpty()) return null
        return GeoBounds(
            minLat = points.minOf { it.lat },
            maxLat = points.maxOf { it.lat },
            minLon = points.minOf { it.lon },
            maxLon = points.maxOf { it.lon },
        )
    }

    /**
     * Distance in metres from [p] to the segment [a]–[b], on a flat projection around [a], which
     * holds well over the few hundred metres a track segment spans.
     */
    private fun offsetMeters(p: LatLon, a: LatLon, b: LatLon): Double {
        val metresPerDegLat = Math.toRadians(1.0) * EARTH_RADIUS_M
        val metresPerDegLon = metresPerDegLat * cos(Math.toRadians(a.lat))
        val bx = (b.lon - a.lon) * metresPerDegLon
        val by = (b.lat - a.lat) * metresPerDegLat
        val px = (p.lon - a.lon) * metresPerDegLon
        val py = (p.lat - a.lat) * metresPerDegLat
        val lengthSq = bx * bx + by * by
        val t = if (lengthSq == 0.0) 0.0 else ((px * bx + py * by) / lengthSq).coerceIn(0.0, 1.0)
        return hypot(px - t * bx, py - t * by)
    }
}
