/*
 * Resolves a host through a process-wide address cache, then times several TCP connects on the IO
 * dispatcher. It reports the fastest result in milliseconds, or null when resolution fails or
 * every connect fails. measure calls resolve once per measurement, and the cache is shared by all
 * concurrent callers.
 */
package com.renrivio.vpn.data.net

import com.renrivio.vpn.data.model.ServerEndpoint
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Измеряет задержку до серверного endpoint как время TCP-рукопожатия.
 */
object LatencyProbe {
    private const val TIMEOUT_MS = 900
    private const val ATTEMPTS = 3
    private const val DNS_TTL_MS = 60_000L

    /**
     * The map is keyed by host name, and concurrent measure calls may read and write it at the
     * same time.
     */
    private val resolved = ConcurrentHashMap<String, CachedAddress>()

    private data class CachedAddress(val address: InetAddress, val storedAtMs: Long)

    /** Возвращает лучший (самый низкий) результат из ATTEMPTS попыток */
    suspend fun measure(endpoint: ServerEndpoint): Int? = withContext(Dispatchers.IO) {
        // A failed lookup returns null before any connection is attempted.
        val address = resolve(endpoint.host) ?: return@withContext null
        var best: Int? = null
        repeat(ATTEMPTS) {
            // The clock starts before the socket is created and is read after use has closed it,
            // so setup and close time are included.
            val startedNs = System.nanoTime()
            // Any exception, such as a timeout after TIMEOUT_MS or a refused connection, makes
            // only this attempt null, so the remaining attempts still count.
            val ms = runCatching {
                Socket().use { socket ->
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(address, endpoint.port), TIMEOUT_MS)
                }
                ((System.nanoTime() - startedNs) / 1_000_000L).toInt()
            }.getOrNull()
            if (ms != null && ms >= 0 && (best == null || ms < best)) best = ms
        }
        // For example, attempts of 120, failed and 85 ms give 85. The result is clamped to
        // 0..9999.
        best?.coerceIn(0, 9_999)
    }

    /** DNS-запись живёт для каждого хоста в течение DNS_TTL_MS */
    private fun resolve(host: String): InetAddress? {
        val nowMs = System.currentTimeMillis()
        // An entry younger than DNS_TTL_MS is reused, and an older one is replaced below. Failed
        // lookups are not stored, so the next call tries again.
        resolved[host]?.let { cached ->
            if (nowMs - cached.storedAtMs < DNS_TTL_MS) return cached.address
        }
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return null
        resolved[host] = CachedAddress(address, nowMs)
        return address
    }
}
