package com.renrivio.vpn.ui.format

import java.util.Locale

/** Renders a probe latency compactly; null = unknown, [probing] shows an ellipsis. */
fun formatLatency(millis: Int?, probing: Boolean = false): String = when {
    probing -> "…"
    millis == null -> "—"
    else -> "$millis ms"
}

/**
 * Renders an uptime as mm:ss or hh:mm:ss.
 */
fun formatUptime(sinceMillis: Long, nowMillis: Long): String {
    // Negative elapsed time, such as clock skew, clamps to 00:00.
    val totalSeconds = ((nowMillis - sinceMillis) / 1000L).coerceAtLeast(0L)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    // Hours appear only from 3600s on, e.g. 3725s gives 01:02:05, while 125s gives 02:05.
    return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}
