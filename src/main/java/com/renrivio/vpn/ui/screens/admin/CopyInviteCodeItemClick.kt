/*
 * Click callback that copies the code of the invite it was built with to the clipboard.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.Context
import com.renrivio.vpn.data.auth.Invite

internal class CopyInviteCodeItemClick(
    private val context: Context,
    private val invite: Invite,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, invite.code)
    }
}
