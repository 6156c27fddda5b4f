package com.renrivio.vpn.data.geo

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Минимальный парсер protobuf geosite.dat / geoip.dat — ровно столько,
 * чтобы достать список кодов (country_code) для UI-пикера правил.
 *
 * Раскладка, которую ожидает парсер:
 *   <List>  { repeated <Entry> entry = 1; }
 *   <Entry> { string country_code = 1; ... остальные поля пропускаются }
 * Всё, кроме этих полей, скипается по wire type.
 *
 * Повторяющиеся коды схлопываются в [LinkedHashSet] с сохранением порядка.
 *
 * При обрыве/рассогласовании длин возвращаются коды, собранные до сбоя
 * (пикер просто покажет неполный список, а не упадёт).
 */
object GeoDatParser {

    /** Уникальные country_code из geo-архива; при битом файле — собранные до сбоя. */
    fun codes(bytes: ByteArray): Set<String> = codes(ByteArrayInputStream(bytes))

    fun codes(input: InputStream): Set<String> {
        val out = LinkedHashSet<String>()
        val root = Limit(Int.MAX_VALUE)
        while (root.remaining > 0) {
            val tag = readVarint(input, root) ?: break
            val field = (tag ushr 3).toInt()
            when ((tag and 0x7).toInt()) {
                WIRE_VARINT -> readVarint(input, root) ?: break
                WIRE_64BIT -> if (!skip(input, root, 8)) return out
                WIRE_32BIT -> if (!skip(input, root, 4)) return out
                WIRE_LEN -> {
                    val len = (readVarint(input, root) ?: break).toInt()
                    // A length varint above Int.MAX_VALUE turns negative after toInt and is
                    // treated as a broken file.
                    if (len < 0) return out
                    when (field) {
                        // Entry bytes are consumed by firstString itself, so root.remaining is not
                        // reduced here; root starts at Int.MAX_VALUE and acts as no bound.
                        F_ENTRY -> firstString(input, len)?.let { out.add(it) }
                        else -> if (!skip(input, root, len)) return out
                    }
                }
                else -> return out // START/END_GROUP и пр. в geo.dat нет → битый файл
            }
        }
        return out
    }

    /** Первое поле Entry (field 1, LEN) трактуем как строку (country_code). */
    private fun firstString(input: InputStream, len: Int): String? {
        val entry = Limit(len)
        var result: String? = null
        while (entry.remaining > 0) {
            val tag = readVarint(input, entry) ?: break
            val field = (tag ushr 3).toInt()
            when ((tag and 0x7).toInt()) {
                WIRE_VARINT -> readVarint(input, entry) ?: break
                WIRE_64BIT -> if (!skip(input, entry, 8)) break
                WIRE_32BIT -> if (!skip(input, entry, 4)) break
                WIRE_LEN -> {
                    val l = (readVarint(input, entry) ?: break).toInt()
                    if (l < 0) break
                    if (field == F_CODE && result == null) {
                        // A truncated code stops the entry scan; only the first field 1 is taken,
                        // and later duplicates of field 1 are skipped.
                        result = readString(input, entry, l) ?: break
                    } else if (!skip(input, entry, l)) {
                        break
                    }
                }
                else -> break
            }
        }
        // Добить остаток entry (поля 2+ нас не интересуют).
        skip(input, entry, entry.remaining)
        return result
    }

    private fun readString(input: InputStream, limit: Limit, len: Int): String? {
        if (len < 0 || len > limit.remaining) return null
        val buf = ByteArray(len)
        var read = 0
        while (read < len) {
            val n = input.read(buf, read, len - read)
            if (n < 0) return null
            read += n
        }
        limit.remaining -= len
        return String(buf, Charsets.UTF_8)
    }

    private fun skip(input: InputStream, limit: Limit, len: Int): Boolean {
        if (len < 0 || len > limit.remaining) return false
        var left = len
        while (left > 0) {
            val skipped = input.skip(left.toLong())
            if (skipped > 0) {
                // Cast is safe because skipped never exceeds left, which is an Int.
                left -= skipped.toInt()
                continue
            }
            // skip() может вернуть 0 без EOF — добираем чтением по байту.
            if (input.read() < 0) return false
            left--
        }
        // The whole len is charged to the limit only after every byte has really been consumed.
        limit.remaining -= len
        return true
    }

    /** Varint (LEB128); null при обрыве/переполнении. */
    private fun readVarint(input: InputStream, limit: Limit): Long? {
        var result = 0L
        var shift = 0
        while (true) {
            // Never reads past the enclosing message length, so a bad tag cannot pull bytes from
            // the next entry.
            if (limit.remaining <= 0) return null
            val b = input.read()
            if (b < 0) return null
            limit.remaining--
            result = result or ((b and 0x7F).toLong() shl shift)
            if ((b and 0x80) == 0) return result
            shift += 7
            // A tenth byte would shift to 63; anything past that cannot fit in a Long, so the
            // varint is rejected.
            if (shift > 63) return null // вырожденный varint
        }
    }

    /**
     * Bytes left in the current message; the read helpers decrement it, so nested limits never go
     * out of step with the stream.
     */
    private class Limit(var remaining: Int)

    private const val WIRE_VARINT = 0
    private const val WIRE_64BIT = 1
    private const val WIRE_LEN = 2
    private const val WIRE_32BIT = 5
    private const val F_ENTRY = 1
    private const val F_CODE = 1
}
