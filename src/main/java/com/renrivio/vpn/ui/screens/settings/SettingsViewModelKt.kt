@file:JvmName("SettingsViewModelKt")

package com.renrivio.vpn.ui.screens.settings

// Russian plural form of "app" for the given count.
internal fun appsWord(n: Int): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // Ends in 1 but not in 11: 1 and 21 match, 11 does not.
        mod10 == 1 && mod100 != 11 -> "приложение"
        // Counts 2 to 4 take this form unless they end in 12 to 14: 3 and 22 do, but 12 does not.
        mod10 in 2..4 && mod100 !in 12..14 -> "приложения"
        else -> "приложений"
    }
}
