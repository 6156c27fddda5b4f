/*
 * Click callback that hands the code of its invite to the share helper.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.Context
import com.renrivio.vpn.data.auth.Invite

internal class ShareInviteCodeClick(
    private val context: Context,
    private val invite: Invite,
) : () -> Unit {
    override fun invoke() {
        shareCode(context, invite.code)
    }
}
