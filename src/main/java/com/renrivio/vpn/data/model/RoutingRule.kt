/*
 * A single routing rule that pairs a typed match value with a target.
 */
package com.renrivio.vpn.data.model

data class RoutingRule(
    val id: String,
    val type: RouteMatchType,
    val value: String,
    val target: RouteTarget,
)
