package com.renrivio.vpn.data.update

/**
 * Description of an available app update.
 *
 * An update is mandatory when the installed version code falls below
 * [minSupportedVersionCode].
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSupportedVersionCode: Int,
    val changelog: List<String>,
) {
    /**
     * This is a strict comparison, so a device exactly at `minSupportedVersionCode` is not forced
     * to update.
     */
    fun isMandatory(currentVersionCode: Int): Boolean = currentVersionCode < minSupportedVersionCode
}
