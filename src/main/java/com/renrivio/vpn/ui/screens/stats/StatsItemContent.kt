/*
 * Renders the row at index by passing that item and max to AppUsageRow.
 */
package com.renrivio.vpn.ui.screens.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StatsItemContent(
    index: Int,
    items: List<AppUsage>,
    max: Long
) {
    val app = items[index]
    AppUsageRow(app, max)
}
