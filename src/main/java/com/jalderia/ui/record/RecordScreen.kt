/*
 * Renders the ride-recording screen from the view model's UI state and sends button taps back to
 * it as start, pause, resume, stop and discard calls. RecordScreen collects the state, and each
 * new value recomposes the title row, a max-speed figure, a stats card and the controls. Controls
 * chooses the buttons: idle, recording, or any other state, which it treats as paused. Discard
 * first raises a confirmation dialog, driven by a local flag. Start checks location permission
 * through the caller's callback before it reaches the view model.
 */
package com.jalderia.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalderia.Telemetry
import com.jalderia.ui.Format
import com.jalderia.ui.JalderiaViewModelFactory
import com.jalderia.ui.components.BigStat
import com.jalderia.ui.components.ConfirmDialog
import com.jalderia.ui.components.StatRow

/**
 * The main ("record") screen.
 */
@Composable
fun RecordScreen(
    onOpenTrips: () -> Unit,
    onRequestPermissions: () -> Unit,
    hasLocationPermission: () -> Boolean,
    isBatteryExempt: () -> Boolean,
    onRequestBatteryExemption: () -> Unit,
    viewModel: RecordViewModel = viewModel(
        key = "${RecordViewModel::class.java.name}:0",
        factory = JalderiaViewModelFactory(0L),
    ),
) {
    // Collection runs only while the lifecycle is at least STARTED, so the screen stops reading
    // updates in the background.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps this flag across recompositions but not across a configuration change, so a
    // rotation closes an open dialog.
    var confirmDiscard by remember { mutableStateOf(false) }

    if (confirmDiscard) {
        // With no trip, the message falls back to 0 points and a distance of 0.0.
        val t = ui.trip
        // onDismiss clears the flag, which removes the dialog on the next recomposition; onConfirm
        // passes straight to the view model.
        ConfirmDialog(
            title = "Discard this ride?",
            message = "${t?.pointCount ?: 0} points recorded over " +
                "${Format.distance(t?.distanceM ?: 0.0)} will be permanently deleted.",
            confirmLabel = "Discard",
            onConfirm = viewModel::discard,
            onDismiss = { confirmDiscard = false },
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text("JALDERIA", fontSize = 34.sp, fontWeight = FontWeight.Black,
                letterSpacing = 6.sp, color = MaterialTheme.colorScheme.primary)
            TextButton(onClick = onOpenTrips) { Text("Rides") }
        }

        Spacer(Modifier.height(20.dp))

        BigStat(
            label = "MAX SPEED",
            value = "%.1f".format(ui.trip?.maxSpeedKmh ?: 0f),
            unitSuffix = "km/h",
        )

        Spacer(Modifier.height(16.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                if (ui.isIdle) {
                    StatRow("Status", "Ready")
                    StatRow("Last ride", "See Rides")
                } else {
                    // Any state that is not idle is expected to carry a trip; a null trip here
                    // throws.
                    val t = ui.trip!!
                    StatRow("Distance", Format.distance(t.distanceM))
                    StatRow("Moving time", Telemetry.formatDuration(t.movingMillis))
                    StatRow("Points captured", "${t.pointCount}")
                    StatRow("Elevation gain", Format.elevation(t.elevationGainM))
                    if (ui.isPaused) StatRow("Status", "Paused")
                }
                // Shown in both branches, so an upload error stays visible while idle.
                ui.uploadError?.let { StatRow("Last upload error", it) }
            }
        }

        Spacer(Modifier.height(28.dp))

        Controls(
            ui = ui,
            onStart = { if (hasLocationPermission()) viewModel.start() else onRequestPermissions() },
            onPause = viewModel::pause,
            onResume = viewModel::resume,
            onStop = viewModel::stop,
            onDiscard = { confirmDiscard = true },
        )

        // Checked on each recomposition, so the prompt disappears only after the screen next
        // recomposes once the exemption is granted.
        if (!isBatteryExempt()) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onRequestBatteryExemption) {
                Text("Disable battery optimisation for reliable recording")
            }
        }
    }
}

@Composable
private fun Controls(
    ui: RecordUiState,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Branch order matters: idle is tested first, then recording, and every remaining state gets
    // the paused controls.
    when {
        ui.isIdle -> PrimaryButton("START RECORDING", onStart)
        ui.isRecording -> Column(Modifier.fillMaxWidth()) {
            PrimaryButton("PAUSE", onPause)
            Spacer(Modifier.height(12.dp))
            SecondaryButton("STOP", onStop, modifier = Modifier.fillMaxWidth())
        }
        else -> Column(Modifier.fillMaxWidth()) {
            PrimaryButton("RESUME", onResume)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                // Both buttons have weight 1f, so they split the width left after the 12 dp spacer
                // equally.
                SecondaryButton("STOP", onStop, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(12.dp))
                // destructive switches the text to the theme's error colour to mark deletion.
                SecondaryButton("DISCARD", onDiscard, modifier = Modifier.weight(1f),
                    destructive = true)
            }
        }
    }
}

@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(72.dp)) {
        Text(label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (destructive) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onBackground
        ),
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
