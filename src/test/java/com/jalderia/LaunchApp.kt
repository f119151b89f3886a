package com.jalderia

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric is the app's host here, and this does the launcher's part.
 * It starts MainActivity as Android would (JalderiaApp from the manifest first), lets it settle
 * and saves the screen to target/launch/record.png. `mvn test` leaves it out (its name is no
 * test's); the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        val screen = rule.activity.window.decorView.drawToBitmap()
        val png = File("target/launch/record.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Jalderia started: the screen is in ${png.absolutePath}")
    }
}
