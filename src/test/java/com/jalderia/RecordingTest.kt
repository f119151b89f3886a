package com.jalderia

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.jalderia.data.Trip
import com.jalderia.data.TripState
import com.jalderia.stats.RideStatistics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/** Recording as the user drives it from the Record screen, with the test doing the system's part. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class RecordingTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val host = ServiceHost()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun tap(label: String) = rule.awaitText(label).performClick()

    private fun shows(value: String) = rule.awaitText(value)

    private fun active(): Trip? = runBlocking { repo.activeTrip() }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    private fun actions(n: Notification) = n.actions.associate { it.title.toString() to shadowOf(it.actionIntent).savedIntent.action }

    /** START RECORDING with the permission held, and the service started from the intent sent. */
    private fun startRecording(): TrackingService {
        shadowOf(app).grantPermissions(*location)
        tap("START RECORDING")
        val service = host.deliverSent()
        waitFor("location updates") { host.callback != null }
        return service
    }

    /** Sends the screen's command to the service and waits for its effect. */
    private fun command(label: String, done: () -> Boolean) {
        tap(label)
        host.deliverSent()
        waitFor(label, done)
    }

    @Test fun startRecordingOpensATripWithANotificationAndAWakeLock() {
        val service = startRecording()
        val trip = active()!!
        assertEquals(TripState.RECORDING, trip.state)
        assertEquals(1, runBlocking { db.segmentDao().countForTrip(trip.id) })
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Jalderia Active", shown.title())
        assertEquals(R.drawable.ic_stat_jalderia, shown.smallIcon.resId)
        assertEquals(mapOf("Pause" to TrackingService.ACTION_PAUSE, "Stop" to TrackingService.ACTION_STOP), actions(notification()))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(RecordingState.isRecording.value)
        shows("PAUSE")
    }

    @Test fun withoutThePermissionTheTapAsksAndOnlyAGrantStartsRecording() {
        /** Answers the permission prompt as the system does, through the activity's result. */
        fun answer(result: Int) {
            tap("START RECORDING")
            val prompt = shadowOf(rule.activity).nextStartedActivityForResult.intent
            val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in names)
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
            rule.runOnUiThread { shadowOf(rule.activity).receiveResult(prompt, Activity.RESULT_OK, answer) }
        }
        answer(PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(app).nextStartedService)

        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test fun approximateLocationAloneIsEnoughToStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        tap("START RECORDING")
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test fun aStopSentRightAfterStartRunsOnlyOnceTheStartIsDone() {
        val service = host.deliver(TrackingService.ACTION_START)
        host.deliver(TrackingService.ACTION_STOP)
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
        waitFor("location updates") { host.callback != null }
        assertNull(active())
        assertFalse(RecordingState.isRecording.value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun usableFixesBecomePointsAndTheTripCarriesTheirTotals() {
        startRecording()
        host.fix(1_000, 45.000, altitudeM = 100.0)
        host.fix(2_000, 45.001, altitudeM = 104.0)
        host.fix(2_500, 45.5, accuracyM = 80f) // too vague: dropped
        host.fix(3_000, 45.002, altitudeM = 106.0)
        waitFor("three points") { active()!!.pointCount == 3 }

        val trip = active()!!
        val segment = runBlocking { repo.openSegment()!!.id }
        val points = runBlocking { repo.pointsForTrip(trip.id) }
        assertEquals(listOf(segment), points.map { it.segmentId }.distinct())
        assertEquals(2 * 111.195, trip.distanceM, 0.01)
        assertEquals(2_000L, trip.movingMillis)
        assertEquals(18f, trip.maxSpeedKmh, 0.001f)
        assertEquals(6.0, trip.elevationGainM, 1e-9)
        assertEquals(18f, LiveTelemetry.speedKmh.value, 0.001f)
        listOf("222 m", "00:00:02", "3", "18.0", "6 m").forEach { shows(it) }
    }

    @Test fun pauseClosesTheSegmentAndResumeOpensASecondWithNoDistanceAcrossTheBreak() {
        startRecording()
        host.fix(1_000, 45.000)
        host.fix(2_000, 45.001)
        command("PAUSE") { active()!!.state == TripState.PAUSED }
        val trip = active()!!
        assertNull(runBlocking { repo.openSegment() })
        waitFor("the paused notification") { notification().title() == "Jalderia Paused" }
        assertEquals(mapOf("Resume" to TrackingService.ACTION_RESUME, "Stop" to TrackingService.ACTION_STOP), actions(notification()))
        assertFalse(RecordingState.isRecording.value)
        assertEquals(0f, LiveTelemetry.speedKmh.value)
        listOf("RESUME", "STOP", "DISCARD", "Paused").forEach { shows(it) }

        // Fixes go in only once the service asks for them again: it sets the new segment's id first.
        host.callback = null
        command("RESUME") { host.callback != null }
        assertEquals(TripState.RECORDING, active()!!.state)
        host.fix(60_000, 46.000)
        host.fix(61_000, 46.001)
        waitFor("four points") { active()!!.pointCount == 4 }
        assertEquals(trip.id, active()!!.id)
        assertEquals(2, runBlocking { db.segmentDao().countForTrip(trip.id) })
        assertEquals(2 * 111.195, active()!!.distanceM, 0.01)
        assertEquals("Jalderia Active", notification().title())
    }

    @Test fun stopCompletesTheTripWithTotalsFromItsPointsAndStopsTheService() {
        val service = startRecording()
        host.fix(1_000, 45.000)
        host.fix(2_000, 45.001, altitudeM = 101.0)
        command("STOP") { active() == null }

        val trip = runBlocking { repo.observeCompletedTrips().first() }.single()
        val summary = runBlocking { RideStatistics.compute(repo.pointsForTrip(trip.id), repo.segmentsForTrip(trip.id)) }
        assertEquals(TripState.COMPLETED, trip.state)
        assertEquals(listOf(summary.distanceM, summary.elevationGainM), listOf(trip.distanceM, trip.elevationGainM))
        assertEquals(2, trip.pointCount)
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        shows("START RECORDING")
    }

    @Test fun stopBeforeAnyFixDropsTheTrip() {
        val service = startRecording()
        val id = active()!!.id
        command("STOP") { active() == null }
        assertNull(runBlocking { repo.tripById(id) })
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test fun discardAfterConfirmingDeletesTheTripAndItsPoints() {
        startRecording()
        host.fix(1_000, 45.000)
        host.fix(2_000, 45.001)
        waitFor("two points") { active()!!.pointCount == 2 }
        val id = active()!!.id
        command("PAUSE") { active()!!.state == TripState.PAUSED }
        tap("DISCARD")
        shows("Discard this ride?")
        command("Discard") { active() == null }
        assertNull(runBlocking { repo.tripById(id) })
        assertEquals(0, runBlocking { db.trackPointDao().countForTrip(id) })
    }
}
