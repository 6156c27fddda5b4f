/*
 * Renders the welcome screen and wires its four callbacks, in argument order, to the home, login,
 * invite and chat routes. Only the home callback changes what lies beneath.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrivio.vpn.ui.screens.welcome.WelcomeScreen

class WelcomeComposable(private val navController: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WelcomeScreen(
            {
                navController.navigate(Routes.HOME) {
                    // Popping up to welcome inclusive removes the welcome entry and everything
                    // above it, so home replaces welcome. Going back from home never shows welcome
                    // again.
                    popUpTo(Routes.WELCOME) {
                        inclusive = true
                    }
                }
            },
            {
                // Login, invite and chat are pushed over welcome, so back returns to it.
                navController.navigate(Routes.LOGIN)
            },
            {
                navController.navigate(Routes.INVITE)
            },
            {
                navController.navigate(Routes.CHAT)
            }
        )
    }
}
