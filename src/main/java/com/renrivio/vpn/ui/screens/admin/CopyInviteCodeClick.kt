/*
 * Click callback that copies the code of its invite to the clipboard through the shared copy
 * helper.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.Context
import com.renrivio.vpn.data.auth.Invite

internal class CopyInviteCodeClick(
    private val context: Context,
    private val invite: Invite,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, invite.code)
    }
}
