/*
 * Fills a lazy list with one picker row per server, highlighting the row whose id equals
 * selectedId and reporting taps by server id.
 */
package com.renrivio.vpn.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import com.renrivio.vpn.data.model.ServerConfig

internal class ServerListContent(
    private val servers: List<ServerConfig>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Server ids are the item keys, and Compose lazy lists require keys to be unique, so
        // duplicate ids fail at runtime.
        lazyColumn.items(
            count = servers.size,
            key = { index -> servers[index].id },
            contentType = { _ -> null },
        ) { index ->
            val server = servers[index]
            ServerPickerRow(
                server = server,
                selected = server.id == selectedId,
                onClick = { onSelect(server.id) },
            )
        }
        // Placeholder row when the subscription provides no servers
        if (servers.isEmpty()) {
            lazyColumn.item(content = ComposableSingletonsHomeScreen.emptyListItem)
        }
    }
}
