/*
 * Decodes Base64 text in the standard or url-safe alphabet into a UTF-8 string. It returns null
 * when the input is empty after whitespace is removed, or when it holds a character outside both
 * alphabets.
 */
package com.renrivio.vpn.data.subscription

/** Tolerant Base64 decoder: standard and url-safe alphabets, optional padding. */
object Base64Codec {

    private const val STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private val REVERSE = HashMap<Char, Int>(128).apply {
        STANDARD.forEachIndexed { index, c -> put(c, index) }
        put('-', 62)
        put('_', 63)
    }

    fun decodeOrNull(input: String): String? {
        val clean = input.filterNot { it.isWhitespace() }
        if (clean.isEmpty()) return null

        // Every 4 characters give at most 3 bytes, so 6 characters need at most 4 bytes; the extra
        // 3 are slack.
        val output = ByteArray(clean.length * 3 / 4 + 3)
        var written = 0
        var buffer = 0
        var bitsCollected = 0

        for (ch in clean) {
            // Decoding stops at the first '=', so nothing after the padding is read.
            if (ch == '=') break
            val value = REVERSE[ch] ?: return null
            buffer = (buffer shl 6) or value
            bitsCollected += 6
            if (bitsCollected >= 8) {
                bitsCollected -= 8
                // After two characters 12 bits are held, so this emits the top 8 and keeps 4; the
                // mask drops older bits, and leftover bits under 8 at the end are discarded.
                output[written++] = (buffer shr bitsCollected and 0xFF).toByte()
            }
        }
        return String(output, 0, written, Charsets.UTF_8)
    }
}
