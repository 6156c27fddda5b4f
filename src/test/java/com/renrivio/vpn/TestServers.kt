package com.renrivio.vpn

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.renrivio.vpn.di.dataStore
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf

/**
 * The servers of a test run, on the addresses that the `local-servers` profile gives BuildConfig:
 * the panel and chat at http://127.0.0.1:18080, the update host at https://127.0.0.1:18443.
 */
object TestServers {
    /** ANDROID_ID whose sha256 the profile sets as the admin device. */
    const val ADMIN_ANDROID_ID = "admin-device-id"
    const val ADMIN_TOKEN = "test-admin-token"

    /**
     * The trust store and properties are set up once per process, on first use.
     */
    private val certificate: HeldCertificate by lazy {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        // The app's OkHttpClient trusts the platform's store: point it at one holding this certificate.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", held.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        // These properties apply only to trust managers built after this point.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        held
    }

    /** Call before the app builds its HTTP client, so that it trusts the update host. */
    fun trustUpdateHost() { certificate }

    fun panel(handler: (RecordedRequest) -> MockResponse): MockWebServer = serve(18080, handler)

    fun updates(handler: (RecordedRequest) -> MockResponse): MockWebServer {
        val server = MockWebServer()
        // The false argument means no tunnel proxy is used; TLS is used with this certificate.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        return serve(18443, handler, server)
    }

    private fun serve(port: Int, handler: (RecordedRequest) -> MockResponse, server: MockWebServer = MockWebServer()) =
        server.apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handler(request)
            }
            // The ports are fixed to match BuildConfig, so a server not shut down by its test
            // makes this start fail.
            start(InetAddress.getByName("127.0.0.1"), port)
        }

    /**
     * The settings store lives as long as the process: each test starts from an empty one. A write runs its
     * transform on the caller's thread (the main looper for view models), and Robolectric drops the main
     * looper's pending messages when a test ends, which would leave the store waiting for good: call this in
     * @After too, so that every write the test started has finished. Runs on the main thread, pumping its looper.
     */
    fun resetSettings(context: Context) {
        val done = CountDownLatch(1)
        // The clear runs on another thread while this thread pumps the main looper, since the
        // write may wait on work posted there.
        thread { runBlocking { context.dataStore.edit { it.clear() } }; done.countDown() }
        // There is no overall timeout; it polls every 10 ms until the clear has finished.
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }
}
