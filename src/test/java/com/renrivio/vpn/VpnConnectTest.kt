/*
 * Drives connect and disconnect through Home and RenrivioVpnService under Robolectric. Consent is
 * simulated through ShadowVpnService's prepare result: setUp makes prepare return a consent
 * intent, and setting it to null means consent is granted. Home only emits service intents; each
 * test takes them from the shadow application, runs them itself through Robolectric.buildService,
 * and then checks VpnStateBus, the foreground notification and the TUN recorded by
 * ShadowVpnServiceBuilder.
 */
package com.renrivio.vpn

import android.app.Activity
import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renrivio.vpn.data.model.SplitTunnelConfig
import com.renrivio.vpn.data.subscription.SubscriptionParser
import com.renrivio.vpn.stubs.ShadowVpnServiceBuilder
import com.renrivio.vpn.vpn.RenrivioVpnService
import com.renrivio.vpn.vpn.VpnState
import com.renrivio.vpn.vpn.VpnStateBus
import com.renrivio.vpn.vpn.XrayConfigBuilder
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
import org.robolectric.shadows.ShadowVpnService

/** Connecting and disconnecting from Home: consent, the service's TUN, core and notification, and failures shown. */
@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private var panel: MockWebServer? = null
    /**
     * The intent prepare returns while consent is missing; only its action is compared.
     */
    private val consent = Intent("com.android.vpndialogs.CONSENT")

    @Before fun setUp() {
        TestServers.resetSettings(app)
        // The state bus and the recorded TUN builder outlive a single test, so both are reset.
        VpnStateBus.update(VpnState.Disconnected)
        ShadowVpnServiceBuilder.reset()
        ShadowVpnService.setPrepareResult(consent) // no consent yet
    }

    @After fun tearDown() { TestServers.resetSettings(app); panel?.shutdown() }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Idles the main looper between checks, so the view model's coroutines move on. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Every panel request gets body. Returns once server is on screen, handing back the activity
     * so its shadow can be read.
     */
    private fun launchHome(body: String, server: String): Activity {
        panel = TestServers.panel { MockResponse().setBody(body) }
        runBlocking { app.component.settingsRepositoryProvider.get().setActivationCode("CODE") }
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor(server)
        return activity
    }

    /** Presses Подключить and answers the system consent dialog. */
    private fun connect(activity: Activity, granted: Boolean) {
        compose.onNodeWithText("Подключить").performClick()
        // Waits until Home has asked for consent through startActivityForResult, then checks that
        // it asked with the consent intent.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(consent.action, request.action)
        // Cleared before the reply, so that from then on prepare reports consent as given.
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /**
     * Only takes the intent; the service does not run until the test starts it.
     */
    private fun nextServiceIntent(): Intent {
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    @Test fun connectThenDisconnect() {
        val activity = launchHome("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?type=tcp#Oslo", "Oslo")
        connect(activity, granted = true)
        val intent = nextServiceIntent()
        assertEquals(RenrivioVpnService.ACTION_CONNECT, intent.action)
        val vnext = JSONObject(intent.getStringExtra(RenrivioVpnService.EXTRA_CONFIG)!!)
            .getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1:8443", vnext.getString("address") + ":" + vnext.getInt("port"))

        // create and then startCommand run the connect on a real service instance; the stop intent
        // is later sent to the same instance.
        val service = Robolectric.buildService(RenrivioVpnService::class.java, intent).create().startCommand(0, 1)
        waitUntil { VpnStateBus.state.value is VpnState.Connected }
        waitFor("Подключено")
        compose.onNodeWithText("Отключить").assertExists()
        val shadow = shadowOf(service.get())
        assertEquals(2001, shadow.lastForegroundNotificationId)
        assertEquals("VPN включён", shadow.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tun = ShadowVpnServiceBuilder.getLastEstablished()
        assertEquals(app.getString(R.string.vpn_session_name), tun.session)
        // MTU 1500, one IPv4 and one IPv6 address, and default routes for both families capture
        // all traffic. The app's own package is excluded from the tunnel.
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("10.10.10.1/24", "fd00:2:9::1/64"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)

        compose.onNodeWithText("Отключить").performClick()
        val stop = nextServiceIntent()
        assertEquals(RenrivioVpnService.ACTION_DISCONNECT, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        // Disconnected must already be set right after startCommand, with no wait.
        assertEquals(VpnState.Disconnected, VpnStateBus.state.value)
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.isStoppedBySelf)
        waitUntil { !tun.tun.fileDescriptor.valid() } // the TUN fd is released
        waitFor("Отключено")
        compose.onNodeWithText("Подключить").assertExists()
    }

    /**
     * A disconnect arrives while the connect is still under way. The TUN may still be built
     * afterwards, but it must be closed and the state must end up Disconnected.
     */
    @Test fun disconnectWhileEstablishingLeavesNoTunnel() {
        ShadowVpnService.setPrepareResult(null)
        // Builds the config the Home flow would produce, without the UI; prepare already returns
        // null, so consent counts as granted.
        val config = XrayConfigBuilder.build(SubscriptionParser.parse("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?type=tcp#Oslo").single())!!
        val service = Robolectric.buildService(RenrivioVpnService::class.java).create()
        // The service's monitor holds the connect coroutine back until the disconnect has run.
        synchronized(service.get()) {
            service.withIntent(RenrivioVpnService.connectIntent(app, config, SplitTunnelConfig())).startCommand(0, 1)
            service.withIntent(RenrivioVpnService.disconnectIntent(app)).startCommand(0, 2)
        }
        // First waits for the late establish, then for its file descriptor to be released.
        waitUntil { ShadowVpnServiceBuilder.getLastEstablished() != null }
        val tun = ShadowVpnServiceBuilder.getLastEstablished()
        waitUntil { !tun.tun.fileDescriptor.valid() }
        assertEquals(VpnState.Disconnected, VpnStateBus.state.value)
    }

    /**
     * Refused consent starts no service. An entry with no outbounds does reach the service, whose
     * core fails with the no-outbounds error; the service then leaves the foreground and stops
     * itself.
     */
    @Test fun refusedConsentAndRefusedConfigShownOnHome() {
        // The one entry is named by its remarks, Empty, which is the text awaited on Home.
        val activity = launchHome("""[{"remarks":"Empty","outbounds":[]}]""", "Empty")
        connect(activity, granted = false)
        waitFor("Без разрешения на VPN подключение невозможно")
        assertNull(shadowOf(app).peekNextStartedService())

        connect(activity, granted = true)
        val service = Robolectric.buildService(RenrivioVpnService::class.java, nextServiceIntent()).create().startCommand(0, 1)
        waitUntil { VpnStateBus.state.value is VpnState.Failed }
        waitFor("Ошибка подключения")
        waitFor("Ядро Xray не запустилось: failed to load config: no outbounds")
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        compose.onNodeWithText("Подключить").assertExists()
    }
}
