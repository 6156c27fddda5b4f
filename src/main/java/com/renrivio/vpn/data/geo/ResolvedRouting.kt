package com.renrivio.vpn.data.geo

import com.renrivio.vpn.data.model.RoutingRule

/** Результат резолва правил маршрутизации. */
data class ResolvedRouting(
    /** Правила, прошедшие резолв. */
    val rules: List<RoutingRule>,
    /** Отброшенные правила. */
    val dropped: List<RoutingRule>
)
