/*
 * Wires the three screens into one navigation graph that starts on recording. The permission and
 * battery-exemption callbacks pass through unchanged to the record screen. The detail route
 * receives the trip id as a long argument.
 */
package com.jalderia.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalderia.ui.detail.TripDetailScreen
import com.jalderia.ui.record.RecordScreen
import com.jalderia.ui.trips.TripsScreen

/** App-level navigation: Record (start) -> Trips list -> Trip detail. */
@Composable
fun JalderiaNavHost(
    onRequestPermissions: () -> Unit,
    hasLocationPermission: () -> Boolean,
    isBatteryExempt: () -> Boolean,
    onRequestBatteryExemption: () -> Unit,
) {
    // The controller is remembered so it survives recomposition, and all three destinations'
    // callbacks share it.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.RECORD) {
        composable(Routes.RECORD) {
            RecordScreen(
                onOpenTrips = { nav.navigate(Routes.TRIPS) },
                onRequestPermissions = onRequestPermissions,
                hasLocationPermission = hasLocationPermission,
                isBatteryExempt = isBatteryExempt,
                onRequestBatteryExemption = onRequestBatteryExemption,
            )
        }
        composable(Routes.TRIPS) {
            TripsScreen(
                onOpenTrip = { id -> nav.navigate(Routes.tripDetail(id)) },
                onBack = { nav.popBackStack() },
            )
        }
        // The argument is declared as a long so the entry can read it back with getLong under the
        // same name.
        composable(
            route = Routes.TRIP_DETAIL,
            arguments = listOf(navArgument("tripId") { type = NavType.LongType }),
        ) { entry ->
            val id = entry.arguments?.getLong("tripId") ?: 0L
            // A missing tripId argument becomes 0L before it reaches the detail screen.
            TripDetailScreen(tripId = id, onBack = { nav.popBackStack() })
        }
    }
}
