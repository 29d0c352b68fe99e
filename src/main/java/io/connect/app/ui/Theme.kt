/*
 * Wraps content in MaterialTheme with a fixed light scheme built from Palette, so components read
 * app colors through MaterialTheme.colorScheme.
 */
package io.connect.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Unset roles keep the lightColorScheme defaults; surface uses Paper, the same as background.
 */
private val LightColors = lightColorScheme(
    primary = Palette.Ink,
    onPrimary = Color.White,
    background = Palette.Paper,
    onBackground = Palette.Ink,
    surface = Palette.Paper,
    onSurface = Palette.Ink,
    error = Palette.Danger,
)

@Composable
fun ConnectTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
