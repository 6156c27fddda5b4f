package com.renrivio.vpn.data.model

/**
 * Split tunnel modes: ALL_EXCEPT_SELECTED applies to every app except the
 * selected packages, ONLY_SELECTED applies only to the selected packages.
 */
enum class RouteMode {
    ALL_EXCEPT_SELECTED,
    /**
     * With ONLY_SELECTED and an empty package set, no app is selected.
     */
    ONLY_SELECTED,
}
