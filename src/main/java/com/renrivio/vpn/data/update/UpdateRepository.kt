package com.renrivio.vpn.data.update

import android.content.Context
import com.renrivio.vpn.BuildConfig
import com.renrivio.vpn.vpn.VpnLog
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update plumbing: fetch a JSON manifest over OkHttp, parse it,
 * download and verify the APK, and expose a [StateFlow] for the UI.
 */
@Singleton
class UpdateRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val http: OkHttpClient,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // No client-wide call timeout, so a large apk download can take as long
    // as it needs; OkHttp applies `readTimeout` to each individual blocking
    // read, so a connection where no bytes arrive for a full minute still
    // fails.
    private val downloadClient = http.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // The manifest is a small JSON file — bounded timeouts so an
    // unreachable update host can never hang the caller.
    private val manifestClient = http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private var downloadedApk: File? = null

    val currentVersionName: String = "1.7.8"
    val currentVersionCode: Int = 29

    /**
     * Last UpToDate/Available state built by [check], used as the fallback
     * when a later fetch fails, so a transient network error does not replace
     * an already resolved result with [UpdateState.Failed].
     */
    @Volatile
    private var lastKnown: UpdateState? = null

    /**
     * Timestamp (epoch ms) of the last successful manifest fetch. Used for
     * auto-check throttling ([MIN_INTERVAL_MS]). Not persisted across process
     * death.
     */
    private var lastCheckAt: Long = 0L

    /** Serialize manifest checks and downloads. */
    private val checkMutex = Mutex()
    private val downloadMutex = Mutex()

    /**
     * Fetch and evaluate the update manifest. Safe to call repeatedly;
     * downloads nothing.
     *
     * A non-[force] call only fetches the manifest if at least
     * [minIntervalMs] has passed since the last successful fetch (see
     * [lastCheckAt]); otherwise it returns the current state. A forced call
     * always fetches.
     */
    suspend fun check(force: Boolean = false, minIntervalMs: Long = MIN_INTERVAL_MS): UpdateState =
      checkMutex.withLock {
        val current = _state.value
        // Throttle: an automatic (non-forced) caller must not fetch again
        // within the minimum interval of the last successful check.
        if (!force && System.currentTimeMillis() - lastCheckAt < minIntervalMs) {
            // Returns the cached state without touching it, which may be Idle, Failed or anything
            // else left by an earlier call.
            return current
        }
        // Never interrupt an in-flight download with a manifest re-check.
        if (current is UpdateState.Downloading) return current

        VpnLog.d(TAG, "checking manifest (force=$force)")
        _state.value = UpdateState.Checking
        val fetched = runCatching { fetchManifestWithRetry() }
            // Cancellation is not a failed fetch: the state goes back to what it was and the
            // cancellation reaches the caller.
            .onFailure { if (it is CancellationException) { _state.value = current; throw it } }
        val info = fetched.getOrNull()
        // Only a SUCCESSFUL fetch marks this period as handled — a failed one
        // leaves the throttle open so the next call retries.
        info?.let { lastCheckAt = System.currentTimeMillis() }
        val computed = when {
            // Don't clobber a previously resolved state (UpToDate / Available)
            // with Failed just because THIS fetch errored.
            info == null && lastKnown != null -> {
                VpnLog.e(TAG, "check failed, keeping last known state: ${lastKnown?.javaClass?.simpleName}")
                // Safe to force-unwrap only because the branch condition just checked lastKnown;
                // the fallback is returned without a Failed state, so a network error after a good
                // check leaves the UI unchanged.
                lastKnown!!
            }
            info == null -> UpdateState.Failed(
                fetched.exceptionOrNull()?.message ?: "Не удалось проверить обновления",
            )
            // A manifest with the same or an older versionCode counts as up to date, so the server
            // cannot push a downgrade through this path.
            info.versionCode <= currentVersionCode -> UpdateState.UpToDate
            else -> UpdateState.Available(info, info.isMandatory(currentVersionCode))
        }
        // A download can start while this check is mid-fetch; its
        // Downloading state must not be overwritten by the fetch result.
        val afterFetch = _state.value
        // Re-reading the state after the fetch matters because a download can be taken between the
        // two reads; returning early here also skips the lastKnown update and the notifications
        // for this result.
        if (afterFetch is UpdateState.Downloading) return afterFetch
        // An update that was already downloaded and verified before this
        // check stays ReadyToInstall if the manifest still offers the same
        // version.
        val resolved = if (
            current is UpdateState.ReadyToInstall &&
            computed is UpdateState.Available &&
            current.info.versionCode == computed.info.versionCode
        ) {
            // Keeps the already verified file usable; emitting Available here would let download()
            // run again and replace a ready apk.
            current // same version already downloaded — do not re-emit Available
        } else {
            computed
        }
        // Remember resolved results as the fallback for a later failed fetch.
        if (resolved is UpdateState.UpToDate || resolved is UpdateState.Available) {
            // Failed, ReadyToInstall and Downloading are never stored, so the fallback is always a
            // plain manifest verdict.
            lastKnown = resolved
        }
        _state.value = resolved
        // Keep the "available" notification in lockstep with the state.
        if (resolved is UpdateState.Available) {
            VpnLog.d(TAG, "update available: ${resolved.info.versionName}")
            UpdateNotifications.notifyAvailable(context, resolved.info)
        } else if (resolved is UpdateState.UpToDate) {
            UpdateNotifications.cancelAvailable(context)
        }
        return resolved
    }

    /**
     * Download and verify the currently [UpdateState.Available] update, or retry the one that a
     * [UpdateState.Failed] keeps.
     * Progress is published through [state] as [UpdateState.Downloading];
     * on success the state becomes [UpdateState.ReadyToInstall].
     */
    suspend fun download(): Result<Unit> = downloadMutex.withLock {
        // download() starts from Available, or from a Failed that keeps its update's info (a
        // retry); ReadyToInstall, Idle and a Failed without info return a failure without touching
        // the state or the disk.
        val info = (_state.value as? UpdateState.Available)?.info
            ?: (_state.value as? UpdateState.Failed)?.info
            ?: return Result.failure(IOException("Нет доступного обновления"))
        _state.value = UpdateState.Downloading(info, 0f)
        // The user is actively downloading — the "available" card has done
        // its job; the progress notification takes over until we finish.
        UpdateNotifications.cancelAvailable(context)

        return withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "updates")
            // The file name carries versionName, and install() later checks that same name, so the
            // two patterns must stay in step.
            val target = File(dir, "update-${info.versionName}.apk")
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    throw IOException("Не удалось создать папку для загрузки")
                }
                // Reuse an already-downloaded binary that still verifies
                // rather than re-fetching it.
                if (target.exists() && isVerified(target, info)) {
                    downloadedApk = target
                    _state.value = UpdateState.ReadyToInstall(info)
                    VpnLog.d(TAG, "download: reusing verified ${target.name}")
                    return@withContext Result.success(Unit)
                }
                // Removes a stale or corrupt file of the same name so the stream below writes into
                // an empty file.
                if (target.exists()) target.delete()

                val request = Request.Builder()
                    .url(info.apkUrl)
                    .header("Accept", "application/vnd.android.package-archive")
                    .build()
                downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}")
                    }
                    val body = response.body ?: throw IOException("Пустой ответ")
                    // Response body size wins over the manifest hint when
                    // both exist — it reflects the actual bytes served.
                    val total = body.contentLength().takeIf { it > 0 } ?: info.sizeBytes
                    var written = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                written += read
                                if (total > 0) {
                                    // Clamped because the served body may run longer than the
                                    // expected total, which would otherwise push the fraction past
                                    // 1.
                                    val fraction = (written.toFloat() / total).coerceIn(0f, 1f)
                                    _state.value = UpdateState.Downloading(info, fraction)
                                    // Progress notification at every 5 %.
                                    val pct = (fraction * 100).toInt()
                                    // Whole-percent steps that are multiples of 5 notify at most
                                    // once each; a read that skips over one (say 9 to 11) sends no
                                    // notification for that step.
                                    if (pct != lastPercent && pct % 5 == 0) {
                                        lastPercent = pct
                                        UpdateNotifications.notifyProgress(context, info, fraction)
                                    }
                                }
                            }
                        }
                    }
                }
                // Verify before we trust this file enough to hand to
                // the system installer.
                if (info.sizeBytes > 0 && target.length() != info.sizeBytes) {
                    target.delete()
                    throw IOException("Размер файла не совпадает с манифестом")
                }
                val digest = sha256(target)
                if (!digest.equals(info.sha256, ignoreCase = true)) {
                    target.delete()
                    throw IOException("Контрольная сумма не совпала")
                }
                downloadedApk = target
                // The verified apk is the only one kept — drop every other
                // apk left in the dir so it never grows.
                dir.listFiles()?.forEach { f ->
                    if (f.isFile && f.name.endsWith(".apk") && f.name != target.name) {
                        runCatching { f.delete() }
                    }
                }
                _state.value = UpdateState.ReadyToInstall(info)
                // Download finished and verified — tell the user.
                UpdateNotifications.notifyReady(context, info)
                VpnLog.d(TAG, "update downloaded: ${target.name} (${target.length()} bytes)")
                Result.success(Unit)
            } catch (ce: CancellationException) {
                // Never swallow cancellation: rethrow so the caller's job
                // actually gets cancelled.
                throw ce
            } catch (t: Throwable) {
                VpnLog.e(TAG, "update download failed", t)
                UpdateNotifications.cancelProgress(context)
                downloadedApk = null
                // The target may already be gone after a size or hash mismatch; runCatching keeps
                // a second delete from masking the first error.
                runCatching { target.delete() }
                _state.value = UpdateState.Failed(
                    t.message ?: "Не удалось скачать обновление",
                    // Keep the manifest info so the failed state still knows
                    // which update it belongs to.
                    info,
                )
                Result.failure(t)
            }
        }
    }

    /**
     * Hand the downloaded and verified apk to the system installer. Fails
     * (and moves to [UpdateState.Failed]) if the file is missing or does not
     * match the update it was downloaded for.
     */
    fun install(): Result<Unit> {
        // Failed is accepted too, so a retry after a failed installer launch can reuse the same
        // file while Failed still carries info.
        val info = (_state.value as? UpdateState.ReadyToInstall)?.info
            ?: (_state.value as? UpdateState.Failed)?.info
        val apk = downloadedApk
        // Checks name and size only; the hash is not computed again here, so a change in content
        // of the same length would not be caught at this point.
        if (apk != null && info != null && apk.isFile &&
            apk.name == "update-${info.versionName}.apk" &&
            (info.sizeBytes <= 0L || apk.length() == info.sizeBytes)
        ) {
            val result = UpdateInstaller.install(context, apk)
            if (result.isFailure) {
                _state.value = UpdateState.Failed(
                    result.exceptionOrNull()?.message ?: "Не удалось запустить установку",
                    info,
                )
            } else {
                UpdateNotifications.cancelReady(context)
            }
            return result
        }
        // apk may be null here, which logs as "null".
        VpnLog.e(TAG, "install: apk unsuitable at ${apk?.absolutePath}")
        UpdateNotifications.cancelReady(context)
        downloadedApk = null
        _state.value = UpdateState.Failed(
            "Файл обновления не найден или повреждён — скачайте заново",
            info,
        )
        return Result.failure(IOException("Файл обновления не найден или повреждён — скачайте заново"))
    }

    /** Return to [UpdateState.Idle] from a Failed or UpToDate result. */
    fun dismiss() {
        if (_state.value is UpdateState.Failed || _state.value is UpdateState.UpToDate) {
            _state.value = UpdateState.Idle
        }
    }

    /**
     * A relative `apkPath` is resolved against the manifest URL and wins;
     * otherwise the absolute `apkUrl` is used. Only https URLs are accepted.
     */
    private fun resolveApkUrl(json: JSONObject, manifestUrl: String): String? {
        val path = json.optString("apkPath").trim()
        if (path.isNotEmpty()) {
            // resolve() treats path relative to the manifest URL; for example "app.apk" against
            // ".../updates/android.json" gives ".../updates/app.apk".
            val resolved = manifestUrl.toHttpUrlOrNull()?.resolve(path)?.toString()
            // If the resolved path is not https, it falls through to apkUrl instead of failing.
            if (resolved != null && isAllowed(resolved)) return resolved
        }
        val direct = json.optString("apkUrl").trim()
        return if (isAllowed(direct)) direct else null
    }

    private fun isAllowed(url: String): Boolean = url.startsWith("https://")

    /** Try each manifest URL in turn; the first successful fetch wins. */
    private suspend fun fetchManifestWithRetry(): UpdateInfo {
        var lastError: Exception? = null
        for (url in manifestUrls()) {
            try {
                // Each URL gets its own manifestClient timeouts, so the worst case before failing
                // is about 15 s per URL.
                return withContext(Dispatchers.IO) { fetchManifest(url) }
            } catch (e: Exception) {
                lastError = e
                VpnLog.e(TAG, "manifest fetch failed at $url", e)
            }
        }
        // The last URL's error is rethrown; the fallback message only appears when the list is
        // empty.
        throw lastError ?: IOException("Не удалось проверить обновления")
    }

    private fun manifestUrls(): List<String> = listOf(
        BuildConfig.UPDATE_URL.trim(),
        BuildConfig.PANEL_URL.trim().trimEnd('/') + "/updates/android.json",
    ).filter { it.startsWith("https://") }.distinct()

    private fun fetchManifest(manifestUrl: String): UpdateInfo {
        val request = Request.Builder()
            .url(manifestUrl)
            .header("Cache-Control", "no-cache")
            .header("Accept", "application/json")
            .build()
        manifestClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Сервер обновлений вернул ${response.code}")
            }
            // A missing body becomes an empty string, which fails JSON parsing and so ends up as
            // the invalid-manifest error.
            val body = response.body?.string() ?: ""
            return parseManifest(body, manifestUrl)
                ?: throw IOException("Некорректный манифест обновлений")
        }
    }

    /** Returns null for any malformed or incomplete manifest. */
    private fun parseManifest(body: String, manifestUrl: String): UpdateInfo? = runCatching {
        val json = JSONObject(body)
        val apkUrl = resolveApkUrl(json, manifestUrl) ?: return@runCatching null
        val sha256 = json.optString("sha256").trim()
        // The hash must be exactly 64 hex digits; case is ignored later when compared.
        if (!SHA256_PATTERN.matches(sha256)) return@runCatching null
        val sizeBytes = json.optLong("sizeBytes", 0L)
        if (sizeBytes < 0L) return@runCatching null
        val changelog = buildList {
            json.optJSONArray("changelog")?.let { array ->
                for (i in 0 until array.length()) {
                    array.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        }
        // A missing versionCode becomes 0, which the takeIf after parsing rejects.
        val versionCode = json.optInt("versionCode", 0)
        // optString returns an empty string for a missing key, so takeIf turns that into a
        // rejection.
        val versionName = json.optString("versionName").takeIf { it.isNotBlank() }
            ?: return@runCatching null
        UpdateInfo(
            versionCode,
            versionName,
            apkUrl,
            sha256,
            sizeBytes,
            json.optInt("minSupportedVersionCode", 0),
            changelog,
        )
    }.getOrNull()?.takeIf { it.versionCode > 0 }

    private fun isVerified(file: File, info: UpdateInfo): Boolean {
        if (!file.isFile || file.length() == 0L) return false
        if (info.sizeBytes > 0L && file.length() != info.sizeBytes) return false
        return sha256(file).equals(info.sha256, ignoreCase = true)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lower-case hex, two digits per byte, 64 characters in all, matching SHA256_PATTERN.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val TAG = "Update"

        /** Minimum wall-clock gap between two automatic (non-forced) manifest checks. */
        const val MIN_INTERVAL_MS: Long = 30 * 60_000L

        val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    }
}
