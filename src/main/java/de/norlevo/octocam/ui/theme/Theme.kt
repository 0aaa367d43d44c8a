/*
 * Applies the app's Material theme: it picks the dark or light palette below from the darkTheme
 * flag, which defaults to the system dark-mode setting, and pairs it with the app's typography and
 * shapes.
 */
package de.norlevo.octocam.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

private val LightColors = lightColors(
    primary = Blue,
    primaryVariant = DarkBlue,
    secondary = Blue,
    background = White,
    surface = White,
)

private val DarkColors = darkColors(
    primary = Blue,
    primaryVariant = DarkBlue,
    secondary = Blue,
    background = DarkGrey,
    surface = DarkGrey2,
)

/**
 * Both palettes share the same blue primary and secondary colours and differ only in background
 * and surface.
 */
@Composable
fun OctoCamTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (darkTheme) DarkColors else LightColors,
        typography = typography,
        shapes = Shapes,
        content = content
    )
}
