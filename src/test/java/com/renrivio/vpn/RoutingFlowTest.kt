/*
 * Drives split tunnelling and routing rules end to end. A mock panel serves a one-server
 * subscription, the Compose UI is operated through its visible Russian labels, and the settings
 * store is polled until changes land. Connecting from Home is caught as the started service
 * intent. That intent is either used to build the VPN service, so the shadowed builder records the
 * applied app lists, or read as JSON to check the routing section. RoutingSettingsKit holds the
 * setup shared with SettingsFlowTest: settings reset, a stored activation code, fake installed
 * apps and two wait helpers.
 */
package com.renrivio.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import com.renrivio.vpn.data.apps.InstalledAppsProvider
import com.renrivio.vpn.data.geo.GeoCatalog
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.SplitTunnelConfig
import com.renrivio.vpn.stubs.ShadowVpnServiceBuilder
import com.renrivio.vpn.ui.screens.routing.RoutingViewModel
import com.renrivio.vpn.vpn.RenrivioVpnService
import com.renrivio.vpn.vpn.VpnState
import com.renrivio.vpn.vpn.VpnStateBus
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Helpers shared by RoutingFlowTest and SettingsFlowTest. */
internal object RoutingSettingsKit {
    /**
     * This is the activation code launchAtHome stores, and the mock panel answers only at the path
     * built from it.
     */
    const val CODE = "code1"
    /**
     * Cast to App to reach its component graph.
     */
    val ctx: App get() = ApplicationProvider.getApplicationContext()
    /**
     * Resolved from the app component on every access.
     */
    val settings get() = ctx.component.settingsRepositoryProvider.get()
    fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())

    /** The panel: GET /api/sub/code1 gives one vless server ("Test") with the given extra headers. */
    fun panelWithSubscription(vararg headers: Pair<String, String>): MockWebServer = TestServers.panel { req ->
        if (req.path != "/api/sub/$CODE") MockResponse().setResponseCode(404)
        else MockResponse().setBody(b64("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:18080?type=tcp&security=none#Test\n"))
            .addHeader("subscription-userinfo", "upload=0; download=0; total=0; expire=0")
            .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
    }

    /** Stores an activation code so that Welcome goes straight to Home, then starts the app there. */
    fun ComposeTestRule.launchAtHome(): ActivityScenario<MainActivity> {
        // Resetting first means no code, rules or app choices from an earlier test remain.
        TestServers.resetSettings(ctx)
        // runBlocking makes the write finish before the activity starts and reads it.
        runBlocking { settings.setActivationCode(CODE) }
        // Resets the shared state bus, so Home does not open showing a connection from an earlier
        // test.
        VpnStateBus.update(VpnState.Disconnected)
        // Waiting for the server name Test means the subscription was fetched and shown before the
        // caller continues.
        return ActivityScenario.launch(MainActivity::class.java).also { waitForText("Test") }
    }

    /**
     * Waits up to 15 s for at least one node with the text. Exact matching is the default.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Acts on the first match only. runCatching lets the click go ahead even when scrolling to the
     * node fails, as it does for nodes without a scrollable parent.
     */
    fun ComposeTestRule.tap(text: String) =
        onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()

    /** Polls (running the main looper) until [done] holds. */
    fun awaitUntil(done: () -> Boolean) {
        // The deadline is fixed at 15 s, after which check throws IllegalStateException and fails
        // the test.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Idling the main looper on every round lets work posted there, such as view model and
            // Compose updates, run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time to progress.
            Thread.sleep(10)
        }
    }

    /** Installs an app with one launcher activity per name in [activities]. */
    fun installApp(pkg: String, label: String, uid: Int = 0, activities: List<String> = listOf("Main")) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // nonLocalizedLabel supplies the label without any string resources.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.uid = uid }
        })
        // A uid of 0 means no mapping. A non-zero uid is tied to the package, so per-uid data
        // resolves to this app.
        if (uid != 0) pm.setPackagesForUid(uid, pkg)
        activities.forEach {
            val c = ComponentName(pkg, "$pkg.$it")
            pm.addActivityIfNotPresent(c)
            // A MAIN/LAUNCHER filter makes the activity count as a launcher entry.
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}

