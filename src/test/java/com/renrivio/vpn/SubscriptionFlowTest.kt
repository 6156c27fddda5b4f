/*
 * Drives the subscription screens of MainActivity under Robolectric against a local mock panel,
 * and also calls the settings and subscription repositories directly. Each test starts from an
 * emptied settings store, which is cleared again afterwards. A test that needs the panel keeps its
 * MockWebServer in panel so that tearDown can shut it down. UI steps wait for exact on-screen text
 * with a 15-second limit instead of sleeping. The repository tests run inside runBlocking and
 * compare the failed Result's message with the exact user-facing string.
 */
package com.renrivio.vpn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.vpn.data.model.RouteMatchType
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Activating a key and the subscription on Home, and the repository / client / settings rules under them. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionFlowTest {
    /**
     * An empty rule hosts no activity of its own: tests launch MainActivity through
     * ActivityScenario, and the rule then finds that activity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These are getters rather than stored values, so each access asks the component's provider
     * again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val settings get() = app.component.settingsRepositoryProvider.get()
    private val subscriptions get() = app.component.subscriptionRepositoryProvider.get()
    /**
     * Set only by tests that start a panel; it stays null otherwise, so tearDown shuts down only a
     * server that was actually started.
     */
    private var panel: MockWebServer? = null

    /**
     * The store is cleared on both sides of a test: before, so no value leaks in from another test
     * in the same process; after, so writes started during the test finish.
     */
    @Before fun setUp() { TestServers.resetSettings(app) }
    @After fun tearDown() { TestServers.resetSettings(app); panel?.shutdown() }

    /**
     * Produces standard padded Base64 of the string's UTF-8 bytes. It is used both for
     * subscription bodies and for the base64: header values.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * Builds a VLESS link to loopback. The fragment is the server name that tests look for on
     * screen, and the port lets a test point the latency probe at a socket it controls.
     */
    private fun link(port: Int, name: String) = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?type=tcp#$name"
    private fun ok(body: String) = MockResponse().setBody(body)
    /**
     * Passes once at least one node shows exactly this text. fetchSemanticsNodes returns an empty
     * list rather than throwing while nothing matches.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A wrong key is rejected without touching the stored key. A valid key padded with spaces is
     * then trimmed, stored and loads its own servers, and the old username is cleared.
     */
    @Test fun activateNewKeyFromSettings() {
        // Only the two known keys are answered; WRONG and every other path get 404, which the app
        // reports as Код активации не найден (see panelErrorMessages).
        panel = TestServers.panel { req ->
            when (req.path) {
                "/api/sub/OLD" -> ok(link(443, "Oslo"))
                "/api/sub/NEW-KEY" -> ok(link(443, "Tokyo"))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Seeds a previous activation so that Home opens on Oslo; the username exists only so the
        // test can check that activating a new key drops it.
        runBlocking { settings.setActivationCode("OLD"); settings.setUsername("old-user") }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Oslo")
        compose.onNodeWithText("Настройки").performClick()
        waitFor("Сменить ключ")
        compose.onNodeWithText("Сменить ключ").performClick()
        waitFor("Введите ключ")
        // force=true: the stored key is neither filled in nor taken as activated.
        compose.onNode(hasSetTextAction()).performTextInput("WRONG")
        compose.onNodeWithText("Активировать").performClick()
        waitFor("Код активации не найден")
        // The failed attempt must leave the stored key as it was.
        assertEquals("OLD", runBlocking { settings.activationCodeValue() })

        // The field still holds WRONG, so its text is replaced rather than appended to. The spaces
        // must be trimmed before the key reaches the request path; otherwise the request would
        // miss /api/sub/NEW-KEY and fall into the 404 branch.
        compose.onNode(hasSetTextAction()).performTextReplacement("  NEW-KEY  ")
        compose.onNodeWithText("Активировать").performClick()
        waitFor("Tokyo")
        assertEquals("NEW-KEY", runBlocking { settings.activationCodeValue() })
        // The old username is cleared rather than carried over, and the key dialog is gone.
        assertNull(runBlocking { settings.usernameValue() })
        assertTrue(compose.onAllNodesWithText("Введите ключ").fetchSemanticsNodes().isEmpty())
    }

    /**
     * Checks that Home shows the metadata from the panel's headers, lets the user switch servers
     * and measures latency against the chosen one. It also checks that the choice survives a
     * manual refresh.
     */
    @Test fun homeShowsSubscriptionChoosesServerAndMeasuresLatency() {
        // listening stays open to accept the probe. closedPort comes from a socket that is closed
        // at once, so Berlin points at a port where nothing listens.
        val listening = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val closedPort = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // Epoch seconds; the expected date text below multiplies it by 1000 for Date and formats
        // it in the default locale.
        val expire = 4_102_444_800L
        // Counts panel requests. The first response announces Плановые работы and every later one
        // Работы завершены, so the new announcement proves that the refresh really fetched again.
        var calls = 0
        panel = TestServers.panel {
            calls++
            ok(b64(link(closedPort, "Berlin") + "\n" + link(listening.localPort, "Amsterdam")))
                .addHeader("subscription-userinfo", "upload=536870912; download=1610612736; total=10737418240; expire=$expire")
                .addHeader("profile-title", "base64:" + b64("Семейный"))
                .addHeader("announce", "base64:" + b64(if (calls == 1) "Плановые работы" else "Работы завершены"))
        }
        runBlocking { settings.setActivationCode("CODE") }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Berlin")
        // Used traffic is upload plus download: 536870912 + 1610612736 = 2147483648 bytes,
        // expected as 2.0 ГБ. The total of 10737418240 is expected as из 10.0 ГБ, so sizes are
        // read in units of 1024³ bytes.
        for (text in listOf("Семейный", "АКТИВНА", "2.0 ГБ", "из 10.0 ГБ", "Плановые работы",
            "Действует до " + SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expire * 1000)))) {
            compose.onNodeWithText(text).assertExists()
        }

        // Tapping the shown server, Berlin, is expected to open the list that offers Amsterdam,
        // the entry with a live listener.
        compose.onNodeWithText("Berlin").performClick()
        waitFor("Amsterdam")
        compose.onNodeWithText("Amsterdam").performClick()
        // The whole text must be digits followed by " ms", for example 42 ms; a string that merely
        // contains such a part does not match.
        val measured = SemanticsMatcher("latency in ms") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d+ ms").matches(it.text) }
        }
        compose.waitUntil(15_000) { compose.onAllNodes(measured).fetchSemanticsNodes().isNotEmpty() }
        // The probe's connection waits in the listen backlog. accept takes it, and the 5-second
        // timeout makes the test fail instead of hang if no connection ever arrived.
        listening.soTimeout = 5_000
        listening.accept().close() // the probe really connected to the chosen server
        listening.close()
        // After Amsterdam is chosen, Berlin is no longer shown anywhere.
        assertTrue(compose.onAllNodesWithText("Berlin").fetchSemanticsNodes().isEmpty())

        // The refresh replaces the announcement. Exactly two requests mean one load at launch plus
        // one for the refresh, with no extra fetch when a server is chosen.
        compose.onNodeWithText("ОБНОВИТЬ").performClick()
        waitFor("Работы завершены")
        assertEquals(2, calls)
        compose.onNodeWithText("Amsterdam").assertExists() // the choice survives the refresh
    }

    /**
     * The handler answers with the status taken from the last path segment, so the activation code
     * doubles as the status code: load("404", base) receives a 404.
     */
    @Test fun panelErrorMessages() = runBlocking {
        panel = TestServers.panel { req -> MockResponse().setResponseCode(req.path!!.substringAfterLast('/').toInt()) }
        val base = BuildConfig.PANEL_URL
        val expected = mapOf(
            "404" to "Код активации не найден",
            "401" to "Код активации недействителен или доступ заблокирован",
            "403" to "Код активации недействителен или доступ заблокирован",
            "429" to "Слишком много запросов. Попробуйте позже.",
            "503" to "Панель временно недоступна (ошибка 503)",
            "418" to "Панель вернула ошибку 418",
        )
        for ((code, message) in expected) {
            // The code is also the assertion message, so a failure names the status that was
            // mapped wrongly.
            assertEquals(code, message, subscriptions.load(code, base).exceptionOrNull()?.message)
        }
        // Invalid panel addresses are rejected before any request is made: here a non-http scheme
        // and no address at all. The panel's request count stays unchanged.
        val requests = panel!!.requestCount
        assertEquals("Некорректный адрес панели", subscriptions.load("1", "ftp://127.0.0.1").exceptionOrNull()?.message)
        assertEquals("Некорректный адрес панели", subscriptions.load("1", null).exceptionOrNull()?.message)
        assertEquals(requests, panel!!.requestCount)
        // A port freed at once refuses the connection, which is expected to give the no-connection
        // message rather than an HTTP error.
        val closedPort = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(
            "Нет связи с панелью. Проверьте интернет.",
            subscriptions.load("1", "http://127.0.0.1:$closedPort").exceptionOrNull()?.message,
        )
    }

    /**
     * Setters trim their input, store a blank value as absent and cap the chat name.
     */
    @Test fun settingsTrimAndBlankRemoves() = runBlocking {
        val s = settings
        s.setActivationCode("  K-1 ")
        // Besides the spaces, this URL has a trailing slash that must be dropped.
        s.setPanelUrl(" http://127.0.0.1:9/ ")
        s.setSubscriptionUrl(" https://sub.example/x ")
        s.setSupportUrl(" https://t.example ")
        s.setChatName("  " + "я".repeat(70))
        assertEquals("K-1", s.activationCodeValue())
        assertEquals("http://127.0.0.1:9", s.panelUrl.first())
        assertEquals("https://sub.example/x", s.subscriptionUrl.first())
        assertEquals("https://t.example", s.supportUrlValue())
        // Two spaces plus 70 characters come back as exactly 64. Trimming happens before the cut:
        // cutting first would keep two spaces and 62 letters, which trim to 62.
        assertEquals("я".repeat(64), s.chatNameValue())
        // setFallbackDeviceId returns the value it stored, already trimmed.
        assertEquals("id", s.setFallbackDeviceId(" id "))

        s.setActivationCode("   ")
        // " / " is empty once trimmed and stripped of its slash, so the panel URL is cleared like
        // the other blank values; a null support URL clears too.
        s.setPanelUrl(" / ")
        s.setSubscriptionUrl(" ")
        s.setSupportUrl(null)
        s.setChatName(" ")
        s.setLastConfig("  ")
        assertNull(s.activationCodeValue())
        // With no stored panel URL the flow falls back to the build's default rather than to null.
        assertEquals(BuildConfig.PANEL_URL, s.panelUrl.first())
        assertNull(s.subscriptionUrl.first())
        assertNull(s.supportUrlValue())
        assertNull(s.chatNameValue())
        assertNull(s.lastConfigValue())

        // The same rules apply to all three values at once: the blank username becomes null.
        s.setProvisionedProfile(" C-2 ", "  ", " https://sub.example/y ")
        assertEquals(listOf("C-2", null, "https://sub.example/y"),
            listOf(s.activationCodeValue(), s.usernameValue(), s.subscriptionUrl.first()))
    }

    /**
     * Covers the main SubscriptionRepository paths: no stored code, percent-encoding of the code,
     * and routing and support headers saved into settings. It also covers stale routing rules
     * being removed, a body holding only remarks, and a body with nothing usable.
     */
    @Test fun subscriptionRepositoryBranches() = runBlocking {
        // The last path segment is base64 JSON. Its DirectSites entry geosite:ru is expected to
        // come back as one GEOSITE rule with the value ru.
        val routing = "happ://routing/onadd/" + b64("""{"DirectSites":["geosite:ru"]}""")
        // /api/sub/a%20b%2Bc matches only if " a b+c " is trimmed and then percent-encoded, with
        // the space as %20 and the plus as %2B.
        panel = TestServers.panel { req ->
            when (req.path) {
                "/api/sub/a%20b%2Bc" -> ok(link(443, "One")).addHeader("routing", routing).addHeader("support-url", "https://t.example/s")
                "/api/sub/plain" -> ok(link(443, "Two"))
                "/api/sub/remarks" -> ok("Подписка приостановлена")
                else -> ok("<html>nothing</html>")
            }
        }
        val repo = subscriptions
        // With no code stored, loadCurrent fails before sending anything.
        assertEquals("Код активации не задан", repo.loadCurrent().exceptionOrNull()?.message)
        assertEquals(0, panel!!.requestCount)

        settings.setActivationCode(" a b+c ")
        // The trailing slash must not lead to a doubled slash in the path, which the handler's
        // exact match would reject.
        settings.setPanelUrl(BuildConfig.PANEL_URL + "/")
        val snapshot = repo.loadCurrent().getOrThrow()
        assertEquals(listOf("One"), snapshot.servers.map { it.name })
        assertEquals(listOf(RouteMatchType.GEOSITE to "ru"), settings.panelRoutingRulesValue().map { it.type to it.value })
        assertEquals("https://t.example/s", settings.supportUrlValue())

        // A later subscription without a routing header drops the stored panel rules.
        repo.load("plain", BuildConfig.PANEL_URL).getOrThrow()
        assertTrue(settings.panelRoutingRulesValue().isEmpty())

        // A plain-text body with no links is taken as remarks: the call succeeds with an empty
        // server list.
        val remarks = repo.load("remarks", BuildConfig.PANEL_URL).getOrThrow()
        assertTrue(remarks.servers.isEmpty())
        assertEquals("Подписка приостановлена", remarks.meta.remarks)
        // The handler's fallback HTML body has no links; instead of remarks it yields this error.
        assertEquals(
            "Для этого кода нет доступных подключений. Проверьте срок действия и статус подписки.",
            repo.load("empty", BuildConfig.PANEL_URL).exceptionOrNull()?.message,
        )
    }
}
