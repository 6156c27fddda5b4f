/*
 * Click callback that asks the view model to delete its invite and then clears the shared
 * pending-delete state, so no invite stays marked.
 */
package com.renrivio.vpn.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.renrivio.vpn.data.auth.Invite

internal class DeleteInviteClick(
    private val viewModel: AdminViewModel,
    private val invite: Invite,
    private val pendingDelete: MutableState<Invite?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteInvite(invite)
        pendingDelete.value = null
    }
}
