package com.renrivio.vpn.data.model

/** Режим темы: следовать системе, только тёмная или только светлая. */
enum class ThemeMode { SYSTEM, DARK, LIGHT }
