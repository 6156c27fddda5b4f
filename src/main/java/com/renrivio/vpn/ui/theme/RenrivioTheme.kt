package com.renrivio.vpn.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import com.renrivio.vpn.data.model.ThemeMode

/** Palette in effect; content outside [RenrivioTheme] sees the dark one. */
private val LocalRenrivioColors = staticCompositionLocalOf { DarkRenrivioColors }

/**
 * Read-only composable getter: it only reads the palette that the nearest RenrivioTheme provides.
 */
object RenrivioTheme {
    val colors: RenrivioColors
        @Composable
        @ReadOnlyComposable
        get() = LocalRenrivioColors.current
}

/**
 * App theme: SYSTEM follows the system's dark setting, DARK and LIGHT force it. Provides the
 * palette and a Material colour scheme built from it, so Material components match the screens.
 */
@Composable
fun RenrivioTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // With SYSTEM, isSystemInDarkTheme reads the current configuration, so the theme follows a
    // system switch while running.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    val colors = if (dark) DarkRenrivioColors else LightRenrivioColors
    CompositionLocalProvider(LocalRenrivioColors provides colors) {
        // MaterialTheme sits inside the provider, so Material components and the app's own screens
        // use the same palette.
        MaterialTheme(colorScheme = colorScheme(colors, dark), content = content)
    }
}

/**
 * It starts from the stock dark or light scheme, so roles not set here, such as tertiary, keep the
 * Material defaults. surfaceContainerLowest is the background in dark and white surface in light.
 */
private fun colorScheme(c: RenrivioColors, dark: Boolean): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        secondary = c.accent,
        onSecondary = c.onAccent,
        background = c.background,
        onBackground = c.textPrimary,
        surface = c.surface,
        onSurface = c.textPrimary,
        surfaceVariant = c.surfaceElevated,
        onSurfaceVariant = c.textSecondary,
        // the builders default the tint to their primary; copy keeps the stock one unless told
        surfaceTint = c.accent,
        surfaceContainerLowest = if (dark) c.background else c.surface,
        surfaceContainerLow = c.backgroundRaised,
        surfaceContainer = c.surface,
        surfaceContainerHigh = c.surfaceElevated,
        surfaceContainerHighest = c.surfaceElevated,
        outline = c.controlOutline,
        outlineVariant = c.border,
        error = c.error,
    )
