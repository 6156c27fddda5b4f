/*
 * Keeps the app's settings in a Preferences DataStore and exposes each one as a Flow, with suspend
 * getters that take the flow's first value as a one-shot snapshot. Every write runs inside
 * dataStore.edit, so each setter is one atomic transaction that the flows see as one new emission.
 * Most setters pass the MutablePreferences to apply* or update* functions rather than changing
 * keys inline. The keys are internal so that code outside this class can read and write the same
 * entries.
 */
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

/**
 * Bound as a Hilt singleton, so every injection site reads and writes through this one repository
 * and its one DataStore.
 */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    internal val panelUrlKey = stringPreferencesKey("panel_url")
    internal val activationCodeKey = stringPreferencesKey("activation_code")
    internal val usernameKey = stringPreferencesKey("username")
    internal val subscriptionUrlKey = stringPreferencesKey("subscription_url")
    /**
     * Unlike the other keys this one is private, so only fallbackDeviceId and setFallbackDeviceId
     * touch it.
     */
    private val fallbackDeviceIdKey = stringPreferencesKey("device_fallback_id")
    internal val routeModeKey = stringPreferencesKey("route_mode")
    /**
     * The only string-set key. The rule lists below are each kept in a single string value
     * instead.
     */
    internal val routePackagesKey = stringSetPreferencesKey("route_packages")
    internal val routingRulesKey = stringPreferencesKey("routing_rules")
    internal val panelRoutingRulesKey = stringPreferencesKey("panel_routing_rules")
    internal val lastConfigKey = stringPreferencesKey("last_config")
    internal val themeModeKey = stringPreferencesKey("theme_mode")
    internal val supportUrlKey = stringPreferencesKey("support_url")
    internal val loginKey = stringPreferencesKey("login")
    internal val chatThreadIdKey = stringPreferencesKey("chat_thread_id")
    internal val chatNameKey = stringPreferencesKey("chat_name")

    /**
     * An unset panel URL reads as the build's panel address; there is no way to tell it apart from
     * an explicitly stored default.
     */
    val panelUrl: Flow<String?> = PanelUrlFlow(dataStore.data, this)
    /**
     * The string settings read a blank or unset value as null, so callers need only one null
     * check.
     */
    val activationCode: Flow<String?> = ActivationCodeFlow(dataStore.data, this)
    val username: Flow<String?> = UsernameFlow(dataStore.data, this)
    val subscriptionUrl: Flow<String?> = SubscriptionUrlFlow(dataStore.data, this)
    /**
     * A stored mode name that no longer matches a RouteMode constant falls back to
     * ALL_EXCEPT_SELECTED instead of throwing, so renaming an enum constant silently resets the
     * user's split-tunnel mode.
     */
    val splitTunnel: Flow<SplitTunnelConfig> = SplitTunnelConfigFlow(dataStore.data, this)
    val routingRules: Flow<List<RoutingRule>> = RoutingRulesFlow(dataStore.data, this)
    val panelRoutingRules: Flow<List<RoutingRule>> = PanelRoutingRulesFlow(dataStore.data, this)
    val themeMode: Flow<ThemeMode> = ThemeModeFlow(dataStore.data, this)
    val chatName: Flow<String?> = ChatNameFlow(dataStore.data, this)
    val login: Flow<String?> = LoginFlow(dataStore.data, this)
    val supportUrl: Flow<String?> = SupportUrlFlow(dataStore.data, this)

    /**
     * first() suspends until the DataStore has loaded, then returns the current config and stops
     * collecting. Later changes are not seen.
     */
    suspend fun splitTunnelValue(): SplitTunnelConfig {
        return splitTunnel.first()
    }

    /**
     * Stored by enum name, so the value survives reordering of the constants but not renaming
     * them.
     */
    suspend fun setSplitTunnelMode(mode: RouteMode) = dataStore.edit { prefs ->
        prefs[routeModeKey] = mode.name
    }

    suspend fun setSplitTunnelPackages(packages: Set<String>) = dataStore.edit {
        applySplitTunnelPackages(it, packages)
    }

    suspend fun routingRulesValue(): List<RoutingRule> = routingRules.first()

    suspend fun setRoutingRules(rules: List<RoutingRule>) = dataStore.edit {
        applyRoutingRules(it, rules)
    }

    suspend fun panelRoutingRulesValue(): List<RoutingRule> = panelRoutingRules.first()

    suspend fun setPanelRoutingRules(rules: List<RoutingRule>) = dataStore.edit {
        applyPanelRoutingRules(it, rules)
    }

    suspend fun setLastConfig(json: String) = dataStore.edit {
        applyLastConfig(it, json)
    }

    /**
     * Reads the key straight from the store instead of through a flow. A stored value of "   "
     * comes back as null.
     */
    suspend fun lastConfigValue(): String? {
        return dataStore.data.first()[lastConfigKey]?.takeIf { it.isNotBlank() }
    }

    suspend fun setThemeMode(mode: ThemeMode) = dataStore.edit { prefs ->
        prefs[themeModeKey] = mode.name
    }

    /** Returns the stored chat thread id, creating and saving a new one when none is set. */
    suspend fun chatThreadId(): String {
        // Reading and saving are two separate transactions. A blank stored id counts as absent and
        // is replaced, not returned.
        val existing = dataStore.data.first()[chatThreadIdKey]
        if (!existing.isNullOrBlank()) return existing
        // A random UUID string such as 36 characters with hyphens becomes the thread id kept from
        // then on.
        val id = UUID.randomUUID().toString()
        dataStore.edit { applyChatThreadId(it, id) }
        return id
    }

    suspend fun chatNameValue(): String? = chatName.first()

    suspend fun setChatName(value: String) = dataStore.edit {
        applyChatName(it, value)
    }

    suspend fun loginValue(): String? = login.first()

    suspend fun setLogin(value: String) = dataStore.edit { prefs ->
        prefs[loginKey] = value
    }

    suspend fun supportUrlValue(): String? = supportUrl.first()

    suspend fun setSupportUrl(url: String?) = dataStore.edit {
        // Inside edit's block the prefs arrive as the parameter "it", so "this" here refers to the
        // repository, not to the preferences.
        it.updateSupportUrl(url, this)
    }

    suspend fun setPanelUrl(url: String) = dataStore.edit {
        applyPanelUrl(it, url)
    }

    suspend fun setActivationCode(code: String) = dataStore.edit {
        applyActivationCode(it, code)
    }

    suspend fun setUsername(username: String?) = dataStore.edit {
        // As with setSupportUrl, the repository is passed along with the prefs, and a null
        // username is passed through as given.
        it.updateUsername(username, this)
    }

    suspend fun setSubscriptionUrl(url: String?) = dataStore.edit {
        applySubscriptionUrl(it, url)
    }

    /**
     * Writes activation code, username and subscription URL in one edit, so collectors never
     * observe a profile with only some of the three updated.
     */
    suspend fun setProvisionedProfile(
        activationCode: String,
        username: String,
        subscriptionUrl: String?,
    ) = dataStore.edit {
        applyProvisionedProfile(it, activationCode, username, subscriptionUrl)
    }

    suspend fun fallbackDeviceId(): String? {
        return dataStore.data.first()[fallbackDeviceIdKey]?.takeIf { it.isNotBlank() }
    }

    /**
     * Trims before storing and returns the stored string, so the caller uses exactly what was
     * saved. " abc\n" is saved as "abc". An all-whitespace id is saved as "", which
     * fallbackDeviceId then reads as null.
     */
    suspend fun setFallbackDeviceId(id: String): String {
        val normalized = id.trim()
        dataStore.edit { prefs -> prefs[fallbackDeviceIdKey] = normalized }
        return normalized
    }

    suspend fun activationCodeValue(): String? = activationCode.first()

    suspend fun usernameValue(): String? = username.first()

    /**
     * Removes only the three profile keys in one transaction. Panel URL, login, routing, theme,
     * chat and device id entries stay in place.
     */
    suspend fun clearProfile() = dataStore.edit { prefs ->
        prefs.remove(activationCodeKey)
        prefs.remove(usernameKey)
        prefs.remove(subscriptionUrlKey)
    }

    /**
     * Same call as clearProfile; it clears exactly the same keys.
     */
    suspend fun clearActivation() = clearProfile()

    companion object {
        const val DEFAULT_PANEL_URL: String = "https://panel.example"
    }
}
