/*
 * Shows a recorded track on an osmdroid map inside Compose. RideMap keeps one MapView across
 * recompositions. On each update it clears the overlays, has drawPath add speed-coloured polylines
 * for each segment plus start and end dots, then has fitTo frame the track. Lifecycle resume and
 * pause events are passed to the map while the composable is present.
 */
package com.jalderia.ui.components

import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jalderia.data.TrackPoint
import com.jalderia.geo.Geo
import com.jalderia.geo.LatLon
import kotlin.math.min
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

private const val SIMPLIFY_EPSILON_M = 5.0
/**
 * Width of a speed bucket: speeds from 0 up to 10 km/h fall in bucket 0, from 10 up to 20 km/h in
 * bucket 1, and so on.
 */
private const val SPEED_BUCKET_KMH = 10

@Composable
fun RideMap(
    points: List<TrackPoint>,
    modifier: Modifier = Modifier,
    lowColor: Color,
    highColor: Color,
    startColor: Color,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // Remembered so the same MapView, with its tile source and zoom state, is reused across
    // recompositions instead of being rebuilt.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        }
    }

    // update can run again when the inputs change, so overlays are cleared first; without that,
    // each redraw would stack new polylines on top of the old ones.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { map ->
            map.overlays.clear()
            drawPath(map, points, lowColor, highColor, startColor)
            fitTo(map, points)
            map.invalidate()
        },
        onRelease = { it.onDetach() },
    )

    // Keyed on the owner and the map, so the observer moves if either changes; on dispose it is
    // removed and the map is paused.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause()
        }
    }
}

// Paints each segment as speed coloured runs, one polyline per run of points in the same speed bucket,
// instead of one line per sample.
private fun drawPath(map: MapView, points: List<TrackPoint>, lowColor: Color, highColor: Color, startColor: Color) {
    if (points.isEmpty()) return
    // Clamped to at least 1 so the colour fraction below never divides by zero when every speed is
    // 0.
    val maxSpeed = points.maxOf { it.speedKmh }.coerceAtLeast(1f)

    // Segments are drawn separately, so no line joins the end of one segment to the start of the
    // next; one-point segments are skipped.
    points.groupBy { it.segmentId }.values.forEach { segmentPoints ->
        if (segmentPoints.size < 2) return@forEach

        // Simplify each segment with a 5 m tolerance before drawing
        val simplified = Geo.simplify(segmentPoints.map { LatLon(it.latitude, it.longitude) }, SIMPLIFY_EPSILON_M)
        // Simplified points no longer map 1:1 to samples, so look their speeds up again
        val withSpeed = matchSpeeds(segmentPoints, simplified)

        // A run is cut where the bucket changes. For buckets [0,0,1,1,0], i=2 emits points 0–2 in
        // bucket 0's colour and i=4 emits points 2–4 in bucket 1's colour. The sentinel i=5 leaves
        // the one-point run [4], which is skipped.
        var runStart = 0
        var runBucket = bucketOf(withSpeed[0].second)

        for (i in 1..withSpeed.size) {
            val bucket = if (i < withSpeed.size) bucketOf(withSpeed[i].second) else -1 // force the final run out
            if (bucket == runBucket && i != withSpeed.size) continue

            // The run reaches one point past its end into the next run, so neighbouring polylines
            // share a vertex and the path has no gaps.
            val run = withSpeed.subList(runStart, min(i + 1, withSpeed.size))
            if (run.size >= 2) {
                val polyline = Polyline()
                polyline.setPoints(run.map { GeoPoint(it.first.lat, it.first.lon) })
                polyline.outlinePaint.strokeWidth = 10f
                // The colour comes from the bucket's lower bound relative to the top speed: bucket
                // 2 with a 40 km/h maximum gives 20/40 = 0.5, halfway between lowColor and
                // highColor.
                polyline.outlinePaint.color = blend(lowColor, highColor, runBucket * SPEED_BUCKET_KMH / maxSpeed).toArgb()
                map.overlays.add(polyline)
            }
            // The point that ended this run starts the next one.
            runStart = i
            runBucket = bucket
        }
    }

    // Start and end markers
    val first = points.first()
    val last = points.last()
    map.overlays.add(dot(first.latitude, first.longitude, startColor))
    // The end dot reuses highColor.
    map.overlays.add(dot(last.latitude, last.longitude, highColor))
}

// A near zero length polyline with round caps, drawn as a dot
private fun dot(lat: Double, lon: Double, color: Color): Polyline =
    Polyline().apply {
        // The offset of a millionth of a degree gives the line enough length for its round caps to
        // be drawn.
        setPoints(listOf(GeoPoint(lat, lon), GeoPoint(lat + 0.000001, lon + 0.000001)))
        outlinePaint.strokeWidth = 24f
        outlinePaint.strokeCap = Paint.Cap.ROUND
        outlinePaint.color = color.toArgb()
    }

// Gives each simplified point the speed of the sample at the same coordinates, or 0 if none matches
private fun matchSpeeds(original: List<TrackPoint>, simplified: List<LatLon>): List<Pair<LatLon, Float>> {
    // Coordinates match only on exact Double equality. If two samples share coordinates, the later
    // sample's speed wins; an unmatched point gets 0 and so falls into bucket 0.
    val byCoord = HashMap<Pair<Double, Double>, Float>(original.size)
    original.forEach { byCoord[it.latitude to it.longitude] = it.speedKmh }
    return simplified.map { it to (byCoord[it.lat to it.lon] ?: 0f) }
}

private fun bucketOf(speedKmh: Float): Int = (speedKmh / SPEED_BUCKET_KMH).toInt()

private fun blend(from: Color, to: Color, fraction: Float): Color {
    // Clamped to 0..1. No alpha is passed, so the result is opaque.
    val t = fraction.coerceIn(0f, 1f)
    return Color(
        red = from.red + (to.red - from.red) * t,
        green = from.green + (to.green - from.green) * t,
        blue = from.blue + (to.blue - from.blue) * t,
    )
}

private fun fitTo(map: MapView, points: List<TrackPoint>) {
    // A null from Geo.bounds leaves the map's position unchanged.
    val bounds = Geo.bounds(points.map { LatLon(it.latitude, it.longitude) }) ?: return
    if (bounds.isDegenerate) {
        // Nothing to fit, center on it instead
        map.controller.setZoom(16.0)
        map.controller.setCenter(GeoPoint(bounds.centerLat, bounds.centerLon))
    } else {
        // The zoom is posted to the view's queue rather than applied right away
        map.post {
            // BoundingBox takes north, east, south, west. false skips the animation, and 48 is the
            // border in pixels.
            map.zoomToBoundingBox(
                BoundingBox(bounds.maxLat, bounds.maxLon, bounds.minLat, bounds.minLon),
                false,
                48,
            )
        }
    }
}
