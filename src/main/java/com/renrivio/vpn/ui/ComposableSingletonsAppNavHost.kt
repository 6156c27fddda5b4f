/*
 * Holds one composable lambda that draws StatsScreen as a navigation destination, created once as
 * an object field.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.renrivio.vpn.ui.screens.stats.StatsScreen

object ComposableSingletonsAppNavHost {
    internal val statsScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        StatsScreen()
    }
}
