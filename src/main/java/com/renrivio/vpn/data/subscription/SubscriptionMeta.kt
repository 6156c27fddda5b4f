package com.renrivio.vpn.data.subscription

import com.renrivio.vpn.data.model.RoutingRule

/**
 * Subscription-level metadata delivered by a panel, mostly through HTTP
 * headers. Every field is optional.
 */
data class SubscriptionMeta(
    /** Title from the "profile-title" header. */
    val profileTitle: String? = null,
    /** Announcement text from the "announce" header. */
    val announce: String? = null,
    /** Support link from the "support-url" header. */
    val supportUrl: String? = null,
    /** Suggested auto-update interval in hours. */
    val updateIntervalHours: Int? = null,
    /** Text taken from the body when it carried no servers. */
    val remarks: String? = null,
    /** Routing rules parsed from the "routing" header, if present. */
    val panelRules: List<RoutingRule> = emptyList(),
) {
    /**
     * Whitespace-only text counts as no announcement.
     */
    val hasAnnouncement: Boolean get() = !announce.isNullOrBlank()
}
