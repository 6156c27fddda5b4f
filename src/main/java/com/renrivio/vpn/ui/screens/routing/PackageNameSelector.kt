/*
 * Returns an installed app's package name, typed as Any rather than String.
 */
package com.renrivio.vpn.ui.screens.routing

import com.renrivio.vpn.data.apps.InstalledApp

private object PackageNameSelector : (InstalledApp) -> Any {
    override fun invoke(app: InstalledApp): Any = app.packageName
}
