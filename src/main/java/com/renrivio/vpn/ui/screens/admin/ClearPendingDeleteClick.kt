/*
 * Click callback that cancels a pending invite deletion by setting the shared pending-delete state
 * to null.
 */
package com.renrivio.vpn.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.renrivio.vpn.data.auth.Invite

internal class ClearPendingDeleteClick(
    private val pendingDelete: MutableState<Invite?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
    }
}
