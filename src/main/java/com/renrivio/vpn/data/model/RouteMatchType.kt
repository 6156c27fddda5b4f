/*
 * Kinds of value that a routing rule can match against.
 */
package com.renrivio.vpn.data.model

enum class RouteMatchType { DOMAIN, IP, GEOSITE, GEOIP, PRIVATE }
