package com.renrivio.vpn.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import com.renrivio.vpn.data.model.ServerConfig

internal class ServerListContent(
    private val servers: List<ServerConfig>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list and selection are read once, so the key lambda, the rows and the selection
        // check all use the same snapshot.
        val list = servers
        val sel = selectedId
        // Keys are server ids, so ids must be unique within the list or LazyColumn throws on
        // duplicate keys.
        lazyColumn.items(
            count = list.size,
            key = { index -> list[index].id },
            contentType = { _ -> null },
        ) { index ->
            val server = list[index]
            ServerPickerRow(
                server = server,
                selected = server.id == sel,
                onClick = { onSelect(server.id) },
            )
        }
        // Placeholder row when the subscription provides no servers
        if (servers.isEmpty()) {
            // Added after the zero-count items block, so an empty subscription still shows one
            // explanatory row instead of a blank list.
            lazyColumn.item(content = ComposableSingletonsHomeScreen.emptyListItem)
        }
    }
}
