package com.renrivio.vpn.data.geo

import android.content.Context
import com.renrivio.vpn.vpn.VpnLog
import java.io.File
import java.io.FileOutputStream

/**
 * Extracts the geo databases from APK assets into filesDir.
 * Files that already exist there are left untouched.
 */
object GeoAssets {
    private const val TAG = "Geo"
    internal const val GEOSITE = "geosite.dat"
    internal const val GEOIP = "geoip.dat"
    private const val GEOIP_CN = "geoip-only-cn-private.dat"
    @Volatile private var ready = false

    /** Returns the directory containing the geo files, extracting from APK assets on first call. */
    @Synchronized
    fun ensure(context: Context): File {
        val out = context.filesDir
        if (ready) return out
        for (name in listOf(GEOIP, GEOSITE, GEOIP_CN)) {
            val f = File(out, name)
            // An existing file is never re-copied, so an updated asset does not replace an already
            // extracted copy.
            if (f.exists()) continue
            // A failure is logged and its partial file removed, so the remaining files are still
            // attempted and the next launch extracts this one again.
            runCatching {
                context.assets.open(name).use { input ->
                    FileOutputStream(f).use { output ->
                        input.copyTo(output, bufferSize = 64 * 1024)
                    }
                }
                VpnLog.d(TAG, "geo asset extracted: $name")
            }.onFailure { f.delete(); VpnLog.e(TAG, "cannot extract geo asset $name", it) }
        }
        // Set even when a copy failed, so later calls in this process return at once without
        // retrying.
        ready = true
        return out
    }
}
