/*
 * Where a routing rule sends the traffic it matches.
 */
package com.renrivio.vpn.data.model

enum class RouteTarget { PROXY, DIRECT, BLOCK }
