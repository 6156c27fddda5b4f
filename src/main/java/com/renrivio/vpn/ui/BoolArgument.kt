/*
 * Sets up a navigation argument as a boolean that defaults to false when the route leaves it out.
 */
package com.renrivio.vpn.ui

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

object BoolArgument : (NavArgumentBuilder) -> Unit {

    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = NavType.BoolType
        builder.defaultValue = false
    }
}
