/*
 * Lists selectable stats periods, each with a display label and span.
 */
package com.renrivio.vpn.ui.screens.stats

import java.util.concurrent.TimeUnit

enum class StatsPeriod(val label: String, val millis: Long) {
    TODAY("Сегодня", TimeUnit.DAYS.toMillis(1)),
    WEEK("7 дней", TimeUnit.DAYS.toMillis(7)),
    /**
     * MONTH is a fixed 30 days: 30 × 86,400,000 = 2,592,000,000 ms.
     */
    MONTH("30 дней", TimeUnit.DAYS.toMillis(30))
}
