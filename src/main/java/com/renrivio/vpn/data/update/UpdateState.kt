package com.renrivio.vpn.data.update

/**
 * State of the self-update flow, published by [UpdateRepository.state].
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo, val mandatory: Boolean) : UpdateState
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateState
    data class ReadyToInstall(val info: UpdateInfo) : UpdateState

    /** [info] is kept when the failure belongs to a known update, so a retry can reuse it. */
    data class Failed(val message: String, val info: UpdateInfo? = null) : UpdateState
}
