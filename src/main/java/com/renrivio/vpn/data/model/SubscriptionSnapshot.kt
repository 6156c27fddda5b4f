/*
 * Servers and traffic info of a subscription, with meta defaulting to a plain SubscriptionMeta().
 */
package com.renrivio.vpn.data.model

import com.renrivio.vpn.data.subscription.SubscriptionMeta

data class SubscriptionSnapshot(
    val servers: List<ServerConfig>,
    val traffic: TrafficInfo,
    /** Расширенная мета-информация подписки. */
    val meta: SubscriptionMeta = SubscriptionMeta(),
)
