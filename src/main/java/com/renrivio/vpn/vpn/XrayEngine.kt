/*
 * Runs the Xray core through libv2ray's CoreController, using a config JSON and an already-open
 * tun file descriptor. start creates the controller on first use and reuses it; stop drops the
 * reference, so the next start creates a new one. The core reports status through the callback
 * methods: error-level messages are kept in lastError and every message is logged. A process-wide
 * flag makes the geo asset setup and core environment initialization run once per process, with a
 * retry on a later start if it fails.
 */
package com.renrivio.vpn.vpn

import android.content.Context
import com.renrivio.vpn.data.geo.GeoAssets
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class XrayEngine(private val context: Context) : CoreCallbackHandler {

    private var controller: CoreController? = null

    @Volatile
    var lastError: String? = null
        private set

    val isRunning: Boolean
        get() = try {
            controller?.isRunning == true
        } catch (t: Throwable) {
            VpnLog.e(TAG, "getIsRunning() threw an exception", t)
            false
        }

    fun start(configJson: String, tunFd: Int): Result<Unit> = runCatching {
        VpnLog.d(TAG, "start(): configLength=${configJson.length} tunFd=$tunFd")
        ensureCoreEnv(context)

        // The engine registers itself as the callback handler, so core status messages reach
        // onEmitStatus.
        val ctrl = controller ?: Libv2ray.newCoreController(this).also { controller = it }
        VpnLog.d(TAG, "start(): calling startLoop()")
        ctrl.startLoop(configJson, tunFd)
        VpnLog.d(TAG, "start(): startLoop() returned, isRunning=$isRunning")
    }.onFailure { t ->
        VpnLog.e(TAG, "start() failed", t)
    }

    fun stop() {
        VpnLog.d(TAG, "stop(): called")
        val ctrl = controller
        // The reference is cleared before stopLoop, so even after a failed stop the next start
        // builds a fresh controller.
        controller = null
        if (ctrl == null) {
            VpnLog.d(TAG, "stop(): no controller to stop")
            return
        }
        runCatching { ctrl.stopLoop() }.onFailure { t ->
            VpnLog.e(TAG, "stopLoop() failed", t)
        }
        VpnLog.d(TAG, "stop(): done")
    }

    // --- CoreCallbackHandler ---

    override fun startup(): Long {
        return 0
    }

    override fun shutdown(): Long {
        return 0
    }

    override fun onEmitStatus(level: Long, message: String?): Long {
        val m = message.orEmpty()
        // Levels above ERROR are treated as errors too. A blank error message stores null, which
        // erases the previous error.
        if (level >= LEVEL_ERROR) {
            lastError = m.takeIf { it.isNotBlank() }
            VpnLog.e(TAG, "[${levelName(level)}] $m")
        } else {
            VpnLog.d(TAG, "[${levelName(level)}] $m")
        }
        return 0
    }

    private fun levelName(level: Long): String = when (level) {
        LEVEL_DEBUG -> "DEBUG"
        LEVEL_INFO -> "INFO"
        LEVEL_WARNING -> "WARNING"
        LEVEL_ERROR -> "ERROR"
        else -> "LEVEL_$level"
    }

    private fun ensureCoreEnv(context: Context) {
        // The flag is set before initialization finishes, so a concurrent caller returns at once
        // without waiting for it.
        if (!envReady.compareAndSet(false, true)) return
        VpnLog.d(TAG, "initCoreEnv()")
        try {
            GeoAssets.ensure(context)
            Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
        } catch (t: Throwable) {
            // Resetting the flag lets a later start retry the setup after this failure is
            // rethrown.
            envReady.set(false)
            throw t
        }
    }

    companion object {
        private const val TAG = "XrayEngine"
        private const val LEVEL_DEBUG = 0L
        private const val LEVEL_INFO = 1L
        private const val LEVEL_WARNING = 2L
        private const val LEVEL_ERROR = 3L

        private val envReady = AtomicBoolean(false)
    }
}
