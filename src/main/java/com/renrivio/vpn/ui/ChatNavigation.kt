/*
 * A no-argument callable that pushes the chat route on top of the current back stack.
 */
package com.renrivio.vpn.ui

import androidx.navigation.NavHostController

class ChatNavigation(private val navController: NavHostController) : () -> Unit {

    override fun invoke() {
        navController.navigate(Routes.CHAT)
    }
}
