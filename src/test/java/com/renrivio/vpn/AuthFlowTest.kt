/*
 * Drives the sign-in paths end to end under Robolectric against a MockWebServer that plays the
 * panel admin API. Each test installs a handler through serve, which records every request before
 * answering. It then either launches MainActivity or builds WelcomeViewModel directly, and waits
 * for a screen text or a view-model state. Finally it checks the recorded requests and the values
 * written to the settings repository. Settings are reset before and after each test, so a code
 * stored by one test cannot send the next one straight to Home.
 */
package com.renrivio.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import com.renrivio.vpn.data.auth.PanelCredentialsCodec
import com.renrivio.vpn.data.auth.PasswordHash
import com.renrivio.vpn.ui.screens.welcome.WelcomeViewModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Panel admin API answers in its `response` wrapper (shared with AuthRulesTest). */
internal object AuthPanel {
    /**
     * A panel user object. A null description is put as JSONObject.NULL, because org.json's put
     * removes the key on a null value; this way the field is sent as an explicit JSON null.
     */
    fun user(id: Long, name: String, code: String, description: String?, status: String = "ACTIVE"): JSONObject =
        JSONObject().put("id", id).put("username", name).put("shortUuid", code)
            .put("description", description ?: JSONObject.NULL).put("status", status)
            .put("subscriptionUrl", "http://127.0.0.1:18080/api/sub/$code")

    fun ok(body: Any): MockResponse = MockResponse().setBody(JSONObject().put("response", body).toString())

    /**
     * A list page: the users array plus a total equal to the number of users passed.
     */
    fun list(vararg users: JSONObject): MockResponse =
        ok(JSONObject().put("users", JSONArray(users.toList())).put("total", users.size))

    val missing: MockResponse get() = MockResponse().setResponseCode(404)
}

