/*
 * Checks that TrackingService, when delivered with a null action, picks up whatever trip the
 * database holds: it goes on recording, stays paused, or stops itself. It also checks
 * TelemetryUploader against a local MockWebServer and the Config preferences. The service tests
 * feed fixes through the ServiceHost rule and poll with waitFor, because the service's work lands
 * asynchronously. The upload tests set the endpoint before calling uploader(), since that helper
 * reads Config's endpoint at the moment it builds the uploader.
 */
package com.jalderia

import android.app.Notification
import android.app.NotificationManager
import com.google.android.gms.location.LocationCallback
import com.jalderia.data.TripState
import io.mockk.verify
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service restarted by the system after its process was killed, the upload to the endpoint, and Config. */
@RunWith(RobolectricTestRunner::class)
class RestoreAndUploadTest {
    /**
     * Order 0 makes FreshApp the outer rule, so its setup runs before ServiceHost's and its
     * teardown runs after it.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val host = ServiceHost()
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server, and
     * stopServer shuts it down afterwards.
     */
    private val server = MockWebServer()

    @After fun stopServer() = server.shutdown()

    /**
     * single() throws unless exactly one notification is posted, so this checks the count as well
     * as reading the title.
     */
    private fun title() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        .extras.getString(Notification.EXTRA_TITLE)

    @Test fun aRecordingTripGoesOnRecordingInItsOpenSegment() {
        // The trip exists before the service is delivered, so the service finds a RECORDING trip
        // already open rather than starting one.
        val handle = runBlocking { repo.startTrip(System.currentTimeMillis()) }
        host.deliver(null)
        // Fixes sent before the service registers its callback would have no listener, so the test
        // waits for registration first.
        waitFor("location updates") { host.callback != null }
        host.fix(1_000, 45.000)
        host.fix(2_000, 45.001)
        waitFor("two points") { runBlocking { repo.tripById(handle.tripId)!!.pointCount } == 2 }
        val points = runBlocking { repo.pointsForTrip(handle.tripId) }
        // Every point must carry the segment id created by startTrip, which shows the restart
        // reused the open segment instead of opening a new one.
        assertEquals(listOf(handle.initialSegmentId), points.map { it.segmentId }.distinct())
        assertEquals(1, runBlocking { db.segmentDao().countForTrip(handle.tripId) })
        assertTrue(RecordingState.isRecording.value)
    }

    @Test fun aPausedTripStaysPausedWithoutLocationUpdatesThenResumesOnItsStoredTotals() {
        // Two points make one leg of 111.195 m, which is the distance stored on the paused trip.
        val id = recordRide(1_000, points = 2, paused = true)
        val service = host.deliver(null)
        waitFor("the paused notification") { title() == "Jalderia Paused" }
        assertEquals(TripState.PAUSED, runBlocking { repo.tripById(id)!!.state })
        assertFalse(shadowOf(service).isStoppedBySelf)
        // No location request may be made while the trip is paused.
        verify(exactly = 0) { host.client.requestLocationUpdates(any(), any<LocationCallback>(), any()) }

        host.deliver(TrackingService.ACTION_RESUME)
        waitFor("location updates") { host.callback != null }
        host.fix(60_000, 46.000)
        host.fix(61_000, 46.001)
        waitFor("four points") { runBlocking { repo.tripById(id)!!.pointCount } == 4 }
        // The restored leg plus one new leg gives 2 × 111.195. The jump of about 111 km from 45°
        // to 46° is not counted, because resuming opened a new segment.
        assertEquals(2 * 111.195, runBlocking { repo.tripById(id)!!.distanceM }, 0.01)
    }

    @Test fun withNoActiveTripTheServiceStops() {
        val service = host.deliver(null)
        // With no active trip, the service is expected to call stopSelf on its own.
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    /** The uploader as the service builds it. */
    private fun uploader() = TelemetryUploader(db.trackPointDao(), Config.uploadEndpoint(app), Config.deviceId(app))

    @Test fun pointsAreSentAsJsonAndMarkedSyncedAfterA2xx() {
        // The tests rely on recordRide(1_000) leaving three unsynced points.
        recordRide(1_000)
        server.enqueue(MockResponse().setResponseCode(200))
        Config.setUploadEndpoint(app, server.url("/points").toString())

        // A 200 reply yields Success with the number of points sent, here 3.
        assertEquals(TelemetryUploader.Result.Success(3), runBlocking { uploader().uploadPending() })
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(Config.deviceId(app), sent.getString("device_id"))
        assertEquals(3, sent.getJSONArray("points").length())
        assertEquals(0, runBlocking { db.trackPointDao().countUnsynced() })
    }

    @Test fun aServerErrorLeavesThePointsUnsyncedAndReportsIt() {
        recordRide(1_000)
        server.enqueue(MockResponse().setResponseCode(500))
        Config.setUploadEndpoint(app, server.url("/points").toString())

        // A 500 reply yields Failed, keeps all three points unsynced and records the status text
        // in UploadStatus.
        assertEquals(TelemetryUploader.Result.Failed, runBlocking { uploader().uploadPending() })
        assertEquals(3, runBlocking { db.trackPointDao().countUnsynced() })
        assertEquals("HTTP 500", UploadStatus.lastError.value)
    }

    @Test fun noEndpointSendsNothing() {
        recordRide(1_000)
        // No endpoint has been set here, so the uploader reports Disabled and makes no request.
        assertEquals(TelemetryUploader.Result.Disabled, runBlocking { uploader().uploadPending() })
        assertEquals(0, server.requestCount)
        assertEquals(3, runBlocking { db.trackPointDao().countUnsynced() })
    }

    @Test fun configTrimsTheEndpointKeepsTheMapOnUntilSetOffAndOneDeviceId() {
        // Leading spaces and the trailing newline are both stripped.
        Config.setUploadEndpoint(app, "  https://example.org/points \n")
        assertEquals("https://example.org/points", Config.uploadEndpoint(app))
        // The map defaults to on until it is explicitly turned off.
        assertTrue(Config.mapEnabled(app))
        Config.setMapEnabled(app, false)
        assertFalse(Config.mapEnabled(app))
        val id = Config.deviceId(app)
        // Two calls return the same id, so the id is created once and then reused.
        assertEquals(id, Config.deviceId(app))
        assertNotEquals("", id)
    }
}
