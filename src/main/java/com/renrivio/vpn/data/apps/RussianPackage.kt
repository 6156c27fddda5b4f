package com.renrivio.vpn.data.apps

/**
 * True for packages under the ru.* namespace, the set the routing screen toggles at once.
 */
fun isRussianPackage(packageName: String): Boolean = packageName.startsWith("ru.")
