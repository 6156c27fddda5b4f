package com.renrivio.vpn.vpn

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide log: every line goes to [Log] and into a bounded in-memory buffer, which the Logs
 * screen shows through [lines].
 */
object VpnLog {

    /**
     * Past this count the oldest lines are dropped, so the buffer and every list published on
     * [lines] hold at most 500 entries.
     */
    private const val MAX_LINES = 500
    private const val MASK = "***"

    private val buffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized [append].
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private val _lines = MutableStateFlow<List<String>>(emptyList())

    /** The most recent lines, oldest first, at most [MAX_LINES]. */
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        append("D", tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        // The buffer keeps only the exception's class and message. The stack trace goes to Log
        // alone.
        append("E", tag, if (t == null) msg else "$msg: ${t.javaClass.simpleName}: ${t.message}")
    }

    /**
     * Masks what must not reach the screen: links, UUIDs, IP addresses, host names and long
     * key-like tokens are replaced with [MASK].
     */
    fun sanitize(message: String): String =
        SENSITIVE.fold(message) { text, pattern -> pattern.replace(text, MASK) }

    /**
     * d and e may be called from any thread. The lock makes add, trim and publish one step, so no
     * line is lost between two snapshots.
     */
    @Synchronized
    private fun append(level: String, tag: String, msg: String) {
        buffer.addLast("${timeFormat.format(Date())} $level/$tag: $msg")
        while (buffer.size > MAX_LINES) buffer.removeFirst()
        // Publishes a copy, so collectors never see the deque change under them.
        _lines.value = buffer.toList()
    }

    /** Applied in this order: whole links first, so their parts are not masked piece by piece. */
    private val SENSITIVE = listOf(
        // vless://…, https://… and any other scheme://…
        Regex("""\b[A-Za-z][A-Za-z0-9+.-]*://\S+"""),
        Regex("""\b[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\b"""),
        // [v6]:port
        Regex("""\[[0-9A-Fa-f:.]+](:\d{1,5})?"""),
        // IPv4, optionally with a port
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?\b"""),
        // IPv6: full form or compressed with "::"
        Regex("""(?<![\w:])([0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}(?![\w:])"""),
        Regex("""(?<![\w:])([0-9A-Fa-f]{1,4}:)*[0-9A-Fa-f]{0,4}::([0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4})*)?(?![\w:])"""),
        // host names, optionally with a port; file names the core reports (geosite.dat, config.json) stay
        Regex("""\b([A-Za-z0-9-]+\.)+(?!(dat|json)\b)[A-Za-z]{2,}(:\d{1,5})?\b"""),
        // keys, passwords and other long tokens (e.g. a reality public key)
        Regex("""(?<![\w+/=-])[A-Za-z0-9_+/-]{32,}={0,2}"""),
    )
}
