package com.renrivio.vpn.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.model.SplitTunnelConfig
import com.renrivio.vpn.data.model.ThemeMode
import com.renrivio.vpn.di.dataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * One instance per app, and every flow reads the same DataStore, so each emits again on any
 * preference change, not only its own key.
 */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    private val panelUrlKey = stringPreferencesKey("panel_url")
    private val activationCodeKey = stringPreferencesKey("activation_code")
    private val usernameKey = stringPreferencesKey("username")
    private val subscriptionUrlKey = stringPreferencesKey("subscription_url")
    private val fallbackDeviceIdKey = stringPreferencesKey("device_fallback_id")
    private val routeModeKey = stringPreferencesKey("route_mode")
    private val routePackagesKey = stringSetPreferencesKey("route_packages")
    private val routingRulesKey = stringPreferencesKey("routing_rules")
    private val panelRoutingRulesKey = stringPreferencesKey("panel_routing_rules")
    private val lastConfigKey = stringPreferencesKey("last_config")
    private val themeModeKey = stringPreferencesKey("theme_mode")
    private val supportUrlKey = stringPreferencesKey("support_url")
    private val loginKey = stringPreferencesKey("login")
    private val chatThreadIdKey = stringPreferencesKey("chat_thread_id")
    private val chatNameKey = stringPreferencesKey("chat_name")

    /**
     * An unset panel URL reads as DEFAULT_PANEL_URL; there is no way to tell it apart from an
     * explicitly stored default.
     */
    val panelUrl: Flow<String> = dataStore.data.map { it[panelUrlKey] ?: DEFAULT_PANEL_URL }
    val activationCode: Flow<String> = dataStore.data.map { it[activationCodeKey] ?: "" }
    /**
     * Username and subscription URL stay nullable so an unset value differs from an empty string,
     * unlike activationCode, login and supportUrl, which read unset as "".
     */
    val username: Flow<String?> = dataStore.data.map { it[usernameKey] }
    val subscriptionUrl: Flow<String?> = dataStore.data.map { it[subscriptionUrlKey] }
    /**
     * A stored mode name that no longer matches a RouteMode constant falls back to NONE instead of
     * throwing, so renaming an enum constant silently resets the user's split-tunnel mode.
     */
    val splitTunnel: Flow<SplitTunnelConfig> = dataStore.data.map { prefs ->
        val mode = prefs[routeModeKey]
            ?.let { runCatching { RouteMode.valueOf(it) }.getOrNull() }
            ?: RouteMode.NONE
        // The stored set has no order, so the package list order is not meaningful.
        val packages = prefs[routePackagesKey].orEmpty().toList()
        SplitTunnelConfig(mode = mode, packageNames = packages)
    }
    /**
     * Undecodable JSON yields an empty list rather than an error, so a change to RoutingRule's
     * serialized shape drops all saved user rules on the next read.
     */
    val routingRules: Flow<List<RoutingRule>> = dataStore.data.map { prefs ->
        prefs[routingRulesKey]
            ?.let { runCatching { Json.decodeFromString<List<RoutingRule>>(it) }.getOrNull() }
            .orEmpty()
    }
    /**
     * Panel rules are stored under their own key so that replacing them never overwrites the
     * user's own rules in routingRulesKey.
     */
    val panelRoutingRules: Flow<List<RoutingRule>> = dataStore.data.map { prefs ->
        prefs[panelRoutingRulesKey]
            ?.let { runCatching { Json.decodeFromString<List<RoutingRule>>(it) }.getOrNull() }
            .orEmpty()
    }
    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[themeModeKey]
            ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM
    }
    val chatName: Flow<String> = dataStore.data.map { it[chatNameKey] ?: "" }
    val login: Flow<String> = dataStore.data.map { it[loginKey] ?: "" }
    val supportUrl: Flow<String> = dataStore.data.map { it[supportUrlKey] ?: "" }

    suspend fun splitTunnelValue(): SplitTunnelConfig {
        return splitTunnel.first()
    }

    suspend fun setSplitTunnelMode(mode: RouteMode) = dataStore.edit { prefs ->
        prefs[routeModeKey] = mode.name
    }

    suspend fun setSplitTunnelPackages(packages: Set<String>) = dataStore.edit { prefs ->
        prefs[routePackagesKey] = packages
    }

    suspend fun routingRulesValue(): List<RoutingRule> = routingRules.first()

    suspend fun setRoutingRules(rules: List<RoutingRule>) = dataStore.edit { prefs ->
        prefs[routingRulesKey] = Json.encodeToString(rules)
    }

    suspend fun panelRoutingRulesValue(): List<RoutingRule> = panelRoutingRules.first()

    suspend fun setPanelRoutingRules(rules: List<RoutingRule>) = dataStore.edit { prefs ->
        prefs[panelRoutingRulesKey] = Json.encodeToString(rules)
    }

    suspend fun setLastConfig(json: String) = dataStore.edit { prefs ->
        prefs[lastConfigKey] = json
    }

    suspend fun lastConfigValue(): String? {
        // A blank stored config is reported as null, so callers only need to handle the absent
        // case.
        return dataStore.data.first()[lastConfigKey]?.takeIf { it.isNotBlank() }
    }

    suspend fun setThemeMode(mode: ThemeMode) = dataStore.edit { prefs ->
        prefs[themeModeKey] = mode.name
    }

    /** Returns the stored chat thread id, creating and saving a new one when none is set. */
    suspend fun chatThreadId(): String {
        // Read and write are two separate DataStore operations, so two concurrent first calls can
        // each generate an id and the later write wins.
        val existing = dataStore.data.first()[chatThreadIdKey]
        // A blank stored id is treated as absent and replaced with a fresh UUID.
        if (!existing.isNullOrBlank()) return existing
        val id = UUID.randomUUID().toString()
        dataStore.edit { prefs -> prefs[chatThreadIdKey] = id }
        return id
    }

    suspend fun chatNameValue(): String = chatName.first()

    suspend fun setChatName(value: String) = dataStore.edit { prefs ->
        prefs[chatNameKey] = value
    }

    suspend fun loginValue(): String = login.first()

    suspend fun setLogin(value: String) = dataStore.edit { prefs ->
        prefs[loginKey] = value
    }

    suspend fun supportUrlValue(): String = supportUrl.first()

    suspend fun setSupportUrl(url: String) = dataStore.edit { prefs ->
        prefs[supportUrlKey] = url
    }

    suspend fun setPanelUrl(url: String) = dataStore.edit { prefs ->
        prefs[panelUrlKey] = url
    }

    suspend fun setActivationCode(code: String) = dataStore.edit { prefs ->
        prefs[activationCodeKey] = code
    }

    suspend fun setUsername(username: String) = dataStore.edit { prefs ->
        prefs[usernameKey] = username
    }

    suspend fun setSubscriptionUrl(url: String) = dataStore.edit { prefs ->
        prefs[subscriptionUrlKey] = url
    }

    /**
     * All three profile fields are written in one edit, so collectors never see a mix of old and
     * new values.
     */
    suspend fun setProvisionedProfile(
        activationCode: String,
        username: String,
        subscriptionUrl: String,
    ) = dataStore.edit { prefs ->
        prefs[activationCodeKey] = activationCode
        prefs[usernameKey] = username
        prefs[subscriptionUrlKey] = subscriptionUrl
    }

    suspend fun fallbackDeviceId(): String? {
        // A blank stored id reads as null, matching the absent case.
        return dataStore.data.first()[fallbackDeviceIdKey]?.takeIf { it.isNotBlank() }
    }

    suspend fun setFallbackDeviceId(id: String): String {
        // The trimmed value is both stored and returned, so callers should use the returned id
        // rather than their input.
        val normalized = id.trim()
        dataStore.edit { prefs -> prefs[fallbackDeviceIdKey] = normalized }
        return normalized
    }

    suspend fun activationCodeValue(): String = activationCode.first()

    suspend fun usernameValue(): String? = username.first()

    /**
     * Only the provisioned profile is removed; panel URL, fallback device id, routing rules, theme
     * and chat data survive.
     */
    suspend fun clearProfile() = dataStore.edit { prefs ->
        prefs.remove(activationCodeKey)
        prefs.remove(usernameKey)
        prefs.remove(subscriptionUrlKey)
    }

    suspend fun clearActivation() = clearProfile()

    companion object {
        const val DEFAULT_PANEL_URL: String = "https://panel.example"
    }
}
