package com.renrivio.vpn.ui.screens.stats

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-app traffic over the chosen period, read from the system's network statistics. Needs the
 * usage-access permission, which only the user can grant in system settings.
 */
@HiltViewModel
class StatsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    fun setPeriod(period: StatsPeriod) {
        // Choosing the current period again is a no-op, with no reload.
        if (_state.value.period == period) return
        _state.update { it.copy(period = period) }
        refresh()
    }

    fun refresh() {
        val granted = hasUsageAccess()
        // Loading is set only with permission, and each refresh clears the old error; the previous
        // apps stay visible until the new load replaces them.
        _state.update { it.copy(permissionGranted = granted, loading = granted, error = null) }
        if (!granted) return
        // The period is captured here; a later change goes through setPeriod, which starts its own
        // refresh.
        val period = _state.value.period
        // A newer refresh (another period, a resume) replaces a load still running.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val apps = withContext(Dispatchers.IO) { loadUsage(period) }
                _state.update {
                    it.copy(loading = false, apps = apps, totalBytes = apps.sumOf { app -> app.bytes })
                }
            } catch (e: CancellationException) {
                // Replaced by a newer refresh, which sets the state itself.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        apps = emptyList(),
                        totalBytes = 0,
                        error = e.message ?: "Не удалось получить статистику",
                    )
                }
            }
        }
    }

    private fun hasUsageAccess(): Boolean {
        // A missing AppOps service counts as no permission.
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts. MODE_DEFAULT and every other mode read as not granted, so the
        // screen asks for access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    @Suppress("DEPRECATION") // TYPE_WIFI / TYPE_MOBILE are what querySummary takes
    private fun loadUsage(period: StatsPeriod): List<AppUsage> {
        val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
            ?: throw IllegalStateException("Статистика трафика недоступна на этом устройстве")
        val end = System.currentTimeMillis()
        // The window always ends now; for example, a one-day period covers the last 86,400,000 ms.
        val start = end - period.millis

        // Wi-Fi and mobile traffic, summed per uid; a summary splits one uid over several buckets.
        val bytesByUid = HashMap<Int, Long>()
        for (networkType in intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
            // A network type with no summary is skipped; the other one still counts.
            val stats = nsm.querySummary(networkType, null, start, end) ?: continue
            try {
                val bucket = NetworkStats.Bucket()
                while (stats.hasNextBucket()) {
                    stats.getNextBucket(bucket)
                    val bytes = bucket.rxBytes + bucket.txBytes
                    // Zero-byte buckets are dropped, so a uid that moved no traffic gets no row.
                    if (bytes > 0) bytesByUid.merge(bucket.uid, bytes, Long::plus)
                }
            } finally {
                // Closed in finally so the stats object is released even if reading a bucket
                // throws.
                stats.close()
            }
        }

        val pm = context.packageManager
        // Example: uids 10123 (5 MB) and 1010123 (2 MB) both resolving to one package give a
        // single 7 MB row that keeps the first uid, label and icon.
        return bytesByUid.map { (uid, bytes) -> describe(pm, uid, bytes) }
            // Rows are keyed by package: uids that resolve to the same package (one app under
            // several users) become one row.
            .groupBy { it.packageName }
            .map { (_, same) -> same.first().copy(bytes = same.sumOf { it.bytes }) }
            .sortedByDescending { it.bytes }
    }

    // Labels and icons a uid by its first package; uids without one get a name of their own.
    private fun describe(pm: PackageManager, uid: Int, bytes: Long): AppUsage {
        // A uid shared by several packages is shown under its first package only.
        val packageName = pm.getPackagesForUid(uid)?.firstOrNull()
        // getApplicationInfo throws for a package it cannot find; that becomes null and the label
        // falls back to the package name.
        val info = packageName?.let { runCatching { pm.getApplicationInfo(it, 0) }.getOrNull() }
        val label = when {
            info != null -> pm.getApplicationLabel(info).toString()
            packageName != null -> packageName
            uid == NetworkStats.Bucket.UID_REMOVED -> "Удалённые приложения"
            uid == NetworkStats.Bucket.UID_TETHERING -> "Режим модема"
            else -> "UID $uid"
        }
        // Without a package, the key is "uid:N", so such uids stay separate rows when grouped by
        // package.
        return AppUsage(
            uid = uid,
            packageName = packageName ?: "uid:$uid",
            label = label,
            bytes = bytes,
            icon = info?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() },
        )
    }
}
