/*
 * Exercises the More tab, the user support chat, the Admin tab and an admin chat thread through
 * MainActivity, with one MockWebServer acting as both the panel API and the chat server. launch
 * installs per-test routes ahead of a default that serves the Base64 subscription for CODE with a
 * support-url header. It logs every request into calls as one string, which assertions match by
 * prefix or suffix. launchAtTab stores CODE so Welcome goes to Home. launchAdmin also sets the
 * admin ANDROID_ID and serves a users list and a thread that the routes change in place.
 */
package com.renrivio.vpn

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.vpn.data.auth.PanelCredentialsCodec
import com.renrivio.vpn.data.auth.PasswordHash
import java.util.Base64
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
import org.robolectric.shadows.ShadowToast

/**
 * The More tab, the support chat, the Admin tab and an admin thread, driven through MainActivity.
 * Default screen on purpose: under the w411dp-h891dp-xxhdpi qualifiers Robolectric never lets the password
 * dialog (a dialog window with text fields) get idle.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAdminFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val settings get() = app.component.settingsRepositoryProvider.get()
    private var server: MockWebServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    /** Every request the panel/chat server saw: "METHOD path authorization body". */
    private val calls = CopyOnWriteArrayList<String>()

    @Before fun setUp() {
        TestServers.resetSettings(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() { TestServers.resetSettings(app);
        scenario?.close()
        server?.shutdown()
    }

    private fun ok(json: Any) = MockResponse().setBody(json.toString())
    /**
     * Panel answers are wrapped in a response object; chat answers use ok directly.
     */
    private fun panel(value: Any) = ok(JSONObject().put("response", value))
    private fun user(id: Long, name: String, code: String, description: String?) =
        JSONObject().put("id", id).put("username", name).put("shortUuid", code).put("description", description ?: JSONObject.NULL)
    private fun message(id: Int, author: String, body: String) =
        JSONObject().put("id", id).put("author", author).put("body", body).put("createdAt", "2025-01-02T10:0${id}:00Z")
    private fun waitFor(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks for absence at once, without waiting. It only means something after a waitFor on
     * content rendered from the same data.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Starts the panel/chat server ([routes] first, then the subscription, else 404) and MainActivity. */
    private fun launch(routes: (RecordedRequest, String) -> MockResponse? = { _, _ -> null }) {
        server = TestServers.panel { req ->
            val body = req.body.readUtf8()
            // A request without Authorization is logged with the word null in that slot, which the
            // chat assertions rely on.
            calls += "${req.method} ${req.path} ${req.getHeader("Authorization")} $body"
            // A route that returns null falls through to the subscription or to a 404.
            routes(req, body) ?: if (req.path == "/api/sub/$CODE") {
                ok(SUB).addHeader("support-url", "https://help.example")
            } else {
                MockResponse().setResponseCode(404)
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** With a stored activation code Welcome goes straight to Home; then the bottom-bar [tab] is opened. */
    private fun launchAtTab(tab: String, routes: (RecordedRequest, String) -> MockResponse?) {
        runBlocking { settings.setActivationCode(CODE) }
        launch(routes)
        waitFor("Главная")
        compose.onNodeWithText(tab).performClick()
    }

    @Test fun moreOpensLinksChangesPasswordAndOpensChat() {
        // A var so the PATCH route can replace it; later by-short-uuid lookups then return the new
        // password hash.
        var description = PanelCredentialsCodec.format("alice", PasswordHash.create("old-pass-1"))
        launchAtTab("Прочее") { req, body ->
            when {
                req.path == "/api/users/by-short-uuid/$CODE" -> panel(user(5, "u5", CODE, description))
                req.method == "PATCH" && req.path == "/api/users" -> {
                    description = JSONObject(body).getString("description")
                    panel(user(5, "u5", CODE, description))
                }
                else -> null
            }
        }
        // Checked right away. This test does not set the admin ANDROID_ID that launchAdmin sets.
        assertTrue("no Admin tab on a non-admin device", gone("Админ"))
        compose.onNodeWithText("Личный кабинет").performClick()
        // The personal-account row opens a view intent for the portal address.
        assertEquals("https://portal.example", shadowOf(app).nextStartedActivity.dataString)
        // The site row follows the support-url header of the subscription.
        waitFor("help.example")
        compose.onNodeWithText("Сайт").performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://help.example", site.action to site.dataString)

        compose.onNodeWithText("Сменить пароль").performClick()
        compose.onNodeWithText("Текущий пароль").performTextInput("wrong-pass")
        compose.onNodeWithText("Новый пароль").performTextInput("new-pass-12")
        compose.onNodeWithText("Повтор пароля").performTextInput("new-pass-12")
        compose.onNodeWithText("Сменить").performClick()
        // A wrong current password is caught on the device: the error shows and no PATCH is sent.
        waitFor("Текущий пароль неверен")
        assertTrue(calls.none { it.startsWith("PATCH") })
        // Replaces the wrong text rather than appending to it.
        compose.onNodeWithText("Текущий пароль").performTextReplacement("old-pass-1")
        compose.onNodeWithText("Сменить").performClick()
        waitFor("Пароль изменён")
        // The PATCH route saved the new description, so parsing it checks that the login was kept
        // and the hash matches the new password.
        val stored = PanelCredentialsCodec.parse(description)!!
        assertEquals("alice", stored.login)
        assertTrue(PasswordHash.verify("new-pass-12", stored.hash))
        compose.onNodeWithText("Готово").performClick()

        // Scrolls first because the row may be off screen. With no chat name stored, the chat
        // opens on the name prompt.
        compose.onNodeWithText("Чат с администратором").performScrollTo().performClick()
        waitFor("Как вас представить")
    }

    @Test fun supportChatFromWelcomeSavesNameSendsAndPolls() {
        val thread = JSONArray()
        launch { req, body ->
            if (req.path!!.startsWith("/threads/")) synchronized(thread) {
                // A POST appends the sent body as a user message with the next id. Every thread
                // request answers with the full list.
                if (req.method == "POST") thread.put(message(thread.length() + 1, "user", JSONObject(body).getString("body")))
                ok(JSONObject().put("messages", thread))
            } else null
        }
        // No stored code: the profile restore finds nothing (404) and Welcome offers the chat.
        waitFor("ЧАТ С АДМИНИСТРАТОРОМ", 20_000)
        compose.onNodeWithText("ЧАТ С АДМИНИСТРАТОРОМ").performClick()
        waitFor("Как вас представить")
        // The name is typed with spaces around it and saved trimmed, as the assertion below shows.
        compose.onNode(hasSetTextAction()).performTextInput("  Иван ")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Напишите первым — администратор ответит здесь же.")
        assertEquals("Иван", runBlocking { settings.chatNameValue() })

        compose.onNode(hasSetTextAction()).performTextInput("Не работает VPN")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Не работает VPN")
        val threadId = runBlocking { settings.chatThreadId() }
        val post = calls.single { it.startsWith("POST") }
        // The user's chat post carries no Authorization header, and its path uses the thread id
        // the app stored in settings.
        assertTrue(post, post.startsWith("POST /threads/$threadId/messages null "))
        val sent = JSONObject(post.substringAfter("null "))
        assertEquals("Иван" to "Не работает VPN", sent.getString("name") to sent.getString("body"))

        // A reply that arrives later is picked up by the 4 s polling.
        synchronized(thread) { thread.put(message(thread.length() + 1, "admin", "Перезапустите приложение")) }
        // Advances the Compose test clock by one 4 s polling interval, so the poll fetches the
        // admin reply added above.
        compose.mainClock.advanceTimeBy(4_000)
        waitFor("Перезапустите приложение")
    }

    // ── Admin ─────────────────────────────────────────────────────────────────────────────────

    private val users = mutableListOf(user(7, "pr_old0001", "OLDCODE", "INVITE"), user(8, "bob", "BOBCODE", "bob:x"))
    /**
     * Seeded with one user message, so the admin thread starts at a count of one; the reply route
     * appends to it.
     */
    private val adminThread = JSONArray().put(message(1, "user", "Помогите"))

    /** The admin device on a panel with one unused invite, one claimed user and one chat thread. */
    private fun launchAdmin() {
        // Setting ANDROID_ID to the admin id before launch makes the app treat this device as the
        // admin device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, TestServers.ADMIN_ANDROID_ID)
        launchAtTab("Админ") { req, body ->
            val path = req.path!!
            // All routing runs under the users lock, which also serialises the changes to
            // adminThread.
            synchronized(users) {
                when {
                    // The thread list is only served with the admin bearer token; anything else
                    // gets a 401.
                    path == "/admin/threads" ->
                        if (req.getHeader("Authorization") != "Bearer ${TestServers.ADMIN_TOKEN}") MockResponse().setResponseCode(401)
                        else ok(JSONObject().put("threads", JSONArray().put(JSONObject().put("threadId", "t-1").put("name", "Пётр")
                            .put("lastMessage", "Помогите").put("lastAuthor", "user").put("lastAt", "2025-01-02T10:01:00Z").put("total", 1))))
                    path == "/threads/t-1/messages" -> ok(JSONObject().put("messages", adminThread))
                    // A reply containing Сломано gets a 503 so the failure path can be tested; any
                    // other reply is appended as an admin message.
                    path == "/admin/threads/t-1/messages" -> if (body.contains("Сломано")) MockResponse().setResponseCode(503) else {
                        adminThread.put(message(adminThread.length() + 1, "admin", JSONObject(body).getString("body")))
                        ok("{}")
                    }
                    path.startsWith("/api/users?") -> panel(JSONObject().put("users", JSONArray(users)).put("total", users.size))
                    path == "/api/users" && req.method == "POST" -> {
                        val json = JSONObject(body)
                        // A created user gets id 9 and code NEWCODE and is added to users, so the
                        // next list query includes it.
                        panel(user(9, json.getString("username"), "NEWCODE", json.getString("description")).also { users += it })
                    }
                    req.method == "DELETE" -> {
                        // Removes the user whose id ends the DELETE path; an unknown id removes
                        // nothing.
                        users.removeAll { path == "/api/users/${it.getLong("id")}" }
                        panel(JSONObject())
                    }
                    else -> null
                }
            }
        }
        waitFor("Администрирование")
    }

    @Test fun adminCreatesCopiesSharesAndDeletesInvitesAndListsChats() {
        launchAdmin()
        waitFor("OLDCODE")
        // bob's description holds credentials, so only OLDCODE counts as a pending invite.
        assertTrue("claimed users are not pending invites", gone("BOBCODE"))
        waitFor("Пётр")
        compose.onNodeWithText("НОВОЕ").assertExists()
        compose.onNodeWithText(BuildConfig.ADMIN_DEVICE).assertExists()

        compose.onNodeWithText("Создать код приглашения").performClick()
        // NEWCODE is shown on two nodes after creation, so the wait checks for exactly two.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("NEWCODE").fetchSemanticsNodes().size == 2 }
        val create = calls.single { it.startsWith("POST /api/users ") }
        // The create POST carries the admin token and an INVITE description.
        assertTrue(create, create.contains("Bearer ${TestServers.ADMIN_TOKEN}") && create.contains("\"description\":\"INVITE\""))
        compose.onNodeWithContentDescription("QR-код приглашения").assertExists()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        compose.onNodeWithText("Скопировать код").performScrollTo().performClick()
        assertEquals("NEWCODE", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Код скопирован", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("NEWCODE", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Tapping a pending code copies it to the clipboard.
        compose.onNodeWithText("OLDCODE").performScrollTo().performClick()
        assertEquals("OLDCODE", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Pending invites are newest first: NEWCODE (id 9), then OLDCODE (id 7).
        compose.onAllNodesWithText("УДАЛИТЬ")[1].performScrollTo().performClick()
        // Confirms the deletion; the row button only asks.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { gone("OLDCODE") }
        // The DELETE targets id 7, the OLDCODE user, and carries the admin token.
        assertTrue(calls.any { it.startsWith("DELETE /api/users/7 Bearer ${TestServers.ADMIN_TOKEN}") })
    }

    @Test fun adminThreadShowsMessagesAndSendsReply() {
        launchAdmin()
        waitFor("Пётр")
        compose.onNodeWithText("Пётр").performScrollTo().performClick()
        // The message count label reflects the single seeded message.
        waitFor("1 сообщ.")
        compose.onNodeWithText("Помогите").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Уже чиним")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("2 сообщ.")
        compose.onNodeWithText("Уже чиним").assertExists()
        val reply = calls.single { it.startsWith("POST /admin/threads/t-1/messages") }
        // Admin replies carry the admin token and a body that holds only the text.
        assertTrue(reply, reply.endsWith("Bearer ${TestServers.ADMIN_TOKEN} {\"body\":\"Уже чиним\"}"))

        // A failed reply stays shown after the next poll reloads the thread.
        compose.onNode(hasSetTextAction()).performTextInput("Сломано")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Чат временно недоступен (ошибка 503)")
        // Counts the polls so far, then waits for at least one more thread reload before checking
        // that the 503 error is still on screen.
        val polls = calls.count { it.startsWith("GET /threads/t-1/messages") }
        compose.waitUntil(10_000) { calls.count { it.startsWith("GET /threads/t-1/messages") } > polls }
        compose.waitForIdle()
        compose.onNodeWithText("Чат временно недоступен (ошибка 503)").assertExists()
    }

    private companion object {
        const val CODE = "abcDEF1234567890"
        /**
         * The subscription body is one vless share line, Base64-encoded the way the default route
         * serves it.
         */
        val SUB: String = Base64.getEncoder().encodeToString(
            "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:1?type=tcp&security=none#Test\n".toByteArray(),
        )
    }
}
