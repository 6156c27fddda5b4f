/*
 * Click handler that passes one app's package name to the view model's toggle when invoked.
 */
package com.renrivio.vpn.ui.screens.routing

import com.renrivio.vpn.data.apps.InstalledApp

internal class AppToggleAction(
    private val viewModel: RoutingViewModel,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggle(app.packageName)
    }
}
