/*
 * Renders the settings screen and maps its four callbacks, in argument order, to the logs,
 * routing, routing-rules and key routes. Each route is pushed over settings.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrivio.vpn.ui.screens.settings.SettingsScreen

class SettingsComposable(private val navController: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // SettingsScreen receives these lambdas by position, so reordering them sends each
        // callback to a different route.
        SettingsScreen(
            {
                navController.navigate(Routes.LOGS)
            },
            {
                navController.navigate(Routes.ROUTING)
            },
            {
                navController.navigate(Routes.ROUTING_RULES)
            },
            {
                // The key route is built by passing true to Routes.key.
                navController.navigate(Routes.key(true))
            }
        )
    }
}
