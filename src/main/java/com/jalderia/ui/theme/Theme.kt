/*
 * Builds the app's single dark Material 3 color scheme and a theme wrapper that applies it, with
 * default typography, over a full-screen background surface.
 */
package com.jalderia.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Dark palette: near-black surfaces, an orange accent and a light off-white for type.
private val Accent = Color(0xFFFF5722)
private val Ground = Color(0xFF101418)   // app background
private val Surface = Color(0xFF181D23)
private val Ink = Color(0xFFF2F5F8)      // content on background, surfaces and errors
private val Outline = Color(0xFF66727E)
private val Danger = Color(0xFFE53935)

/**
 * Ink is the on-color for background, surfaces, variants and errors, while onPrimary is near-black
 * so content stays readable on the orange primary.
 */
private val JalderiaColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color(0xFF100A06),
    secondary = Outline,
    background = Ground,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    surfaceVariant = Color(0xFF212832),
    onSurfaceVariant = Ink,
    error = Danger,
    onError = Ink,
    outline = Outline,
)

@Composable
fun JalderiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = JalderiaColors, typography = Typography()) {
        // Reads background from the scheme just installed, and sets the matching content color for
        // every descendant.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            content()
        }
    }
}
