/*
 * Click callback that binds one chat thread and passes it to the open-thread handler on each
 * click.
 */
package com.renrivio.vpn.ui.screens.admin

import com.renrivio.vpn.data.chat.ChatThread

internal class OpenThreadClick(
    private val onOpenThread: (ChatThread) -> Unit,
    private val thread: ChatThread,
) : () -> Unit {
    override fun invoke() {
        onOpenThread(thread)
    }
}
