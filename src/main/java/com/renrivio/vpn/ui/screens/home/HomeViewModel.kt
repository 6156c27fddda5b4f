/*
 * Drives the home screen by mirroring the VPN state from VpnStateBus into one HomeUiState flow,
 * loading the subscription's servers, pinging the selected server and turning connect or
 * disconnect taps into service intents. A connect runs through requestConnect. That either goes
 * straight to startVpn or emits a permission event whose answer returns through
 * onPermissionResult. startVpn then reads settings, resolves routing rules, builds the Xray config
 * and starts the foreground service. Selection, latency, loading and error share the single state
 * flow. Each change goes through update, so coroutines that finish in any order only replace the
 * fields they touch. Update checks are passed through to UpdateRepository.
 */
package com.renrivio.vpn.ui.screens.home

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.geo.GeoCatalog
import com.renrivio.vpn.data.model.ServerConfig
import com.renrivio.vpn.data.model.SplitTunnelConfig
import com.renrivio.vpn.data.model.endpoint
import com.renrivio.vpn.data.net.LatencyProbe
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.data.repository.SubscriptionRepository
import com.renrivio.vpn.data.update.UpdateRepository
import com.renrivio.vpn.data.update.UpdateState
import com.renrivio.vpn.vpn.RenrivioVpnService
import com.renrivio.vpn.vpn.VpnLog
import com.renrivio.vpn.vpn.VpnState
import com.renrivio.vpn.vpn.VpnStateBus
import com.renrivio.vpn.vpn.XrayConfigBuilder
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val subscriptions: SubscriptionRepository,
    private val settings: SettingsRepository,
    private val updates: UpdateRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the event is lost, and once four events wait on a
     * slow collector further ones are dropped, so the screen must be collecting before a connect
     * is requested.
     */
    private val _events = MutableSharedFlow<HomeEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<HomeEvent> = _events.asSharedFlow()

    /** Mirrors the update repository's state. */
    val updateState: StateFlow<UpdateState> = updates.state
    /**
     * Read once at construction, not observed.
     */
    val currentVersionName: String = updates.currentVersionName

    /** Current selection's ping job, cancelled when the selection switches again. */
    private var latencyJob: Job? = null

    /**
     * The bus collector is launched before refresh, so the first UI state already carries the
     * service's current state rather than only the default.
     */
    init {
        viewModelScope.launch {
            VpnStateBus.state.collect { vpnState ->
                VpnLog.d(TAG, "State from service -> $vpnState")
                if (vpnState is VpnState.Failed) {
                    VpnLog.e(TAG, "VPN failure reported: ${vpnState.message}")
                }
                // Failed shows its message and Connecting or Connected clear the error.
                // Disconnected keeps whatever error is present, so a load failure or a denied
                // permission stays visible after the tunnel drops.
                _state.update { current ->
                    current.copy(
                        vpn = vpnState,
                        error = when (vpnState) {
                            is VpnState.Failed -> vpnState.message
                            is VpnState.Connecting, is VpnState.Connected -> null
                            VpnState.Disconnected -> current.error
                        },
                    )
                }
            }
        }
        refresh()
        // The startup check uses the repository's defaults, unlike the forced manual check and the
        // interval-limited foreground check.
        viewModelScope.launch { updates.check() }
    }

    /** Manual check from the UI, always forced. */
    fun checkForUpdates() {
        viewModelScope.launch { updates.check(force = true) }
    }

    /** Called on every return to the foreground. */
    fun onForeground() {
        viewModelScope.launch { updates.check(minIntervalMs = FOREGROUND_INTERVAL_MS) }
    }

    fun downloadUpdate() {
        viewModelScope.launch { updates.download() }
    }

    fun installUpdate() {
        updates.install()
    }

    fun dismissUpdate() = updates.dismiss()

    /**
     * Re-reads the subscription. The current selection is kept if that server
     * is still present, otherwise the first server is selected.
     */
    fun refresh() {
        // Drops the call while a load is in flight. The flag is cleared on both success and
        // failure.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            subscriptions.loadCurrent()
                .onSuccess { snapshot ->
                    _state.update { current ->
                        val keepSelection = current.selectedId
                            ?.takeIf { id -> snapshot.servers.any { it.id == id } }
                        // Example: with "b" selected and servers [a, b], "b" is kept. With [a, c],
                        // "a" is chosen. With an empty list the selection becomes null.
                        val selection = keepSelection ?: snapshot.servers.firstOrNull()?.id
                        // The error is set only when the list is empty, using the subscription's
                        // remarks or a fallback text. A non-empty load clears it.
                        current.copy(
                            servers = snapshot.servers,
                            selectedId = selection,
                            traffic = snapshot.traffic,
                            meta = snapshot.meta,
                            loading = false,
                            error = snapshot.servers.takeIf { it.isEmpty() }
                                ?.let { snapshot.meta.remarks ?: "Серверы не загружены" },
                        )
                    }
                    // Runs after the state update so the ping targets the selection just computed.
                    measureLatency()
                }
                .onFailure {
                    VpnLog.e(TAG, "refresh(): failed to load subscriptions", it)
                    _state.update { state ->
                        state.copy(
                            loading = false,
                            error = it.message ?: "Не удалось загрузить подключения",
                        )
                    }
                }
        }
    }

    fun selectServer(id: String) {
        // Captured before the update, because the reconnect check compares it with the new id.
        val previous = _state.value.selectedId
        // Stale ping must not mislabel the new selection.
        _state.update { it.copy(selectedId = id, latencyMs = null) }
        measureLatency()
        // Only a real switch while Connected reconnects. Picking the same server again, or
        // choosing the first server, never restarts the tunnel. This path skips requestConnect's
        // checks and goes directly to startVpn.
        if (previous != null && previous != id && _state.value.vpn is VpnState.Connected) {
            // selectedServer is looked up from selectedId. An id missing from the list yields
            // null, and the switch is abandoned with the tunnel left as it is.
            val server = _state.value.selectedServer ?: return
            VpnLog.d(TAG, "selectServer(): switching while connected, reconnecting to ${server.name}")
            VpnStateBus.update(VpnState.Connecting)
            startVpn(server)
        }
    }

    /**
     * Pings the selected server. If the selection changed in the meantime,
     * the result is discarded.
     */
    fun measureLatency() {
        // Only one ping runs at a time. The previous job is cancelled before it can write a
        // result, and with nothing to ping the spinner stops.
        latencyJob?.cancel()
        // update returns Unit, which lets it serve as the early return value. This clears the
        // spinner when there is no server or no endpoint.
        val server = _state.value.selectedServer ?: return _state.update { it.copy(latencyProbing = false) }
        val endpoint = server.endpoint() ?: return _state.update { it.copy(latencyProbing = false) }
        // Stored so that the next call can cancel it before it writes.
        latencyJob = viewModelScope.launch {
            _state.update { it.copy(latencyMs = null, latencyProbing = true) }
            val latency = LatencyProbe.measure(endpoint)
            // A discarded result leaves latencyProbing untouched. The new selection's own call has
            // already taken over that flag.
            _state.update { state ->
                // Discard the result if the user picked another server meanwhile.
                if (state.selectedServer?.id != server.id) state
                else state.copy(latencyMs = latency, latencyProbing = false)
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * Failed and Disconnected both lead to requestConnect, so a tap after a failure retries.
     */
    fun toggleConnection() {
        // Don't let rapid taps stack up intents/service calls mid-transition.
        if (_state.value.vpn is VpnState.Connecting) return
        if (_state.value.vpn is VpnState.Connected) disconnect() else requestConnect()
    }

    /** Called from the UI with the result of the system VPN permission dialog. */
    fun onPermissionResult(granted: Boolean) {
        VpnLog.d(TAG, "VPN permission result: granted=$granted")
        if (!granted) {
            _state.update {
                it.copy(error = "Без разрешения на VPN подключение невозможно")
            }
            return
        }
        // Only a granted permission proceeds, and with no selection nothing happens. startVpn
        // publishes Connecting itself once the settings are read.
        _state.value.selectedServer?.let(::startVpn)
    }

    private fun requestConnect() {
        if (_state.value.vpn is VpnState.Connecting) {
            VpnLog.d(TAG, "requestConnect(): already connecting, ignoring")
            return
        }
        VpnLog.d(TAG, "requestConnect(): preparing VPN intent")
        val server = _state.value.selectedServer
        if (server == null) {
            VpnLog.e(TAG, "requestConnect(): no servers available")
            _state.update { it.copy(error = "Нет доступных серверов. Обновите список.") }
            return
        }
        VpnLog.d(TAG, "requestConnect(): selected server=${server.name}")
        // Make sure the config can be built before asking for permission.
        if (XrayConfigBuilder.build(server) == null) {
            VpnLog.e(TAG, "requestConnect(): could not build Xray config for ${server.name}")
            _state.update {
                it.copy(error = "Не удалось подготовить конфигурацию выбранного сервера")
            }
            return
        }
        // prepare returns null when the permission is already held, and otherwise an Intent for
        // the system dialog.
        val intent = try {
            VpnService.prepare(context)
        } catch (t: Exception) {
            VpnLog.e(TAG, "VpnService.prepare() threw", t)
            _state.update { it.copy(error = "VPN недоступен на этом устройстве") }
            return
        }
        VpnLog.d(
            TAG,
            if (intent == null) "VpnService.prepare() -> already granted"
            else "VpnService.prepare() -> permission required",
        )
        if (intent != null) {
            VpnLog.d(TAG, "Requesting system VPN permission dialog")
            _events.tryEmit(HomeEvent.RequestVpnPermission(intent))
        } else {
            // Connecting is published before the coroutine starts, so toggleConnection ignores
            // further taps while the settings are being read.
            VpnStateBus.update(VpnState.Connecting)
            startVpn(server)
        }
    }

    /**
     * Reads split tunneling and routing settings and starts the service with
     * a built Xray config.
     */
    private fun startVpn(server: ServerConfig) {
        viewModelScope.launch {
            // Each settings read falls back on its own, so one failing source does not discard the
            // others.
            val appSplit = runCatching { settings.splitTunnelValue() }
                .getOrDefault(SplitTunnelConfig())
            val baseRules = runCatching { settings.routingRulesValue() }.getOrDefault(emptyList())
            val panelRules = runCatching { settings.panelRoutingRulesValue() }.getOrDefault(emptyList())
            // Local routing rules first, the panel's rules after.
            val rawRules = baseRules + panelRules
            // Resolve geo rules through the catalog; on failure the raw rules are used.
            val resolved = runCatching { GeoCatalog.resolve(context, rawRules) }.getOrNull()
            val rules = resolved?.rules ?: rawRules
            // Log the rules that could not be resolved.
            resolved?.dropped?.takeIf { it.isNotEmpty() }?.let { dropped ->
                VpnLog.e(TAG, "dropping unsupported geo rule(s): ${dropped.joinToString { "${it.type}:${it.value}" }}")
            }
            // A null config reaches the UI as Failed through the bus collector, which shows the
            // message as the error.
            val xrayConfig = XrayConfigBuilder.build(server, rules)
            if (xrayConfig == null) {
                VpnLog.e(TAG, "startVpn(): could not build Xray config for ${server.name}")
                VpnStateBus.update(VpnState.Failed("Не удалось подготовить конфигурацию выбранного сервера"))
                return@launch
            }
            // Persist the config that is about to be started.
            runCatching { settings.setLastConfig(xrayConfig) }

            VpnLog.d(
                TAG,
                "startVpn(): starting service for ${server.name}, " +
                    "configLength=${xrayConfig.length}, mode=${appSplit.mode}, " +
                    "apps=${appSplit.packages.size}, rules=${rules.size}",
            )
            VpnStateBus.update(VpnState.Connecting)
            try {
                // startForegroundService obliges the started service to call startForeground
                // promptly, or Android stops it.
                ContextCompat.startForegroundService(
                    context,
                    RenrivioVpnService.connectIntent(context, xrayConfig, appSplit),
                )
                VpnLog.d(TAG, "startService(CONNECT) called")
            } catch (t: Exception) {
                VpnLog.e(TAG, "startService(CONNECT) failed", t)
                // The bus goes to Disconnected, which keeps the current error. The message set
                // just below therefore survives the collector.
                VpnStateBus.update(VpnState.Disconnected)
                _state.update {
                    it.copy(
                        error = "Не удалось запустить VPN-службу: ${t.message ?: "неизвестно"}",
                    )
                }
            }
        }
    }

    /**
     * The bus state is changed here only on the fallback path.
     */
    private fun disconnect() {
        VpnLog.d(TAG, "disconnect(): requesting service stop")
        try {
            context.startService(RenrivioVpnService.disconnectIntent(context))
            VpnLog.d(TAG, "startService(DISCONNECT) called")
        } catch (t: Exception) {
            VpnLog.e(TAG, "startService(DISCONNECT) failed", t)
            // If the disconnect intent cannot be delivered, the service is stopped directly and
            // the state is forced to Disconnected so the UI does not stay Connected.
            context.stopService(Intent(context, RenrivioVpnService::class.java))
            VpnStateBus.update(VpnState.Disconnected)
        }
    }

    /**
     * TAG labels every VpnLog line written from this class.
     */
    private companion object {
        const val TAG = "HomeViewModel"
        // Minimum gap between update checks triggered by returning to the foreground.
        const val FOREGROUND_INTERVAL_MS = 60_000L
    }
}
