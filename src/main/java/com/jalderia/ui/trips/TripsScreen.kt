/*
 * Shows the recorded rides as a list and lets the user select some of them to merge or delete.
 * TripsScreen reads one UI state object from TripsViewModel and passes every tap, long press and
 * confirmation back to it. The selection itself lives in the view model, while the two dialog
 * flags live in this composable. TripRow draws each ride, and EmptyState appears only once loading
 * has finished with no trips.
 */
package com.jalderia.ui.trips

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalderia.Telemetry
import com.jalderia.data.Trip
import com.jalderia.ui.Format
import com.jalderia.ui.JalderiaViewModelFactory
import com.jalderia.ui.components.ConfirmDialog

/**
 * Trip list. Selected rides can be merged or deleted, each after a
 * confirmation prompt.
 */
@Composable
fun TripsScreen(
    onOpenTrip: (Long) -> Unit,
    onBack: () -> Unit,
    viewModel: TripsViewModel = viewModel(
        key = "${TripsViewModel::class.java.name}:0",
        factory = JalderiaViewModelFactory(0L),
    ),
) {
    // The screen recomposes whenever the view model emits a new state, and collection pauses while
    // the lifecycle is below the started state.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // Both dialog flags are held with remember, not rememberSaveable, so an open prompt does not
    // survive a configuration change.
    var confirmDeleteSelection by remember { mutableStateOf(false) }
    var confirmMerge by remember { mutableStateOf(false) }

    if (confirmDeleteSelection) {
        // The title counts the current selection, so three selected rides give "Delete 3
        // ride(s)?". Confirming is handed straight to the view model's deleteSelected.
        ConfirmDialog(
            title = "Delete ${ui.selection.size} ride(s)?",
            message = "Every recorded point for these rides will be permanently deleted.",
            confirmLabel = "Delete",
            onConfirm = viewModel::deleteSelected,
            onDismiss = { confirmDeleteSelection = false },
        )
    }
    // The merge prompt shows the combined distance of the selected rides.
    if (confirmMerge) {
        // The total counts only trips that are both loaded and selected. For example, selected
        // rides of 12000 m and 8500 m give 20500, which Format.distance turns into display text.
        val total = ui.trips
            .filter { it.id in ui.selection }
            .sumOf { it.distanceM }
        ConfirmDialog(
            title = "Merge two rides?",
            message = "They become one ride of about ${Format.distance(total)}. The join " +
                "is kept as a segment break, so no straight line is drawn across it.",
            confirmLabel = "Merge",
            onConfirm = viewModel::mergeSelected,
            onDismiss = { confirmMerge = false },
        )
    }

    // The header row, the optional action row and the list are stacked in this order.
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In selection mode the header offers CANCEL, which clears the selection through the
            // view model, in place of BACK.
            if (ui.selecting) {
                TextButton(onClick = viewModel::clearSelection) { Text("CANCEL") }
                Text(
                    "${ui.selection.size} selected",
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 14.sp,
                )
            } else {
                TextButton(onClick = onBack) { Text("BACK") }
                Text(
                    "RIDES",
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 4.sp,
                )
            }
        }

        // The merge and delete buttons appear only while ui.selecting is true.
        if (ui.selecting) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // When ui.canMerge is false the button is disabled and its label asks for two
                // rides. Only then can the merge prompt open.
                OutlinedButton(
                    onClick = { confirmMerge = true },
                    enabled = ui.canMerge,
                    modifier = Modifier.weight(1f),
                ) { Text(if (ui.canMerge) "MERGE" else "MERGE (pick 2)") }
                // Both buttons have weight 1f, so they split the row's width equally after this 12
                // dp gap.
                Spacer(Modifier.width(12.dp))
                OutlinedButton(
                    onClick = { confirmDeleteSelection = true },
                    modifier = Modifier.weight(1f),
                ) { Text("DELETE", color = MaterialTheme.colorScheme.error) }
            }
        }

        when {
            // Nothing is drawn before the first load completes. This prevents the empty-state
            // message from flashing before the trips arrive.
            !ui.loaded -> Unit
            ui.isEmpty -> EmptyState()
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by trip id lets Compose keep each row's state attached to the same
                // ride when rides are removed or merged. The view model decides whether a tap
                // opens the ride or changes the selection, which is why it receives onOpenTrip.
                items(ui.trips, key = { it.id }) { trip ->
                    TripRow(
                        trip = trip,
                        selected = trip.id in ui.selection,
                        selecting = ui.selecting,
                        onClick = { viewModel.onTapTrip(trip, onOpenTrip) },
                        onLongClick = { viewModel.onLongPressTrip(trip) },
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyState() {
    // The message is centred in all of the space that is left below the header.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No rides yet", fontWeight = FontWeight.Bold)
            Text(
                "Head back and hit START RECORDING.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The opt-in is required by combinedClickable, which supplies both the tap and the long-press
 * handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TripRow(
    trip: Trip,
    selected: Boolean,
    selecting: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The whole card is the touch target for both gestures.
    Card(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
        border = if (selected) {
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            null
        },
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check mark is added only when the screen is in selection mode and this ride
                // is selected.
                Text(
                    (if (selecting && selected) "✓  " else "") + Format.tripLabel(trip),
                    fontWeight = FontWeight.Medium,
                )
                // Monospace digits keep the distances aligned from one card to the next.
                Text(
                    Format.distance(trip.distanceM),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The footer shows moving time, not total elapsed time, followed by the ride's maximum
            // speed.
            Text(
                "${Telemetry.formatDuration(trip.movingMillis)} moving · " +
                    "max ${Format.speed(trip.maxSpeedKmh)}",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
