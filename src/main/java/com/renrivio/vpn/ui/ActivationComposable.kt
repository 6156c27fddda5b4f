/*
 * Renders the activation screen and gives it two callbacks: the first opens the home route, and
 * the second returns to the previous destination.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrivio.vpn.ui.screens.activation.ActivationScreen

class ActivationComposable(private val navController: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ActivationScreen(
            {
                navController.navigate(Routes.HOME) {
                    // clear the whole back stack
                    popUpTo(0) {
                        // Inclusive also pops the start destination, so home is left as the only
                        // entry on the stack.
                        inclusive = true
                    }
                }
            },
            {
                // Unlike the first callback, this one leaves the stack below activation untouched.
                navController.popBackStack()
            }
        )
    }
}
