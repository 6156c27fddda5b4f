package com.renrivio.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.renrivio.vpn.R
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.SplitTunnelConfig
import com.renrivio.vpn.widget.VpnWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * System [VpnService] that owns the TUN interface and the Xray core lifecycle.
 *
 * It is driven by [ACTION_CONNECT] / [ACTION_DISCONNECT] intents and publishes
 * its state on [VpnStateBus].
 */
class RenrivioVpnService : VpnService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serialises concurrent [connect] calls so two tunnels never race against
     * the same [tun] / [engine] fields.
     */
    private val connectMutex = Mutex()

    @Volatile
    private var tun: ParcelFileDescriptor? = null
    @Volatile
    private var engine: XrayEngine? = null

    /** Counts [teardown] calls, so a connect can tell that a disconnect ran while it waited. */
    @Volatile
    private var teardowns = 0

    /** Watches the core briefly after start to catch an instant death. */
    private var healthCheckJob: Job? = null
    private val healthScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        VpnLog.d(TAG, "Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        VpnLog.d(
            TAG,
            "onStartCommand action=${intent?.action ?: "<null>"} " +
                "intentNull=${intent == null} startId=$startId flags=$flags",
        )
        when (intent?.action) {
            ACTION_CONNECT -> {
                val config = intent.getStringExtra(EXTRA_CONFIG)
                if (config.isNullOrBlank()) {
                    VpnLog.e(TAG, "CONNECT intent has no config")
                    reportFailure("Не получена конфигурация сервера")
                } else {
                    // Started before connect() launches, so the service is in the foreground while
                    // establish() and the core start run in the background.
                    startForegroundSafely()
                    connect(config, splitTunnelFrom(intent))
                }
            }
            ACTION_DISCONNECT -> {
                VpnLog.d(TAG, "Disconnect requested by user")
                disconnect()
                stopSelf()
            }
            else -> {
                // Nothing to do: stop unless a tunnel is still running.
                VpnLog.d(TAG, "Unknown or empty action, stopping if idle")
                // A stray start with no action must not kill a running tunnel; engine is null only
                // when no core is attached.
                if (engine == null) {
                    stopSelf()
                }
            }
        }
        // NOT_STICKY: the service is never restarted without a fresh config.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        VpnLog.e(TAG, "VPN permission revoked by the system")
        disconnect()
        stopSelf()
        // Disconnect runs before the superclass call so the tunnel is released and the state reset
        // as soon as the system revokes the permission.
        super.onRevoke()
    }

    override fun onDestroy() {
        VpnLog.d(TAG, "onDestroy called")
        // Cancels the watchdog and its scope before teardown so a pending check cannot report
        // failure on a service being destroyed.
        healthCheckJob?.cancel()
        healthCheckJob = null
        healthScope.cancel()
        // Only Connecting and Connected are downgraded; a Failed message set by reportFailure
        // stays visible.
        teardown()
        // Never leave the UI claiming we are connected without a service.
        when (VpnStateBus.state.value) {
            is VpnState.Connected, VpnState.Connecting -> setState(VpnState.Disconnected)
            // Failed / Disconnected already set a terminal state — do not overwrite it.
            else -> VpnLog.d(TAG, "onDestroy keeps terminal state ${VpnStateBus.state.value::class.simpleName}")
        }
        super.onDestroy()
    }

    // ---------------------------------------------------------------- connect

    private fun connect(configJson: String, split: SplitTunnelConfig) {
        VpnLog.d(
            TAG,
            "connect(): configLength=${configJson.length} mode=${split.mode} apps=${split.packages.size}",
        )
        // Published before the coroutine starts, so the UI shows Connecting even while a previous
        // tunnel is still being stopped under the lock.
        setState(VpnState.Connecting)
        val requested = teardowns

        scope.launch {
            connectMutex.withLock {
                // A second CONNECT must replace the tunnel, not stack on top of it.
                val previous = takeTunnel()
                if (previous.first != null || previous.second != null) {
                    VpnLog.d(TAG, "connect(): stopping previous tunnel first")
                    stopTunnel(previous.first, previous.second)
                }

                // 1. TUN
                // establish() may throw (e.g. when the VPN permission was revoked);
                // treat that like a null result.
                val descriptor = runCatching {
                    VpnLog.d(TAG, "establishTun(): mtu=$MTU address=$TUN_ADDRESS/$TUN_PREFIX dns=1.1.1.1,8.8.8.8")
                    establishTun(split)
                }
                    .onFailure { VpnLog.e(TAG, "establish() threw an exception", it) }
                    .getOrNull()
                if (descriptor == null) {
                    VpnLog.e(TAG, "establish() returned null — VPN permission missing, revoked or another VPN active")
                    reportFailure("Не удалось создать VPN-интерфейс. Разрешение не выдано?")
                    // reportFailure tears down and stops the service; nothing was stored in tun
                    // yet, so only the foreground notification is released.
                    return@withLock
                }
                VpnLog.d(TAG, "TUN established, fd=${descriptor.fd}")

                // A disconnect may have run since this connect was requested; it found no fd to
                // release, so this one is closed here. Starting the core on it would leave a
                // tunnel that nobody would ever stop.
                if (!storeTunnel(descriptor, requested)) {
                    VpnLog.d(TAG, "connect(): tunnel was torn down before core start, aborting")
                    runCatching { descriptor.close() }
                    return@withLock
                }

                // 2. Xray core
                runCatching {
                    VpnLog.d(TAG, "Starting Xray core (configLength=${configJson.length})")
                    val core = XrayEngine(applicationContext)
                    if (!attachEngine(descriptor, core)) {
                        // Lost the race with disconnect between the two checks.
                        VpnLog.d(TAG, "connect(): tunnel was torn down before core start, aborting")
                        // Returns from the whole withLock block; the fd is not closed here because
                        // the disconnect that cleared tun already owns it.
                        return@withLock
                    }
                    core.start(configJson, descriptor.fd)
                        .onSuccess {
                            VpnLog.d(TAG, "Xray core start() returned success")
                            setState(VpnState.Connected(System.currentTimeMillis()))
                            scheduleHealthCheck()
                        }.onFailure { error ->
                            val coreError = core.lastError ?: error.message
                            VpnLog.e(TAG, "Xray core start() returned failure (core error: $coreError)", error)
                            reportFailure("Ядро Xray не запустилось: ${coreError ?: "неизвестная ошибка"}", error)
                        }
                }.onFailure { error ->
                    VpnLog.e(TAG, "Unexpected exception while starting the core", error)
                    reportFailure("Не удалось запустить ядро: ${error.message ?: "неизвестная ошибка"}", error)
                }
            }
        }
    }

    /** Detaches the live tunnel under the service lock, ready for [stopTunnel]. */
    @Synchronized
    private fun takeTunnel(): Pair<XrayEngine?, ParcelFileDescriptor?> {
        // Engine and fd are read and cleared together under the monitor, so exactly one caller
        // receives each pair and stops it; every later caller gets (null, null).
        val pair = engine to tun
        engine = null
        tun = null
        return pair
    }

    /** Stops the core first, then frees the TUN fd. */
    private suspend fun stopTunnel(core: XrayEngine?, descriptor: ParcelFileDescriptor?) {
        if (core == null && descriptor == null) return
        healthCheckJob?.cancel()
        healthCheckJob = null
        withContext(Dispatchers.IO) {
            // stop() may block, so it runs on IO; a failure is logged and does not prevent the
            // descriptor from being closed afterwards.
            runCatching { core?.stop() }
                .onFailure { VpnLog.e(TAG, "engine.stop() failed", it) }
        }
        runCatching { descriptor?.close() }
            .onFailure { VpnLog.e(TAG, "tun.close() failed", it) }
        VpnLog.d(TAG, "previous tunnel stopped")
    }

    private fun establishTun(split: SplitTunnelConfig): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.vpn_session_name))
            .setMtu(MTU)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addAddress(TUN_ADDRESS_V6, TUN_PREFIX_V6)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")

        applyRouting(builder, split)

        val descriptor = builder.establish()
        if (descriptor == null) {
            VpnLog.e(TAG, "builder.establish() returned null")
        } else {
            VpnLog.d(TAG, "builder.establish() returned fd=${descriptor.fd}")
        }
        return descriptor
    }

    /**
     * Applies split-tunnelling rules.
     *
     * The app's **own** package is never routed through the tunnel.
     */
    private fun applyRouting(builder: Builder, split: SplitTunnelConfig) {
        // Never let the tunnel carry our own traffic.
        val selected = split.packages.filterNot { it.isBlank() || it == packageName }

        when (split.mode) {
            RouteMode.ALL_EXCEPT_SELECTED -> {
                // The app's own package is disallowed in addition to the filtered list; filterNot
                // already removed it from selected so it is not added twice.
                builder.addDisallowedApplication(packageName)
                // Each package is wrapped separately so one uninstalled app
                // (NameNotFoundException) does not abort the rest of the routing setup.
                selected.forEach { pkg ->
                    runCatching { builder.addDisallowedApplication(pkg) }
                        .onFailure { VpnLog.e(TAG, "disallow $pkg failed", it) }
                }
                VpnLog.d(TAG, "routing: all except ${selected.size} app(s)")
            }
            RouteMode.ONLY_SELECTED -> {
                // addAllowedApplication with no entries would leave all apps routed, so an empty
                // whitelist falls back to excluding only this app; the net effect is the same as
                // ALL_EXCEPT_SELECTED with no apps.
                if (selected.isEmpty()) {
                    // A whitelist with nothing in it is ambiguous: allowing *no*
                    // app means no traffic at all. Fall back to "all except us"
                    // and say so loudly.
                    VpnLog.e(TAG, "routing: ONLY_SELECTED with no apps — nothing will be routed")
                    builder.addDisallowedApplication(packageName)
                } else {
                    selected.forEach { pkg ->
                        runCatching { builder.addAllowedApplication(pkg) }
                            .onFailure { VpnLog.e(TAG, "allow $pkg failed", it) }
                    }
                    VpnLog.d(TAG, "routing: only ${selected.size} app(s)")
                }
            }
        }
    }

    private fun splitTunnelFrom(intent: Intent): SplitTunnelConfig {
        // An absent or unrecognised mode name falls back to ALL_EXCEPT_SELECTED; duplicate package
        // names collapse in toSet().
        val mode = intent.getStringExtra(EXTRA_ROUTE_MODE)
            ?.let { runCatching { RouteMode.valueOf(it) }.getOrNull() }
            ?: RouteMode.ALL_EXCEPT_SELECTED
        val packages = intent.getStringArrayListExtra(EXTRA_ROUTE_PACKAGES)?.toSet() ?: emptySet()
        return SplitTunnelConfig(mode = mode, packages = packages)
    }

    /**
     * Probes the core once shortly after start and fails loudly if it has
     * already stopped, instead of showing "Подключено" for a dead tunnel.
     */
    private fun scheduleHealthCheck() {
        // Bind the watchdog to the engine it was scheduled for. By the time it
        // fires the user may have reconnected, and a fresh, healthy tunnel must
        // not be torn down because a previous attempt died.
        val watched = engine ?: run {
            VpnLog.e(TAG, "Health check not scheduled: engine is null right after start")
            return
        }
        healthCheckJob?.cancel()
        healthCheckJob = healthScope.launch {
            delay(HEALTH_CHECK_DELAY_MS)
            // Compared by identity with the engine captured at scheduling time; a reconnect
            // installs a new XrayEngine instance, so a stale check returns without touching it.
            if (engine !== watched) {
                VpnLog.d(TAG, "Health check skipped: tunnel was replaced or torn down")
                return@launch
            }
            // A disconnect or failure in the 800 ms window moves the state away from Connected,
            // and the check then does nothing instead of reporting a second failure.
            if (VpnStateBus.state.value !is VpnState.Connected) {
                VpnLog.d(TAG, "Health check skipped: state is not Connected")
                return@launch
            }
            val running = watched.isRunning
            VpnLog.d(TAG, "Health check: Xray isRunning=$running")
            if (!running) {
                val coreError = watched.lastError
                VpnLog.e(TAG, "Xray core stopped right after start (core error: $coreError)")
                reportFailure(
                    if (coreError.isNullOrBlank()) "Ядро остановилось сразу после запуска"
                    else "Ядро остановилось: $coreError",
                )
            }
        }
    }

    @Synchronized
    private fun storeTunnel(descriptor: ParcelFileDescriptor, requested: Int): Boolean {
        // Under the service monitor, so it cannot interleave with teardown(); either the fd is
        // stored for teardown to find or the caller closes it.
        if (teardowns != requested) return false
        tun = descriptor
        return true
    }

    @Synchronized
    private fun attachEngine(expected: ParcelFileDescriptor, core: XrayEngine): Boolean {
        // Under the service monitor, so it cannot interleave with takeTunnel(); either the engine
        // is attached to a live fd or the caller aborts.
        if (tun !== expected) return false
        engine = core
        return true
    }

    // ---------------------------------------------------------------- teardown

    private fun disconnect() {
        VpnLog.d(TAG, "disconnect(): stopping tunnel")
        healthCheckJob?.cancel()
        healthCheckJob = null
        teardown()
        setState(VpnState.Disconnected)
    }

    /** Releases the core and the TUN fd exactly once, then drops the notification. */
    @Synchronized
    private fun teardown() {
        // Detaching is synchronous, but stopping runs on scope, so onDestroy may return before the
        // core has actually stopped; the fields are already null, so no second teardown repeats
        // the stop.
        teardowns++
        val (core, descriptor) = takeTunnel()
        stopForegroundSafely()
        VpnLog.d(TAG, "teardown(): engine=${core != null} tun=${descriptor != null}")
        if (core == null && descriptor == null) return

        scope.launch { stopTunnel(core, descriptor) }
    }

    // ------------------------------------------------------------ foreground

    private fun startForegroundSafely() {
        runCatching {
            VpnNotifications.ensureChannel(this)
            startForeground(
                2001,
                VpnNotifications.build(this),
            )
            VpnLog.d(TAG, "foreground notification posted")
        }.onFailure { VpnLog.e(TAG, "startForeground() failed", it) }
    }

    private fun stopForegroundSafely() {
        // Called from every teardown, including when foreground was never started, so failures are
        // ignored.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    }

    // --------------------------------------------------------------- failure

    private fun reportFailure(message: String, error: Throwable? = null) {
        // Used for both precondition and runtime errors; it always ends with teardown, a Failed
        // state and stopSelf.
        VpnLog.e(TAG, "reportFailure: $message", error)
        // Clear any watchdog first: otherwise a scheduled health check can fire
        // *after* we settle on Failed and overwrite it with a second one.
        healthCheckJob?.cancel()
        healthCheckJob = null
        teardown()
        // The message may embed core error text, so it is sanitised before it reaches the state
        // bus and UI.
        setState(VpnState.Failed(VpnLog.sanitize(message)))
        stopSelf()
    }

    private fun setState(state: VpnState) {
        VpnLog.d(TAG, "State -> ${stateLabel(state)}")
        VpnStateBus.update(state)
        // Keep the home-screen widget in lockstep with the tunnel.
        runCatching { VpnWidgetProvider.updateAll(this) }
    }

    private fun stateLabel(state: VpnState): String = when (state) {
        VpnState.Disconnected -> "Disconnected"
        VpnState.Connecting -> "Connecting"
        is VpnState.Connected -> "Connected"
        is VpnState.Failed -> "Failed(${state.message})"
    }

    companion object {
        const val ACTION_CONNECT = "com.renrivio.vpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.renrivio.vpn.action.DISCONNECT"
        const val EXTRA_CONFIG = "extra_config"

        /** Name of a [com.renrivio.vpn.data.model.RouteMode] constant. */
        const val EXTRA_ROUTE_MODE = "extra_route_mode"

        /** Package names for the split-tunnel mode. */
        const val EXTRA_ROUTE_PACKAGES = "extra_route_packages"

        private const val TAG = "RenrivioVpnService"
        private const val MTU = 1500
        private const val TUN_ADDRESS = "10.10.10.1"
        private const val TUN_PREFIX = 24
        private const val TUN_ADDRESS_V6 = "fd00:2:9::1"
        private const val TUN_PREFIX_V6 = 64

        /** Grace period before we believe the core has survived the handshake. */
        private const val HEALTH_CHECK_DELAY_MS = 800L

        fun connectIntent(
            context: Context,
            configJson: String,
            split: SplitTunnelConfig,
        ): Intent =
            Intent(context, RenrivioVpnService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_CONFIG, configJson)
                .putExtra(EXTRA_ROUTE_MODE, split.mode.name)
                .putStringArrayListExtra(EXTRA_ROUTE_PACKAGES, ArrayList(split.packages))

        fun disconnectIntent(context: Context): Intent =
            Intent(context, RenrivioVpnService::class.java).setAction(ACTION_DISCONNECT)
    }
}
