/*
 * Exercises the in-app updater and the home-screen widget under Robolectric on a fixed 411×891 dp
 * screen. An HTTPS mock update host serves a JSON manifest and a 300 000-byte APK. manifest,
 * throttle and damaged are read on the server's dispatcher thread, so a test changes what the next
 * request receives just by assigning them. The UI test runs from the check on resume to the
 * installer's confirmation prompt; the other tests call the worker, the update repository and the
 * widget provider directly. A BeforeClass hook installs trust for the test certificate before any
 * app instance builds its HTTP client.
 */
package com.renrivio.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.renrivio.vpn.data.update.UpdateCheckWorker
import com.renrivio.vpn.data.update.UpdateInstallReceiver
import com.renrivio.vpn.data.update.UpdateInstaller
import com.renrivio.vpn.data.update.UpdateState
import com.renrivio.vpn.vpn.VpnState
import com.renrivio.vpn.vpn.VpnStateBus
import com.renrivio.vpn.widget.VpnWidgetProvider
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app update and the widget, then the update manifest and download rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdateFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Fixed bytes from (i*31 + i/7) truncated to a byte: index 7 gives 7*31 + 1 = 218, stored as
     * -38. The array's size and sha256 feed the default manifest.
     */
    private val apk = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
    /**
     * Where the verified download is expected to land, named after versionName 1.8.0.
     */
    private val apkFile get() = File(app.filesDir, "updates/update-1.8.0.apk")
    /**
     * Every server started here is shut down in tearDown, and the scenario is closed there if a
     * test launched one.
     */
    private val servers = mutableListOf<MockWebServer>()
    private var scenario: ActivityScenario<MainActivity>? = null
    @Volatile private var manifest = ""
    @Volatile private var throttle = false
    @Volatile private var damaged = false

    @Before fun setUp() {
        TestServers.resetSettings(app)
        // The state bus is shared by the whole process, so it is reset to Disconnected.
        // Notification permission is granted so that notifications can be posted and counted.
        VpnStateBus.update(VpnState.Disconnected)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() { TestServers.resetSettings(app);
        scenario?.close()
        servers.forEach { it.shutdown() }
    }

    /**
     * Lower-case hex, the form in which the manifest's sha256 field is written.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The defaults describe a valid 1.8.0 update with versionCode 30 for apk. apkAt lets a test
     * send an absolute apkUrl instead of a relative apkPath.
     */
    private fun manifest(
        versionCode: Int = 30,
        sha: String = sha256(apk),
        size: Long = apk.size.toLong(),
        minSupported: Int = 0,
        apkAt: Pair<String, String> = "apkPath" to "app.apk",
    ) = JSONObject().put("versionCode", versionCode).put("versionName", "1.8.0").put(apkAt.first, apkAt.second)
        .put("sha256", sha).put("sizeBytes", size).put("minSupportedVersionCode", minSupported)
        .put("changelog", JSONArray().put("Быстрее подключение")).toString()

    /** The update host: the current [manifest] and the APK (slowed down when [throttle] is set, one byte off when [damaged]). */
    private fun serveUpdates() {
        // throttleBody sends 32 KiB every 100 ms, so the 300 000-byte APK arrives in ten chunks
        // over about a second, long enough for ЗАГРУЗКА to show. A damaged body keeps its length
        // and changes only its first byte, so only the checksum can catch it.
        servers += TestServers.updates { req ->
            when (req.path) {
                "/updates/android.json" -> MockResponse().setBody(manifest)
                "/updates/app.apk" -> MockResponse().setBody(Buffer().write(if (damaged) apk.copyOf().also { it[0]++ } else apk))
                    .apply { if (throttle) throttleBody(32 * 1024L, 100, TimeUnit.MILLISECONDS) }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private val repo get() = app.component.updateRepositoryProvider.get()
    /**
     * Titles of every notification currently posted, read through the Robolectric shadow.
     */
    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    private fun waitFor(text: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Covers the foreground check, the sheet, the throttled download, verification and the
     * notification. It then covers the install session and the installer callback that leads to
     * the system prompt.
     */
    @Test fun updateFoundOnForegroundIsDownloadedVerifiedAndInstalled() {
        manifest = manifest()
        throttle = true
        serveUpdates()
        val sub = Base64.getEncoder().encodeToString("vless://11111111-1111-1111-1111-111111111111@127.0.0.1:1?type=tcp#T".toByteArray())
        // Home also loads a subscription, so the panel answers the one stored code with a single
        // link and 404s everything else.
        servers += TestServers.panel { req ->
            if (req.path == "/api/sub/$CODE") MockResponse().setBody(sub) else MockResponse().setResponseCode(404)
        }
        runBlocking { app.component.settingsRepositoryProvider.get().setActivationCode(CODE) }
        scenario = ActivityScenario.launch(MainActivity::class.java)

        // The check on resume finds 1.8.0; the strip above the tabs opens the sheet.
        waitFor("Доступна версия 1.8.0")
        compose.onNodeWithText("Доступна версия 1.8.0").performClick()
        waitFor("Быстрее подключение")
        compose.onNodeWithText("Обновить").performClick()
        waitFor("ЗАГРУЗКА")
        waitFor("Установить")
        // The stored file must equal apk byte for byte.
        assertArrayEquals(apk, apkFile.readBytes())
        assertTrue(notificationTitles().contains("Обновление загружено"))

        compose.onNodeWithText("Установить").performClick()
        compose.waitForIdle()
        // Installing opens exactly one session for this package and withdraws the download
        // notification.
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertFalse(notificationTitles().contains("Обновление загружено"))

        // The installer answers through the session's broadcast; the receiver shows the system prompt.
        val pending = PendingIntent.getBroadcast(
            app, session.sessionId,
            Intent(UpdateInstaller.ACTION_INSTALL_RESULT).setClass(app, UpdateInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )!!
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The fill-in intent supplies STATUS_PENDING_USER_ACTION together with the confirmation
        // intent to start.
        pending.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Once the looper has run the receiver, the confirmation is started from a non-activity
        // context, which is why it must carry FLAG_ACTIVITY_NEW_TASK.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * Builds the worker through the app's worker factory so that its dependencies are supplied.
     * minSupported 30 is above the current code 29, so the update must come out as mandatory.
     */
    @Test fun periodicWorkerChecksAndNotifies() = runBlocking {
        manifest = manifest(minSupported = 30)
        serveUpdates()
        val worker = TestListenableWorkerBuilder<UpdateCheckWorker>(app)
            .setWorkerFactory(app.component.workerFactory())
            .build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val state = repo.state.value as UpdateState.Available
        assertEquals(30, state.info.versionCode)
        assertTrue("below minSupportedVersionCode the update is mandatory", state.mandatory)
        assertTrue(notificationTitles().contains("Доступно обновление"))
    }

    /**
     * The widget is redrawn only when updateAll is called, so each new state is pushed to it
     * explicitly.
     */
    @Test fun widgetShowsVpnState() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnWidgetProvider::class.java, R.layout.widget_vpn)
        fun shown() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_state)!!.text.toString()
        assertEquals("VPN отключён", shown())
        VpnStateBus.update(VpnState.Connected(1L))
        VpnWidgetProvider.updateAll(app)
        assertEquals("Подключено", shown())
        VpnStateBus.update(VpnState.Failed("x"))
        VpnWidgetProvider.updateAll(app)
        assertEquals("Ошибка подключения", shown())
    }

    @Test fun manifestRules() = runBlocking {
        serveUpdates()
        // Swaps the served manifest, then forces a check so nothing cached is returned.
        suspend fun checkWith(m: String): UpdateState { manifest = m; return repo.check(force = true) }
        val invalid = UpdateState.Failed("Некорректный манифест обновлений")
        // Nothing known yet, so a rejected manifest is a failure: plain-http APK, malformed sha256.
        assertEquals(invalid, checkWith(manifest(apkAt = "apkUrl" to "http://127.0.0.1:18443/updates/app.apk")))
        // The sha256 has four hex characters where sixty-four are expected.
        assertEquals(invalid, checkWith(manifest(sha = "ab12")))
        // Same or older versionCode (current is 29): up to date, never a downgrade.
        assertEquals(UpdateState.UpToDate, checkWith(manifest(versionCode = 29)))
        assertEquals(UpdateState.UpToDate, checkWith(manifest(versionCode = 28)))
        // minSupported equal to the current code, 29, leaves the update optional. The relative
        // apkPath is resolved against the update host into an absolute https URL.
        val optional = checkWith(manifest(minSupported = 29)) as UpdateState.Available
        assertFalse(optional.mandatory)
        assertEquals("https://127.0.0.1:18443/updates/app.apk", optional.info.apkUrl)
        // A failed check keeps the last known verdict.
        assertEquals(optional, checkWith("{broken"))
        // The published state also stays Available, not only the returned value.
        assertEquals(optional, repo.state.value)
    }

    /**
     * A failed download leaves no file behind and keeps the version info inside Failed.
     */
    @Test fun downloadRejectsChecksumAndSizeMismatch() = runBlocking {
        serveUpdates()
        // Declares 300 001 bytes while 300 000 are served.
        manifest = manifest(size = apk.size + 1L)
        repo.check(force = true)
        assertTrue(repo.download().isFailure)
        val failed = repo.state.value as UpdateState.Failed
        assertEquals("Размер файла не совпадает с манифестом", failed.message)
        assertEquals(30, failed.info?.versionCode)
        assertFalse(apkFile.exists())
        // Nothing verified to hand over: install refuses and no session is opened.
        assertTrue(repo.install().isFailure)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        // A damaged APK fails its checksum; the retry («Скачать заново») reuses the info kept in Failed.
        manifest = manifest()
        repo.check(force = true)
        // Set after the check, so only the APK changes, not the manifest.
        damaged = true
        assertTrue(repo.download().isFailure)
        assertEquals("Контрольная сумма не совпала", (repo.state.value as UpdateState.Failed).message)
        assertFalse(apkFile.exists())
        damaged = false
        // The retry goes without a new check and ends in ReadyToInstall once the body is intact.
        assertTrue(repo.download().isSuccess)
        assertEquals(30, (repo.state.value as UpdateState.ReadyToInstall).info.versionCode)
        assertArrayEquals(apk, apkFile.readBytes())
    }

    companion object {
        private const val CODE = "abcDEF1234567890"

        // Before any App of this class builds its HTTP client (its update worker may do so in onCreate).
        @JvmStatic @BeforeClass fun trust() = TestServers.trustUpdateHost()
    }
}
