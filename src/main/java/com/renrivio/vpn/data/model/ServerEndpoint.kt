package com.renrivio.vpn.data.model

/**
 * Host and port of a server; endpoint() only builds one with a non-blank host and a port in
 * 1..65535.
 */
data class ServerEndpoint(
    val host: String,
    val port: Int,
)
