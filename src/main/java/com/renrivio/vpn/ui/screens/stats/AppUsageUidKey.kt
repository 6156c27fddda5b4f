/*
 * Maps an AppUsage to its uid, so equal uids share one key.
 */
package com.renrivio.vpn.ui.screens.stats

internal val appUsageUidKey: (AppUsage) -> Int = { it.uid }
