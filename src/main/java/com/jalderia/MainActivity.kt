/*
 * Hosts the Compose UI and hands it callbacks for permissions and the battery-optimization
 * exemption. Recording starts only from the permission result: once fine or coarse location is
 * granted, the tracking service is started with its start action.
 */
package com.jalderia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.jalderia.ui.JalderiaNavHost
import com.jalderia.ui.theme.JalderiaTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property initializer, as registerForActivityResult requires before the
     * activity starts. A denied or dismissed prompt leaves both location entries absent or false,
     * so nothing starts.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val locationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (locationGranted) startRecording()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JalderiaTheme {
                // Method references let the UI query current permission and exemption state on
                // demand rather than a snapshot taken in onCreate.
                JalderiaNavHost(
                    onRequestPermissions = ::requestPermissions,
                    hasLocationPermission = ::hasLocationPermission,
                    isBatteryExempt = ::isIgnoringBatteryOptimizations,
                    onRequestBatteryExemption = ::requestBatteryExemption,
                )
            }
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            // Approximate location alone is enough, as in the permission result above.
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and its answer does not
        // decide whether recording starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun startRecording() {
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(
            this,
            Intent(this, TrackingService::class.java).setAction(TrackingService.ACTION_START),
        )
    }

    private fun isIgnoringBatteryOptimizations(): Boolean =
        getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)

    /** Opens the system prompt to exempt the app from battery optimizations; failures are ignored. */
    private fun requestBatteryExemption() {
        runCatching {
            startActivity(TrackingService.batteryOptimizationIntent(packageName))
        }
    }
}
