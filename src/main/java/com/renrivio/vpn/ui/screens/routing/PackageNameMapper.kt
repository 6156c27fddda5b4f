/*
 * Maps an installed app to its package name as a String.
 */
package com.renrivio.vpn.ui.screens.routing

import com.renrivio.vpn.data.apps.InstalledApp

private object PackageNameMapper : (InstalledApp) -> String {
    override fun invoke(app: InstalledApp): String = app.packageName
}
