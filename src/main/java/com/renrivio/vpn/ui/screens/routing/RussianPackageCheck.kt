/*
 * Wraps isRussianPackage as a function object that takes a package name and returns its result.
 */
package com.renrivio.vpn.ui.screens.routing

import com.renrivio.vpn.data.apps.isRussianPackage

private object RussianPackageCheck : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean = isRussianPackage(packageName)
}
