/*
 * Click callback that marks its invite as pending deletion in shared state.
 * ClearPendingDeleteClick and DeleteInviteClick later reset that state to null.
 */
package com.renrivio.vpn.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.renrivio.vpn.data.auth.Invite

internal class SetPendingDeleteClick(
    private val invite: Invite,
    private val pendingDelete: MutableState<Invite?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = invite
    }
}
