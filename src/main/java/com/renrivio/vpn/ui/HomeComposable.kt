/*
 * Renders the home screen and gives it one callback, which pushes the logs route onto the back
 * stack.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrivio.vpn.ui.screens.home.HomeScreen

class HomeComposable(private val navController: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomeScreen(
            {
                // Home stays below logs on the stack, so going back returns here.
                navController.navigate(Routes.LOGS)
            }
        )
    }
}
