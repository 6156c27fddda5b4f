/*
 * Defines navigation route strings, builders that fill in query or path values, and the set of
 * routes treated as tabs.
 */
package com.renrivio.vpn.ui

import android.net.Uri

/** Navigation route strings. */
object Routes {
    const val WELCOME = "welcome"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val INVITE = "invite"

    const val KEY = "key"
    /**
     * Produces for example "key?force=true" from the Boolean's string form.
     */
    fun key(force: Boolean) = "$KEY?force=$force"
    /**
     * Produces "register?code=" followed by the code as given, e.g. "register?code=AB12".
     */
    fun register(code: String) = "$REGISTER?code=$code"

    const val HOME = "home"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val MORE = "more"
    const val CHAT = "chat"

    const val LOGS = "logs"
    const val ROUTING = "routing"
    const val ROUTING_RULES = "routing-rules"
    const val ADMIN = "admin"
    /**
     * Pattern with a threadId path placeholder and a name query placeholder, both filled by
     * adminThread.
     */
    const val ADMIN_THREAD = "admin/thread/{threadId}?name={name}"

    /** A blank name is replaced by a placeholder before encoding. */
    fun adminThread(threadId: String, name: String) =
        "admin/thread/$threadId?name=${Uri.encode(name.ifBlank { "Без имени" })}"

    /** Routes treated as top-level tabs. */
    val tabs = setOf(HOME, STATS, SETTINGS, MORE, CHAT, ADMIN, ADMIN_THREAD)
}
