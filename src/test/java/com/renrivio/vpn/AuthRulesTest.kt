/*
 * Checks the pure rules behind sign-in and invite redemption: the credential text codec, the
 * salted password hash format and the input validators. It then drives AuthRepository against a
 * fake panel to pin each user-facing error message. The error test also confirms that no failure
 * stores a login or code or sends a PATCH.
 */
package com.renrivio.vpn

import androidx.test.core.app.ApplicationProvider
import com.renrivio.vpn.data.auth.AuthValidation
import com.renrivio.vpn.data.auth.PanelCredentialsCodec
import com.renrivio.vpn.data.auth.PasswordHash
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in and invite redemption rest on, and the error paths of AuthRepository. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private var panel: MockWebServer? = null

    @After fun tearDown() { TestServers.resetSettings(app); panel?.shutdown() }

    @Test fun credentialsCodec() {
        val text = PanelCredentialsCodec.format("user.name", "pbkdf2-sha256\$1\$c2FsdA==\$aGFzaA==")
        // Whitespace around the text is trimmed before parsing.
        val cred = PanelCredentialsCodec.parse("  $text \n")!!
        assertEquals("user.name", cred.login)
        assertEquals("pbkdf2-sha256\$1\$c2FsdA==\$aGFzaA==", cred.hash)
        // Splits on the first colon only: login a, hash b:c.
        assertEquals("a", PanelCredentialsCodec.loginOf("a:b:c"))
        assertEquals("b:c", PanelCredentialsCodec.parse("a:b:c")!!.hash)
        // Null, empty, a bare INVITE marker, an empty login or hash, and text with no colon all
        // give no credentials.
        for (none in listOf(null, "", "INVITE", ":hash", "login:", "no separator")) {
            assertNull(none, PanelCredentialsCodec.parse(none))
            assertNull(none, PanelCredentialsCodec.loginOf(none))
        }
        // isClaimed trims its input and treats only blank text or exactly INVITE as free;
        // lowercase invite counts as claimed.
        for (free in listOf(null, "", "  ", "INVITE", " INVITE\n")) assertFalse(free, PanelCredentialsCodec.isClaimed(free))
        for (taken in listOf(text, "invite", "anything")) assertTrue(taken, PanelCredentialsCodec.isClaimed(taken))
    }

    @Test fun passwordHash() {
        val stored = PasswordHash.create("correct horse")
        val parts = stored.split('$')
        // The stored form is scheme, iteration count, salt and hash joined by dollar signs, with
        // pbkdf2-sha256 at 120000 iterations.
        assertEquals(listOf("pbkdf2-sha256", "120000"), parts.take(2))
        assertTrue(PasswordHash.verify("correct horse", stored))
        // verify trims the stored text, so padding around it is accepted.
        assertTrue(PasswordHash.verify("correct horse", " $stored\n"))
        assertFalse(PasswordHash.verify("correct horsE", stored))
        assertFalse(PasswordHash.verify("", stored))
        assertNotEquals(stored, PasswordHash.create("correct horse")) // salted
        val (scheme, iter, salt, hash) = parts
        // Each rejected form breaks one part: an empty string, no separators, a missing hash,
        // another scheme, zero or non-numeric iterations, a salt that is not Base64 or is empty,
        // an empty hash, or a fifth part.
        for (bad in listOf(
            "", "plain", "$scheme\$$iter\$$salt", "sha1\$$iter\$$salt\$$hash", "$scheme\$0\$$salt\$$hash",
            "$scheme\$x\$$salt\$$hash", "$scheme\$$iter\$!!\$$hash", "$scheme\$$iter\$\$$hash", "$scheme\$$iter\$$salt\$",
            "$scheme\$$iter\$$salt\$$hash\$extra",
        )) assertFalse(bad, PasswordHash.verify("correct horse", bad))
    }

    @Test fun inputValidation() {
        assertEquals("Введите логин", AuthValidation.loginError("  "))
        assertEquals("Логин короче 3 символов", AuthValidation.loginError("ab"))
        assertEquals("Логин длиннее 32 символов", AuthValidation.loginError("a".repeat(33)))
        // A colon is rejected, which keeps a login from upsetting the login:hash split; Cyrillic
        // letters, spaces and @ are rejected too.
        for (bad in listOf("a:b", "имя", "a b", "a@b")) assertTrue(bad, AuthValidation.loginError(bad)!!.startsWith("Логин: только"))
        // Letters, digits, dot, underscore and hyphen pass, and 32 characters is still allowed.
        for (good in listOf("abc", "A.b_c-9", "a".repeat(32))) assertNull(good, AuthValidation.loginError(good))
        assertEquals("Введите пароль", AuthValidation.passwordError(""))
        assertEquals("Пароль короче 8 символов", AuthValidation.passwordError("1234567"))
        assertNull(AuthValidation.passwordError("12345678"))
        assertEquals("Введите код приглашения", AuthValidation.codeError(" "))
        // Codes of 15 and 17 characters, one with a hyphen and one whose first letter is Cyrillic,
        // are all rejected with the same message.
        for (bad in listOf("ABCDEFGH1234567", "ABCDEFGH123456789", "ABCDEFGH-2345678", "АBCDEFGH12345678"))
            assertEquals(bad, "Код состоит из 16 латинских букв и цифр", AuthValidation.codeError(bad))
        assertNull(AuthValidation.codeError("AbCdEfGh12345678"))
    }

    @Test fun signInAndRedeemErrors() {
        // No @Before runs in this class, so settings are cleared here before checking that
        // failures leave them empty.
        TestServers.resetSettings(app)
        val carol = AuthPanel.user(1, "pr_c", "CLAIMEDCODE00001", PanelCredentialsCodec.format("carol", PasswordHash.create("right-password")))
        val users = mapOf(
            "CLAIMEDCODE00001" to carol,
            "FRESHCODE0000002" to AuthPanel.user(2, "pr_f", "FRESHCODE0000002", "INVITE"),
            "DISABLEDCODE0003" to AuthPanel.user(3, "pr_d", "DISABLEDCODE0003", "INVITE", status = "DISABLED"),
        )
        val requests = CopyOnWriteArrayList<RecordedRequest>()
        // When nonzero, every request gets this status code. This lets the end of the test turn
        // the panel into a failing one.
        val failWith = AtomicInteger()
        panel = TestServers.panel { req ->
            requests += req
            when {
                failWith.get() != 0 -> MockResponse().setResponseCode(failWith.get())
                // List queries return all three users. Other paths are treated as by-short-uuid
                // lookups of the text after that prefix.
                req.path!!.startsWith("/api/users?") -> AuthPanel.list(*users.values.toTypedArray())
                else -> users[req.path!!.substringAfter("/api/users/by-short-uuid/")]?.let(AuthPanel::ok) ?: AuthPanel.missing
            }
        }
        val auth = app.component.authRepositoryProvider.get()
        fun fails(result: Result<String>) = result.exceptionOrNull()!!.message
        runBlocking {
            // Carol in capitals still finds carol, so only the wrong password fails.
            assertEquals("Неверный пароль", fails(auth.signIn("Carol", "wrong-password")))
            assertEquals("Пользователь с таким логином не найден", fails(auth.signIn("dave", "right-password")))
            assertEquals("Этот код уже использован. Войдите с логином и паролем.",
                fails(auth.redeemInvite("CLAIMEDCODE00001", "erin", "password1")))
            assertEquals("Код приглашения не найден", fails(auth.redeemInvite("UNKNOWNCODE00004", "erin", "password1")))
            assertEquals("Профиль по этому коду неактивен", fails(auth.redeemInvite("DISABLEDCODE0003", "erin", "password1")))
            // CAROL collides with the existing login carol, so the taken check ignores case.
            assertEquals("Этот логин уже занят", fails(auth.redeemInvite("FRESHCODE0000002", "CAROL", "password1")))
            failWith.set(500)
            assertEquals("Панель временно недоступна (ошибка 500)", fails(auth.signIn("carol", "right-password")))
            failWith.set(401)
            assertEquals("Панель отклонила токен доступа", fails(auth.redeemInvite("FRESHCODE0000002", "erin", "password1")))
            val settings = app.component.settingsRepositoryProvider.get()
            assertNull(settings.loginValue())
            assertNull(settings.activationCodeValue())
        }
        // No error path reached the claiming PATCH.
        assertTrue(requests.none { it.method == "PATCH" })
    }
}
