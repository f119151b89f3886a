package com.jalderia

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.jalderia.data.AppDatabase
import com.jalderia.data.TrackPoint
import com.jalderia.data.TripRepository
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkStatic
import io.mockk.unmockkAll
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app get() = RuntimeEnvironment.getApplication()
val repo get() = TripRepository.get(app)
val db get() = AppDatabase.getDatabase(app)

/**
 * Each test starts on an empty database: the app's singletons are rebuilt for this test's app, and
 * FileProvider forgets the folders of an earlier test's app (a real process keeps one cache dir).
 */
class FreshApp : ExternalResource() {
    override fun before() = forget()

    override fun after() {
        db.close()
        forget()
    }

    private fun forget() {
        AppDatabase.overrideForTest(null)
        TripRepository.overrideForTest(null)
        UploadStatus.setError(null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }
}

/** Polls, running what the main looper holds, until [condition] holds or 10 s have passed. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Waits up to 10 s for a node showing [value] and returns it. */
fun ComposeTestRule.awaitText(value: String): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(value)
}

/** A completed (or still active but [paused]) ride of [points] fixes 1 s and 0.001° of latitude apart at 20 km/h. */
fun recordRide(startedAt: Long, points: Int = 3, paused: Boolean = false): Long = runBlocking {
    val handle = repo.startTrip(startedAt)
    db.trackPointDao().insertPoints(
        (0 until points).map { i ->
            TrackPoint(tripId = handle.tripId, segmentId = handle.initialSegmentId, timestamp = startedAt + i * 1000L,
                latitude = 45.0 + i * 0.001, longitude = 7.0, speedKmh = 20f, altitudeM = 100.0 + i)
        },
    )
    val endedAt = startedAt + points * 1000L
    if (paused) repo.pauseTrip(endedAt) else repo.completeTrip(endedAt)
    repo.recomputeAggregates(handle.tripId)
    handle.tripId
}

/**
 * Plays the Android system's part for TrackingService: creates it and hands it the intents the app
 * sent, and stands in for Google Play's fused location provider, keeping the callback the service
 * registers so that the test can deliver fixes.
 */
class ServiceHost : ExternalResource() {
    val client = mockk<FusedLocationProviderClient>(relaxed = true)
    var callback: LocationCallback? = null
    private var controller: ServiceController<TrackingService>? = null
    private var startId = 0

    override fun before() {
        mockkStatic(LocationServices::class)
        every { LocationServices.getFusedLocationProviderClient(any<Context>()) } returns client
        every { client.requestLocationUpdates(any(), any<LocationCallback>(), any<Looper>()) } answers {
            callback = secondArg()
            mockk(relaxed = true)
        }
    }

    override fun after() {
        controller?.destroy()
        unmockkAll()
    }

    /** Delivers [intent] (null after the process was killed), creating the service first. */
    fun deliver(intent: Intent?): TrackingService {
        val service = (controller ?: Robolectric.buildService(TrackingService::class.java).create()
            .also { controller = it }).get()
        service.onStartCommand(intent, 0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /** Delivers a command with [action], as the app's screen or notification sends it. */
    fun deliver(action: String): TrackingService = deliver(Intent(app, TrackingService::class.java).setAction(action))

    /** Delivers the service intent the app sent last. */
    fun deliverSent(): TrackingService = deliver(shadowOf(app).nextStartedService ?: error("no service intent sent"))

    fun fix(time: Long, lat: Double, speedMs: Float = 5f, accuracyM: Float = 5f, altitudeM: Double = 100.0) {
        val location = Location("fused").apply {
            this.time = time
            latitude = lat
            longitude = 7.0
            speed = speedMs
            accuracy = accuracyM
            altitude = altitudeM
        }
        (callback ?: error("no location updates requested")).onLocationResult(LocationResult.create(listOf(location)))
    }
}