/** Signing in, as the app joins it: Welcome -> restore / create / login / invite -> Home. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: App = ApplicationProvider.getApplicationContext()
    private val settings get() = app.component.settingsRepositoryProvider.get()
    /**
     * A thread-safe list, because MockWebServer calls the handler on its own thread while the test
     * thread reads the list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private var panel: MockWebServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() { TestServers.resetSettings(app) }

    @After fun tearDown() {
        TestServers.resetSettings(app)
        scenario?.close()
        panel?.shutdown()
    }

    /**
     * Each call replaces panel, and tearDown only shuts down the latest server.
     */
    private fun serve(handler: (RecordedRequest) -> MockResponse) {
        panel = TestServers.panel { requests += it; handler(it) }
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** No screen to wait on: run the main looper (where viewModelScope runs) until the view model gets there. */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline is 20 seconds, counted in nanoseconds.
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            // Robolectric's paused main looper only runs posted work when idled, so each spin
            // drains it. The yield gives the server thread a chance to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.yield()
        }
    }

    /**
     * Catches every admin call: by-username and by-short-uuid lookups, list queries and POST or
     * PATCH all start with /api/users.
     */
    private fun adminCalls() = requests.filter { it.path!!.startsWith("/api/users") }

    @Test fun openAppRestoresDeviceProfileFromPanel() {
        // Only by-username lookups find a user, who is named after the requested username; any
        // other path gets a 404.
        serve { req ->
            val name = req.path!!.substringAfter("/api/users/by-username/", "")
            if (name.isEmpty()) AuthPanel.missing else AuthPanel.ok(AuthPanel.user(5, name, "RESTORED00000005", null))
        }
        launch()
        waitFor("Подключение")
        // single() fails if the restore made more than one admin call. The looked-up name must
        // have the pr_ plus 16 hex form and is what settings keep as the username.
        val lookup = adminCalls().single()
        val name = lookup.path!!.substringAfterLast('/')
        assertTrue(name, Regex("pr_[0-9a-f]{16}").matches(name))
        assertEquals("Bearer ${TestServers.ADMIN_TOKEN}", lookup.getHeader("Authorization"))
        runBlocking {
            assertEquals("RESTORED00000005", settings.activationCodeValue())
            assertEquals(name, settings.usernameValue())
        }
    }

    @Test fun openAppWithStoredKeyGoesHomeWithoutPanelLookup() {
        serve { AuthPanel.missing }
        // With a code already stored, Welcome skips the restore, so the 404 handler is never
        // asked.
        runBlocking { settings.setActivationCode("STOREDKEY0000001") }
        launch()
        waitFor("Подключение")
        assertTrue(adminCalls().isEmpty())
    }

    @Test fun createProfileFindsOrCreatesThePanelUser() {
        val created = ConcurrentHashMap<String, JSONObject>()
        // A stateful fake: POST records the new user under its username, and by-username lookups
        // return it. The first lookup therefore gets a 404 and the second finds the created user.
        serve { req ->
            when {
                req.method == "POST" && req.path == "/api/users" -> {
                    // The recorded body is an okio Buffer that reading consumes. Cloning it leaves
                    // the original intact for the second read at the assertions.
                    val body = JSONObject(req.body.clone().readUtf8())
                    val user = AuthPanel.user(9, body.getString("username"), "CREATED000000009", null)
                    created[body.getString("username")] = user
                    AuthPanel.ok(user)
                }
                else -> created[req.path!!.substringAfter("/api/users/by-username/")]?.let(AuthPanel::ok)
                    ?: AuthPanel.missing
            }
        }
        val c = app.component
        val vm = WelcomeViewModel(c.provisioningRepositoryProvider.get(), c.settingsRepositoryProvider.get())
        // Waits for the initial restore lookup to end. Its 404 must leave auto-creation offered
        // and the profile not ready.
        idleUntil { !vm.state.value.restoring }
        assertTrue(vm.state.value.canAutoCreate && !vm.state.value.ready)
        vm.createProfile()
        idleUntil { vm.state.value.ready }
        val post = adminCalls().single { it.method == "POST" }
        val body = JSONObject(post.body.clone().readUtf8())
        assertEquals("ACTIVE", body.getString("status"))
        runBlocking {
            assertEquals("CREATED000000009", settings.activationCodeValue())
            assertEquals(body.getString("username"), settings.usernameValue())
            // A second run finds the user it made instead of creating a duplicate.
            assertEquals("CREATED000000009", c.provisioningRepositoryProvider.get().ensureProfile().getOrThrow().shortUuid)
        }
        // Exactly one POST across both the view-model run and the direct ensureProfile call.
        assertEquals(1, adminCalls().count { it.method == "POST" })
    }

    @Test fun signInWithLoginAndPassword() {
        // alice's description holds an encoded login and password hash. The INVITE user listed
        // beside her has no login, so the match can only be alice.
        val alice = AuthPanel.user(7, "pr_alice", "ALICECODE0000007", PanelCredentialsCodec.format("alice", PasswordHash.create("s3cret-pass")))
        serve { req ->
            if (req.path!!.startsWith("/api/users?")) AuthPanel.list(AuthPanel.user(3, "pr_x", "XCODE00000000003", "INVITE"), alice)
            else AuthPanel.missing
        }
        launch()
        waitFor("Войти")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Вход в аккаунт")
        compose.waitForIdle()
        // The login is typed as Alice but stored as alice, which shows the lookup ignores case and
        // settings keep the panel's spelling.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Alice")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("s3cret-pass")
        // The same label is now the form's submit button; the first tap on it opened the form from
        // Welcome.
        compose.onNodeWithText("Войти").performClick()
        waitFor("Подключение")
        runBlocking {
            assertEquals("alice", settings.loginValue())
            assertEquals("ALICECODE0000007", settings.activationCodeValue())
            assertEquals("pr_alice", settings.usernameValue())
        }
    }

    @Test fun redeemScannedInviteAndCreateAccount() {
        val code = "AbCdEfGh12345678"
        val invite = AuthPanel.user(11, "pr_inv", code, "INVITE")
        serve { req ->
            when {
                // Answers the code lookup, the list query and the claiming PATCH. Each PATCH
                // returns the unchanged invite.
                req.path == "/api/users/by-short-uuid/$code" -> AuthPanel.ok(invite)
                req.path!!.startsWith("/api/users?") -> AuthPanel.list(invite)
                req.method == "PATCH" -> AuthPanel.ok(invite)
                else -> AuthPanel.missing
            }
        }
        launch()
        waitFor("Использовать код приглашения")
        compose.onNodeWithText("Использовать код приглашения").performClick()
        waitFor("Сканировать QR")
        compose.waitForIdle()
        compose.onNodeWithText("Сканировать QR").performClick()
        compose.waitForIdle()
        // The scan button starts the scanner for a result; the test takes that intent and hands
        // back a text result.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val scan = shadow.nextStartedActivityForResult.intent
            // The scanned text is a URL carrying the code in its c parameter next to another
            // parameter. The wait for the code below shows that the app pulls out just the code.
            shadow.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://i.example/?c=$code&x=1"))
        }
        waitFor(code)
        compose.onNodeWithText("Продолжить").performClick()
        waitFor("Создание аккаунта")
        compose.waitForIdle()
        compose.onNodeWithText(code).assertExists()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("bob")
        fields[1].performTextInput("bob-password")
        fields[2].performTextInput("bob-password")
        // Scrolls before clicking so the tap lands even if the button is off screen.
        compose.onNodeWithText("Создать аккаунт").performScrollTo().performClick()
        waitFor("Подключение")
        // The claim is one PATCH on user 11. Its description becomes the encoded login plus a hash
        // of the chosen password.
        val patch = JSONObject(adminCalls().single { it.method == "PATCH" }.body.clone().readUtf8())
        assertEquals(11L, patch.getLong("id"))
        val cred = PanelCredentialsCodec.parse(patch.getString("description"))!!
        assertEquals("bob", cred.login)
        assertTrue(PasswordHash.verify("bob-password", cred.hash))
        runBlocking {
            assertEquals("bob", settings.loginValue())
            assertEquals(code, settings.activationCodeValue())
        }
    }
}
