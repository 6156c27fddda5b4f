/*
 * Defines the palette type and its two fixed instances. RenrivioTheme picks the dark or light one
 * and also builds the Material colour scheme from it. The data class has no defaults, so a new
 * colour field needs a value in both instances.
 */
package com.renrivio.vpn.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app palette. Screens read it through [RenrivioTheme.colors]; one instance exists for the
 * dark theme and one for the light theme.
 */
@Immutable
data class RenrivioColors(
    val background: Color,
    val backgroundRaised: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val border: Color,
    val controlOutline: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textMuted: Color,
    val accent: Color,
    val onAccent: Color,
    val error: Color,
)

/**
 * Dark palette, also the default of LocalRenrivioColors, so content outside RenrivioTheme draws
 * with it.
 */
internal val DarkRenrivioColors = RenrivioColors(
    background = Color(0xFF0B0D10),
    backgroundRaised = Color(0xFF12151A),
    surface = Color(0xFF161A20),
    surfaceElevated = Color(0xFF1F242C),
    border = Color(0xFF272D36),
    controlOutline = Color(0xFF3B434F),
    textPrimary = Color(0xFFE8ECF1),
    textSecondary = Color(0xFF9AA4B2),
    textTertiary = Color(0xFF808A99),
    textMuted = Color(0xFF6B7482),
    accent = Color(0xFF4C9AFF),
    onAccent = Color(0xFF06121F),
    error = Color(0xFFFF6B6B),
)

/**
 * Light palette. Here surface and backgroundRaised share one value, and colorScheme uses surface
 * as the lowest surface container in light mode.
 */
internal val LightRenrivioColors = RenrivioColors(
    background = Color(0xFFF5F6F8),
    backgroundRaised = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    surfaceElevated = Color(0xFFECEEF2),
    border = Color(0xFFDDE1E6),
    controlOutline = Color(0xFFB5BCC6),
    textPrimary = Color(0xFF14181F),
    textSecondary = Color(0xFF4F5969),
    textTertiary = Color(0xFF677182),
    textMuted = Color(0xFF7C8594),
    accent = Color(0xFF1F6FEB),
    onAccent = Color(0xFFFFFFFF),
    error = Color(0xFFD32F2F),
)