/** Split tunnelling and routing rules: the screens, the view models, and what a connect applies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RoutingFlowTest {
    /**
     * The rule is empty because activities are started through ActivityScenario, not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by tests that need a panel, and shut down after each test.
     */
    private var panel: MockWebServer? = null

    @Before fun setUp() {
        TestServers.resetSettings(ctx)
        // Resetting the builder shadow means getLastEstablished only reports a tunnel built by
        // this test.
        ShadowVpnServiceBuilder.reset()
        VpnStateBus.update(VpnState.Disconnected)
    }

    @After fun tearDown() { TestServers.resetSettings(ctx); panel?.shutdown() }

    /** From Home: taps Connect with VPN consent held and returns the intent that starts the service. */
    private fun connectFromHome(): Intent {
        // A null prepare result means VPN consent is already held, so Connect starts the service
        // without the consent screen.
        ShadowVpnService.setPrepareResult(null)
        // Tapping the Home tab first makes this helper work from whichever screen the test left
        // open.
        compose.tap("Главная")
        compose.waitForText("Test")
        compose.tap("Подключить")
        var intent: Intent? = null
        // Each poll drains the started-service queue and keeps the first connect intent. The elvis
        // keeps an intent found on an earlier poll once the queue is empty.
        awaitUntil {
            intent = generateSequence { shadowOf(ctx).nextStartedService }
                .firstOrNull { it.action == RenrivioVpnService.ACTION_CONNECT } ?: intent
            intent != null
        }
        // awaitUntil returns only after intent was set, so !! cannot throw here.
        return intent!!
    }

    // Settings -> routing: mode, pick, Russian apps, search, reset; the service applies it at connect.
    @Test fun splitTunnelPerAppAppliedAtConnect() {
        // Three launchable apps are installed, and the expected final set holds all of them.
        installApp("ru.sber", "Сбер")
        installApp("ru.yandex.maps", "Карты")
        installApp("com.whatsapp", "WhatsApp")
        panel = panelWithSubscription()
        compose.launchAtHome()
        compose.tap("Настройки")
        compose.tap("Приложения через VPN")
        compose.waitForText("WhatsApp")
        // Switches to allow-list mode, where only the chosen apps use the VPN.
        compose.tap("Только выбранные")
        compose.tap("WhatsApp")
        // Choosing WhatsApp shows the reset action. Resetting clears the choice, and the wait
        // below confirms the action has gone.
        compose.tap("СБРОСИТЬ")
        compose.waitUntil { compose.onAllNodesWithText("СБРОСИТЬ").fetchSemanticsNodes().isEmpty() }
        // The shortcut selects the Russian apps, Сбер and Карты.
        compose.tap("Российские приложения")
        // The search field is the first node that accepts text. Typing whats filters Сбер out of
        // the list.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("whats")
        compose.waitUntil { compose.onAllNodesWithText("Сбер").fetchSemanticsNodes().isEmpty() }
        // Re-selects WhatsApp from the filtered list, bringing the choice to all three.
        compose.tap("WhatsApp")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        val chosen = setOf("ru.sber", "ru.yandex.maps", "com.whatsapp")
        // Checks the stored value, not just the screen, until both mode and packages are saved.
        awaitUntil { runBlocking { settings.splitTunnelValue() } == SplitTunnelConfig(RouteMode.ONLY_SELECTED, chosen) }
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back on Settings, the summary reflects the three chosen packages.
        compose.waitForText("Только 3 приложения")

        // Builds the service from the captured intent and delivers one start command, as the
        // system would after startService.
        val service = Robolectric.buildService(RenrivioVpnService::class.java, connectFromHome()).create().startCommand(0, 1)
        awaitUntil { ShadowVpnServiceBuilder.getLastEstablished() != null }
        val tun = ShadowVpnServiceBuilder.getLastEstablished()
        // In ONLY_SELECTED mode the tunnel gets exactly the chosen apps as its allow list and no
        // disallow list.
        assertEquals(chosen, tun.allowedApplications.toSet())
        assertNull(tun.disallowedApplications)
        // Destroying the service ends this test's tunnel.
        service.destroy()
    }

    // Own rules added and removed, the panel's rules shown with the unsupported one marked; the
    // connect config carries own rules first, then the panel's that this build supports.
    @Test fun routingRulesOwnAndPanelAppliedAtConnect() {
        // The real geo data files from the app's assets are copied into filesDir, so the catalog
        // knows which codes exist.
        for (name in listOf("geosite.dat", "geoip.dat")) {
            File("src/main/assets/$name").copyTo(File(ctx.filesDir, name), overwrite = true)
        }
        // Loads the codes before any rule is judged supported.
        runBlocking { GeoCatalog.warm(ctx) }
        // Three panel rules are defined, and netflix is the one expected to be unsupported.
        val header = """{"DirectSites":["geosite:ru","geosite:netflix"],"BlockIp":["geoip:cn"]}"""
        panel = panelWithSubscription("routing" to "happ://routing/add/" + b64(header))
        compose.launchAtHome()
        // Waits until the subscription's routing header has been stored as three panel rules.
        awaitUntil { runBlocking { settings.panelRoutingRulesValue() }.size == 3 }
        compose.tap("Настройки")
        compose.tap("Правила маршрутизации")
        compose.waitForText("netflix")
        // Exactly one panel rule carries the unsupported marker.
        assertEquals(1, compose.onAllNodesWithText("Не поддерживается в этой версии").fetchSemanticsNodes().size)
        // Adds bad.example as a block rule and example.org as a direct rule through the add
        // dialog.
        for ((value, target) in listOf("bad.example" to "Блокировать", "example.org" to "Напрямую")) {
            compose.tap("Добавить правило")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(value)
            compose.tap(target)
            compose.tap("Добавить")
            compose.waitForText(value)
        }
        // The first delete button belongs to bad.example, the first own rule added.
        compose.onAllNodesWithContentDescription("Удалить правило")[0].performClick()
        compose.waitUntil { compose.onAllNodesWithText("bad.example").fetchSemanticsNodes().isEmpty() }
        // Only example.org is left among the stored own rules.
        awaitUntil { runBlocking { settings.routingRulesValue() }.map { it.value } == listOf("example.org") }
        compose.onNodeWithContentDescription("Назад").performClick()

        // Reads the routing section straight from the config extra of the connect intent.
        val config = JSONObject(connectFromHome().getStringExtra(RenrivioVpnService.EXTRA_CONFIG)!!)
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // Each rule is shown as its first domain, or failing that its first ip entry, then > and
        // the outbound tag.
        val shown = (0 until rules.length()).map { i ->
            val r = rules.getJSONObject(i)
            (r.optJSONArray("domain") ?: r.getJSONArray("ip")).getString(0) + ">" + r.getString("outboundTag")
        }
        // Own rules come first, then the panel's rules in header order, without netflix. Only the
        // first three entries are checked.
        assertEquals(listOf("domain:example.org>direct", "geosite:ru>direct", "geoip:cn>block"), shown.take(3))
        // Neither the unsupported panel rule nor the deleted own rule appears anywhere in the
        // config.
        assertTrue(shown.none { "netflix" in it || "bad.example" in it })
    }

    @Test fun russianGroupToggleAddsMissingThenRemovesOnlyTheGroup() {
        // Starts with one group member and one unrelated package selected.
        runBlocking { settings.setSplitTunnelPackages(setOf("ru.a", "com.x")) }
        val vm = RoutingViewModel(settings, InstalledAppsProvider(ctx))
        // Waits until the initial load from settings and installed apps is done.
        awaitUntil { !vm.state.value.loading }
        // Not every group member is selected, so the toggle adds the missing ru.b.
        vm.togglePackages(setOf("ru.a", "ru.b"))
        assertEquals(setOf("ru.a", "ru.b", "com.x"), vm.state.value.selected)
        // Now the whole group is selected, so the toggle removes only the group and com.x stays.
        vm.togglePackages(setOf("ru.a", "ru.b"))
        assertEquals(setOf("com.x"), vm.state.value.selected)
        // The change is also written to storage.
        awaitUntil { runBlocking { settings.splitTunnelValue() }.packages == setOf("com.x") }
    }

    @Test fun installedAppsAreLaunchableOnesOnceSortedWithoutThisApp() {
        // com.b has two launcher activities yet must be listed once.
        installApp("com.b", "beta", activities = listOf("One", "Two"))
        installApp("com.a", "Alpha")
        // com.hidden has no launcher activity and must be left out.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.hidden"; applicationInfo = ApplicationInfo().apply { packageName = "com.hidden" }
        })
        val apps = runBlocking { InstalledAppsProvider(ctx).load() }
        // Apps are sorted by label, so Alpha comes before beta.
        assertEquals(listOf("com.a", "com.b"), apps.map { it.packageName })
        assertEquals(listOf("Alpha", "beta"), apps.map { it.label })
    }

    @Test fun serviceRoutingKeepsThisAppOutAndSkipsMissingApps() {
        installApp("com.installed", "Installed")
        ShadowVpnService.setPrepareResult(null)
        // Each call starts from a fresh builder shadow and builds the service for one mode and
        // package set with an empty JSON config. It returns the tunnel that was established.
        fun establish(mode: RouteMode, vararg pkgs: String): ShadowVpnServiceBuilder.Established {
            ShadowVpnServiceBuilder.reset()
            val intent = RenrivioVpnService.connectIntent(ctx, "{}", SplitTunnelConfig(mode, pkgs.toSet()))
            val service = Robolectric.buildService(RenrivioVpnService::class.java, intent).create().startCommand(0, 1)
            awaitUntil { ShadowVpnServiceBuilder.getLastEstablished() != null }
            service.destroy()
            return ShadowVpnServiceBuilder.getLastEstablished()
        }
        val own = ctx.packageName
        // In exclude mode this app is put first on the disallow list, and the uninstalled package
        // is skipped.
        establish(RouteMode.ALL_EXCEPT_SELECTED, "com.missing", "com.installed", own).run {
            assertEquals(listOf(own, "com.installed"), disallowedApplications)
            assertNull(allowedApplications)
        }
        // In allow mode, both this app and the uninstalled package are removed from the allow
        // list.
        establish(RouteMode.ONLY_SELECTED, own, "com.installed", "com.missing").run {
            assertEquals(listOf("com.installed"), allowedApplications)
            assertNull(disallowedApplications)
        }
        // An empty allow list is not passed on. Only this app is disallowed instead, so every
        // other app still goes through the tunnel.
        assertEquals(listOf(own), establish(RouteMode.ONLY_SELECTED).disallowedApplications)
    }
}
