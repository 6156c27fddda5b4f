package com.renrivio.vpn.vpn

/** State of the tunnel as published by [RenrivioVpnService] on [VpnStateBus]. */
sealed class VpnState {
    /**
     * This is also the initial value of [VpnStateBus], before the service publishes anything.
     */
    data object Disconnected : VpnState()

    data object Connecting : VpnState()

    /** The core is running; [sinceMillis] is the wall-clock time the tunnel came up. */
    data class Connected(val sinceMillis: Long) : VpnState()

    /** The last attempt failed; [message] is already sanitised for the UI. */
    data class Failed(val message: String) : VpnState()
}
