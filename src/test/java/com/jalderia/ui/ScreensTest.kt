/*
 * Drives MainActivity's Compose screens under Robolectric: the record screen and battery prompt,
 * the rides list with selection, delete and merge, the detail screen's rename, export and delete,
 * and the detail view model's not-found state. FreshApp is the outer rule, so data is reset before
 * the activity launches. Rides seeded by recordRide are found on screen by their distance: 222 m
 * for the default three-point ride and 111 m for a two-point ride. Screen changes land
 * asynchronously, so the text and gone helpers wait for nodes instead of checking once.
 */
package com.jalderia.ui

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.jalderia.FreshApp
import com.jalderia.JalderiaApp
import com.jalderia.MainActivity
import com.jalderia.UploadStatus
import com.jalderia.app
import com.jalderia.awaitText
import com.jalderia.db
import com.jalderia.recordRide
import com.jalderia.repo
import com.jalderia.waitFor
import com.jalderia.ui.detail.TripDetailUiState
import com.jalderia.ui.detail.TripDetailViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * awaitText returns the node once the text appears, so a call with its result unused still
     * works as a check.
     */
    private fun text(value: String) = rule.awaitText(value)

    /**
     * Waits up to 10 s for no node to show the text.
     */
    private fun gone(value: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(value).fetchSemanticsNodes().isEmpty() }

    private fun openRides() = text("Rides").performClick()

    /** Two rides on the list, of 222 m (the earlier, whose id this returns) and 111 m; a long press selects the first. */
    private fun selectTheEarlierOfTwoRides(): Long {
        val earlier = recordRide(1_000)
        recordRide(100_000, points = 2)
        openRides()
        // A long press, not a tap, enters selection mode.
        text("222 m").performTouchInput { longClick() }
        return earlier
    }

    @Test fun startShowsTheRecordScreenAndTheBatteryButtonOpensTheExemptionPrompt() {
        assertTrue(app is JalderiaApp)
        // The map library's user agent is expected to be the package name.
        assertEquals("com.jalderia", Configuration.getInstance().userAgentValue)
        listOf("JALDERIA", "MAX SPEED", "0.0", "Ready", "START RECORDING").forEach { text(it).assertIsDisplayed() }

        text("Disable battery optimisation for reliable recording").performClick()
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        // The prompt targets this app by a package: URI.
        assertEquals(Uri.parse("package:com.jalderia"), prompt.data)

        // An upload error set in UploadStatus must show on the record screen.
        UploadStatus.setError("HTTP 500")
        text("Last upload error")
        text("HTTP 500")
    }

    @Test fun theBatteryButtonIsHiddenOnceTheAppIsExempt() {
        // The shadow marks the app as exempt, and recreating the activity makes the screen read
        // that status again.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.jalderia", true)
        rule.activityRule.scenario.recreate()
        text("START RECORDING")
        gone("Disable battery optimisation for reliable recording")
    }

    @Test fun ridesListShowsCompletedRidesNewestFirstOrItsEmptyState() {
        openRides()
        // The empty state shows before any ride exists, and the list then updates as rides are
        // added.
        text("No rides yet")
        recordRide(1_000)
        recordRide(100_000, points = 2)
        text(Format.dateTime(1_000))
        text("00:00:02 moving · max 20.0 km/h")
        val newer = text("111 m").fetchSemanticsNode().boundsInRoot.top
        // A smaller top means higher on screen, so the ride started at 100 000 ms is listed above
        // the one started at 1 000 ms.
        assertTrue(newer < text("222 m").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test fun longPressSelectsAndDeleteRemovesTheSelectedRidesWithTheirPoints() {
        val doomed = selectTheEarlierOfTwoRides()
        text("1 selected")
        // Cancel clears the selection and the title returns.
        text("CANCEL").performClick()
        text("RIDES")

        text("222 m").performTouchInput { longClick() }
        text("DELETE").performClick()
        text("Delete 1 ride(s)?")
        text("Delete").performClick()
        gone("222 m")
        text("111 m")
        // Deleting from the list also removes the ride's points.
        assertEquals(0, runBlocking { db.trackPointDao().countForTrip(doomed) })
    }

    @Test fun twoSelectedRidesMergeIntoOne() {
        val earlier = selectTheEarlierOfTwoRides()
        // With one ride selected, the merge button asks for a second.
        text("MERGE (pick 2)")
        text("111 m").performClick()
        text("MERGE").performClick()
        text("Merge two rides?")
        text("Merge").performClick()
        // 222 + 111 m, with nothing counted across the join.
        text("333 m")
        runBlocking {
            assertEquals(2, db.segmentDao().countForTrip(earlier))
            // Two segments and 3 + 2 points end up on the earlier trip.
            assertEquals(5, db.trackPointDao().countForTrip(earlier))
        }
    }

    @Test fun aRideOpensToItsDetailAndIsRenamedExportedAndDeleted() {
        val id = recordRide(1_000)
        openRides()
        text("222 m").performClick()
        text("Elapsed")
        text("Avg moving speed")
        text("20.0 km/h")
        text("ELEVATION")
        // The seeded fixes fall in the 20–30 km/h band of the histogram.
        text("20–30 km/h")

        text("RENAME").performScrollTo().performClick()
        rule.onNodeWithText("Name (blank for the start time)").performTextReplacement("Evening loop")
        text("Save").performClick()
        text("Evening loop")
        text("RENAME").performScrollTo().performClick()
        // A single space saves as no name, so the start time shows again.
        rule.onNodeWithText("Name (blank for the start time)").performTextReplacement(" ")
        text("Save").performClick()
        text(Format.dateTime(1_000))
        assertNull(runBlocking { repo.tripById(id)!!.name })

        text("EXPORT GPX").performScrollTo().performClick()
        // The share sheet is started asynchronously, so the test peeks until it appears before
        // taking it.
        waitFor("the share sheet") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.jalderia.fileprovider", uri.authority)
        // The send intent carries a FileProvider URI and grants read access to it.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(app.cacheDir, "exports").listFiles()!!.single().readText().contains("<trkseg>"))

        text("DELETE").performScrollTo().performClick()
        text("Delete this ride?")
        text("Delete").performClick()
        // Deleting from the detail screen returns to the now-empty list.
        text("No rides yet")
        assertNull(runBlocking { repo.tripById(id) })
    }

    @Test fun aMissingRideShowsAsNotFound() {
        // Id 999 matches no trip, so the view model ends in NotFound.
        val viewModel = TripDetailViewModel(repo, 999)
        waitFor("not found") { viewModel.uiState.value == TripDetailUiState.NotFound }
    }
}
