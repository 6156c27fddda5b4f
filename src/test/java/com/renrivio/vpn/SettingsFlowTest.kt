/*
 * Covers Stats, Settings and Logs in two ways: by driving the screens of a launched app against
 * mock panel and update servers, and by calling the view models and the log object directly.
 * Traffic figures come from a stubbed network stats manager fed per uid, network type and time.
 * Usage access is switched on and off through the app-ops shadow. Each server a test starts is
 * collected and shut down afterwards, and settings are reset before and after every test.
 */
package com.renrivio.vpn

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.RoutingSettingsKit.awaitUntil
import com.renrivio.vpn.RoutingSettingsKit.b64
import com.renrivio.vpn.RoutingSettingsKit.CODE
import com.renrivio.vpn.RoutingSettingsKit.ctx
import com.renrivio.vpn.RoutingSettingsKit.installApp
import com.renrivio.vpn.RoutingSettingsKit.launchAtHome
import com.renrivio.vpn.RoutingSettingsKit.panelWithSubscription
import com.renrivio.vpn.RoutingSettingsKit.settings
import com.renrivio.vpn.RoutingSettingsKit.tap
import com.renrivio.vpn.RoutingSettingsKit.waitForText
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.ThemeMode
import com.renrivio.vpn.data.update.UpdateRepository
import com.renrivio.vpn.stubs.ShadowNetworkStatsManager
import com.renrivio.vpn.ui.screens.settings.SettingsViewModel
import com.renrivio.vpn.ui.screens.stats.StatsViewModel
import com.renrivio.vpn.vpn.VpnLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Stats, Settings and Logs: the screens, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val servers = mutableListOf<MockWebServer>()
    /**
     * One day in milliseconds, used to place stats samples in the past.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    // Before any App of this class builds its HTTP client (its update worker may do so in onCreate).
    companion object { @JvmStatic @BeforeClass fun trust() = TestServers.trustUpdateHost() }

    @Before fun setUp() { TestServers.resetSettings(ctx) }
    @After fun tearDown() { TestServers.resetSettings(ctx); servers.forEach { it.shutdown() } }

    /** Usage access as a device has it before the user grants it (MODE_DEFAULT), or granted. */
    private fun usageAccess(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, mode)

    /**
     * Drains the started-activity queue and returns the first intent with the action, or null.
     * Other queued intents are consumed along the way.
     */
    private fun startedActivity(action: String): Intent? =
        generateSequence { shadowOf(ctx).nextStartedActivity }.firstOrNull { it.action == action }

    // The Stats tab asks for usage access, then shows traffic per app for today / 7 / 30 days.
    @Test fun trafficPerAppForEachPeriodAfterUsageAccess() {
        // uid 10100 ties the stats samples below to Telegram.
        installApp("org.telegram", "Telegram", uid = 10100)
        val now = System.currentTimeMillis()
        // The samples are 4,000,000 bytes an hour ago on Wi-Fi, 4,000,000 three days ago on
        // mobile, and 8,000,000 twenty days ago.
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, 10100, 3_000_000, 1_000_000, now - 3_600_000)
        ShadowNetworkStatsManager.addStats(TYPE_MOBILE, 10100, 4_000_000, 0, now - 3 * day)
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, 10100, 8_000_000, 0, now - 20 * day)
        usageAccess(AppOpsManager.MODE_DEFAULT)
        servers += panelWithSubscription()
        val scenario = compose.launchAtHome()
        compose.tap("Статистика")
        compose.waitForText("Нужен доступ к использованию данных")
        compose.tap("Открыть настройки")
        // Opening settings must start the usage-access screen.
        assertTrue(startedActivity(Settings.ACTION_USAGE_ACCESS_SETTINGS) != null)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming the activity stands in for coming back from system settings, and
        // the tab picks up the granted access on resume.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Telegram")
        // Today covers receive plus transmit: 4,000,000 B / 1,048,576 = 3.81, so sizes use
        // 1024-based units.
        compose.waitForText("3.8 МБ")
        compose.tap("7 дней")
        // 8,000,000 B fall within 7 days, which shows as 7.63.
        compose.waitForText("7.6 МБ")
        compose.tap("30 дней")
        // All 16,000,000 B fall within 30 days, which shows as 15.26.
        compose.waitForText("15.3 МБ")
    }

    // Account key, theme, support link, version with a manual update check, leaving the profile.
    @Test fun settingsThemeAccountSupportUpdateCheckAndLeave() {
        // The value is atomic because the mock server reads it on its own thread while the test
        // changes it.
        val versionCode = AtomicInteger(29)
        servers += TestServers.updates {
            MockResponse().setBody(
                """{"versionCode":${versionCode.get()},"versionName":"1.8.0","apkPath":"app.apk","sha256":"${"a".repeat(64)}"}""",
            )
        }
        servers += panelWithSubscription("support-url" to "https://t.example/support")
        compose.launchAtHome()
        compose.tap("Настройки")
        // The screen shows the stored activation code.
        compose.waitForText(CODE)
        compose.tap("Тёмная")
        // The theme choice is checked in storage, not only on screen.
        awaitUntil { runBlocking { settings.themeMode.first() } == ThemeMode.DARK }
        compose.waitForText("t.example/support")
        compose.tap("t.example/support")
        // The support link opens as a VIEW intent carrying the full URL.
        assertEquals("https://t.example/support", startedActivity(Intent.ACTION_VIEW)?.dataString)
        // Version 29 is not newer than the installed build, so the check reports that the latest
        // version is installed.
        compose.waitForText("Установлена последняя версия")
        versionCode.set(30)
        // With 30 now served, the manual check on the version row offers 1.8.0.
        compose.tap("Версия 1.7.8")
        compose.waitForText("Доступна версия 1.8.0 — загрузить")
        compose.tap("Выйти из профиля")
        // The second tap confirms leaving.
        compose.tap("Выйти")
        compose.waitForText("Ключ активации")
        // Leaving clears the stored activation code.
        assertNull(runBlocking { settings.activationCodeValue() })
    }

    // Home -> logs shows the lines written before it opened and those written while it is open.
    @Test fun logsShowEarlierAndLiveLines() {
        servers += panelWithSubscription()
        compose.launchAtHome()
        // Written before the log screen exists, so the screen must show it from the kept history.
        VpnLog.d("LogsTest", "before-open")
        compose.tap("Журнал подключения")
        compose.waitForText("D/LogsTest: before-open", substring = true)
        VpnLog.e("LogsTest", "while-open", IllegalStateException("boom"))
        // Errors appear as tag: message: exception simple name: exception message.
        compose.waitForText("E/LogsTest: while-open: IllegalStateException: boom", substring = true)
    }

    @Test fun statsNeedAccessSumPerAppWithinPeriodAndReportMissingService() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val vm = StatsViewModel(ctx)
        vm.refresh()
        // Without access, refresh finishes at once with nothing loaded, so no waiting is needed.
        vm.state.value.run { assertFalse(permissionGranted); assertFalse(loading); assertTrue(apps.isEmpty()) }

        usageAccess(AppOpsManager.MODE_ALLOWED)
        installApp("com.a", "Alpha", uid = 10200)
        // A second uid is mapped to the same package, so the rows for both uids merge under one
        // app.
        shadowOf(ctx.packageManager).setPackagesForUid(10201, "com.a")
        val t = System.currentTimeMillis() - 60_000
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, 10200, 100, 0, t)
        ShadowNetworkStatsManager.addStats(TYPE_MOBILE, 10200, 0, 50, t)
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, 10201, 25, 0, t)
        // This sample is two days old, outside the default period, so it is not counted.
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, 10200, 1_000, 0, t - 2 * day)
        // The removed-app and tethering buckets get their own labels. A uid with no package is
        // shown as UID plus its number.
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, NetworkStats.Bucket.UID_REMOVED, 300, 0, t)
        ShadowNetworkStatsManager.addStats(TYPE_WIFI, NetworkStats.Bucket.UID_TETHERING, 10, 0, t)
        ShadowNetworkStatsManager.addStats(TYPE_MOBILE, 12345, 5, 0, t)
        vm.refresh()
        awaitUntil { !vm.state.value.loading }
        // Rows are sorted by bytes, largest first. Alpha's 175 is 100 + 50 + 25, across both uids
        // and both network types, with receive and transmit added together.
        assertEquals(
            listOf("Удалённые приложения" to 300L, "Alpha" to 175L, "Режим модема" to 10L, "UID 12345" to 5L),
            vm.state.value.apps.map { it.label to it.bytes },
        )
        // The total is 300 + 175 + 10 + 5 = 490, without the two-day-old 1,000 bytes.
        assertEquals(490L, vm.state.value.totalBytes)

        // This context reports no network stats service, which the view model must turn into an
        // error message.
        val noService = StatsViewModel(object : ContextWrapper(ctx) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.NETWORK_STATS_SERVICE) null else super.getSystemService(name)
        })
        noService.refresh()
        awaitUntil { !noService.state.value.loading }
        assertEquals("Статистика трафика недоступна на этом устройстве", noService.state.value.error)
    }

    @Test fun routingSummaryCountsAppsInRussian() {
        val vm = SettingsViewModel(settings, UpdateRepository(ctx, OkHttpClient()))
        // Collecting it in the view model's scope keeps routingSummary updating as settings
        // change.
        vm.routingSummary.launchIn(vm.viewModelScope)
        fun expect(mode: RouteMode, count: Int, text: String) {
            runBlocking {
                settings.setSplitTunnelMode(mode)
                settings.setSplitTunnelPackages((1..count).map { "p$it" }.toSet())
            }
            awaitUntil { vm.routingSummary.value == text }
        }
        // Russian plural forms: 1 and 21 take the singular form, 3 takes the few form, and 11 and
        // 5 take the many form. Zero has its own wording in each mode.
        expect(RouteMode.ONLY_SELECTED, 0, "Ничего не выбрано")
        expect(RouteMode.ONLY_SELECTED, 1, "Только 1 приложение")
        expect(RouteMode.ONLY_SELECTED, 3, "Только 3 приложения")
        expect(RouteMode.ONLY_SELECTED, 11, "Только 11 приложений")
        expect(RouteMode.ONLY_SELECTED, 21, "Только 21 приложение")
        expect(RouteMode.ALL_EXCEPT_SELECTED, 5, "Все, кроме 5 приложений")
        expect(RouteMode.ALL_EXCEPT_SELECTED, 0, "Все приложения")
    }

    @Test fun logKeepsLast500LinesAndSanitizeMasksAddressesAndKeys() {
        // There are 501 writes against a 500-line cap, so the oldest line, fill-0, is dropped.
        repeat(501) { VpnLog.d("LogRule", "fill-$it") }
        val lines = VpnLog.lines.value
        assertEquals(500, lines.size)
        assertTrue(lines.any { it.endsWith("LogRule: fill-500") } && lines.none { it.endsWith("LogRule: fill-0") })
        // A 43-character run of letters, which must be masked as a key.
        val key = "A".repeat(43)
        // Masked items are the whole link, the UUID, IPv4 and bracketed IPv6 addresses with their
        // ports, a bare IPv6 address, a host with a port, and the key. geosite.dat, a file name
        // with no port, is kept.
        assertEquals(
            "link *** id *** ip *** v6 *** and *** host *** file geosite.dat key ***",
            VpnLog.sanitize(
                "link vless://u@h.example:443?x=1 id 123e4567-e89b-12d3-a456-426614174000 ip 10.0.0.1:443 " +
                    "v6 [2001:db8::1]:8443 and fe80::1 host api.example.com:443 file geosite.dat key $key",
            ),
        )
    }
}
