package com.renrivio.vpn.data.model

/**
 * Источник сервера.
 * Link: ссылка vless://...
 * PanelConfig: полный JSON конфиг от панели.
 */
data class ServerConfig(
    val id: String,
    val name: String,
    val detail: String,
    val source: Source,
) {
    /**
     * Sealed, so every `when` on a source must handle both the Link and PanelConfig cases.
     */
    sealed interface Source {
        data class Link(val uri: String) : Source
        data class PanelConfig(val json: String) : Source
    }
}
