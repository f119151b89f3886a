package com.jalderia.ui.detail

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalderia.Config
import com.jalderia.Telemetry
import com.jalderia.export.ExportFormat
import com.jalderia.stats.ElevationSample
import com.jalderia.stats.SpeedBucket
import com.jalderia.ui.Format
import com.jalderia.ui.components.ConfirmDialog
import com.jalderia.ui.components.RideMap
import com.jalderia.ui.components.StatRow
import com.jalderia.ui.jalderiaViewModel

/** One ride: its summary, map, elevation profile and speed histogram, with rename, export and delete. */
@Composable
fun TripDetailScreen(tripId: Long, onBack: () -> Unit) {
    val viewModel: TripDetailViewModel = jalderiaViewModel(tripId)
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    when (val state = ui) {
        TripDetailUiState.Loading -> Unit
        TripDetailUiState.NotFound -> Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Header("RIDE", onBack)
            Text("This ride was not found.", color = MaterialTheme.colorScheme.outline)
        }
        is TripDetailUiState.Ready -> ReadyContent(state, viewModel, onBack)
    }
}

@Composable
private fun Header(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("BACK") }
        Text(title, modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.primary,
            fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun ReadyContent(state: TripDetailUiState.Ready, viewModel: TripDetailViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val summary = state.summary
    var renaming by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    if (renaming) RenameDialog(state.trip.name.orEmpty(), onRename = viewModel::rename, onDismiss = { renaming = false })
    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete this ride?",
            message = "Its ${summary.pointCount} recorded points will be permanently deleted.",
            confirmLabel = "Delete",
            onConfirm = { viewModel.delete(onBack) },
            onDismiss = { confirmDelete = false },
        )
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Header(Format.tripLabel(state.trip), onBack)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                StatRow("Distance", Format.distance(summary.distanceM))
                StatRow("Elapsed", Telemetry.formatDuration(summary.elapsedMillis))
                StatRow("Moving", Telemetry.formatDuration(summary.movingMillis))
                StatRow("Stopped", Telemetry.formatDuration(summary.stoppedMillis))
                StatRow("Avg moving speed", Format.speed(summary.avgMovingSpeedKmh))
                StatRow("Max speed", Format.speed(summary.maxSpeedKmh))
                StatRow("Elevation gain", Format.elevation(summary.elevationGainM))
                StatRow("Elevation loss", Format.elevation(summary.elevationLossM))
                StatRow("Points", "${summary.pointCount}")
                if (state.isMultiSegment) StatRow("Segments", "${state.segments.size}")
            }
        }
        if (Config.mapEnabled(context)) {
            RideMap(
                points = state.points,
                modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(260.dp).clipToBounds(),
                lowColor = MaterialTheme.colorScheme.secondary,
                highColor = MaterialTheme.colorScheme.primary,
                startColor = MaterialTheme.colorScheme.onBackground,
            )
        }
        SectionTitle("ELEVATION")
        ElevationProfile(state.elevation)
        SectionTitle("SPEED")
        val longestMillis = state.histogram.maxOfOrNull { it.millis } ?: 0L
        state.histogram.forEach { SpeedRow(it, longestMillis) }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { renaming = true }, modifier = Modifier.weight(1f)) { Text("RENAME") }
            OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.weight(1f)) {
                Text("DELETE", color = MaterialTheme.colorScheme.error)
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExportFormat.entries.forEach { format ->
                OutlinedButton(modifier = Modifier.weight(1f), onClick = {
                    viewModel.export(context, format) { uri ->
                        val send = Intent(Intent.ACTION_SEND)
                            .setType(format.mimeType)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, "Share ride"))
                    }
                }) { Text("EXPORT ${format.name}") }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.outline,
        fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
}

/** Altitude over cumulative distance, scaled to fill the chart. */
@Composable
private fun ElevationProfile(samples: List<ElevationSample>) {
    if (samples.size < 2) return
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val maxDistance = samples.last().distanceM.coerceAtLeast(1.0)
        val low = samples.minOf { it.altitudeM }
        val range = (samples.maxOf { it.altitudeM } - low).coerceAtLeast(1.0)
        val path = Path()
        samples.forEachIndexed { i, s ->
            val at = Offset((s.distanceM / maxDistance * size.width).toFloat(),
                (size.height - (s.altitudeM - low) / range * size.height).toFloat())
            if (i == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
        }
        drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
    }
}

/** One band of the speed histogram: its label, a bar for its share and its time. */
@Composable
private fun SpeedRow(bucket: SpeedBucket, longestMillis: Long) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${bucket.label} km/h", modifier = Modifier.width(96.dp), fontSize = 13.sp)
        Box(Modifier.weight(1f).height(14.dp)) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(bucket.millis.toFloat() / longestMillis)
                .background(MaterialTheme.colorScheme.primary))
        }
        Text(Telemetry.formatDuration(bucket.millis), modifier = Modifier.padding(start = 8.dp),
            fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun RenameDialog(current: String, onRename: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename ride") },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true,
            label = { Text("Name (blank for the start time)") }) },
        confirmButton = { TextButton(onClick = { onRename(name); onDismiss() }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
