package io.ionic.starter.config

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Runs the client against an HTTPS server on 127.0.0.1 whose self-signed certificate is the JVM's trust store. */
class PosHttpClientTest {
    companion object {
        /**
         * The properties are set in the companion initializer so they are in place before the
         * server's SSL context or the client is created. The default trust managers read them from
         * there.
         */
        init {
            System.setProperty("javax.net.ssl.trustStore", File(PosHttpClientTest::class.java.getResource("/server.p12")!!.toURI()).path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port; the url below reads the port actually bound.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        PosHttpClientTest::class.java.getResourceAsStream("/server.p12").use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            // A missing header joins as null and an empty body as nothing, which is why a GET echo
            // ends in a bar.
            val echo = listOf(exchange.requestMethod, headers.getFirst("Content-Type"), headers.getFirst("X-Till"),
                exchange.requestBody.readBytes().decodeToString()).joinToString("|")
            received.add(echo)
            val bytes = echo.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "https://127.0.0.1:${server.address.port}/sale"
    private val till = mapOf("X-Till" to "7")
    private val client = PosHttpClient()

    @After
    fun tearDown() {
        client.cleanup()
        server.stop(0)
    }

    @Test
    fun getSendsTheHeaders() = runBlocking {
        assertEquals("GET|null|7|", client.get(url, till).bodyAsText())
    }

    @Test
    fun postAndPutSendTheBodyWithTheGivenTypeAndNoTypeWithoutData() = runBlocking {
        // Maps each given type to the Content-Type the server receives. Case is ignored, text/xml
        // is sent as application/xml, and text/csv falls back to application/json. text/plain
        // gains a UTF-8 charset.
        val expected = mapOf("application/json" to "application/json", "TEXT/PLAIN" to "text/plain; charset=UTF-8",
            "application/xml" to "application/xml", "text/xml" to "application/xml", "text/csv" to "application/json")
        for ((given, sent) in expected) {
            assertEquals("POST|$sent|7|x", client.post(url, "x", till, given).bodyAsText())
            assertEquals("PUT|$sent|7|x", client.put(url, "x", till, given).bodyAsText())
        }
        // Without data no Content-Type is sent, even when one is given.
        assertEquals("POST|null|null|", client.post(url, contentType = "text/plain").bodyAsText())
        assertEquals("PUT|null|null|", client.put(url, contentType = "text/plain").bodyAsText())
    }

    @Test
    fun deleteSendsTheHeaders() = runBlocking {
        assertEquals("DELETE|null|7|", client.delete(url, till).bodyAsText())
    }

    @Test
    fun makeRequestSendsAGet() = runBlocking {
        client.makeRequest(url)
        assertEquals("GET|null|null|", received.poll(5, SECONDS))
    }

    @Test
    fun aCertificateForAnotherHostIsRefused() {
        assertThrows(SSLPeerUnverifiedException::class.java) { runBlocking { client.get("https://localhost:${server.address.port}/") } }
    }

    @Test
    fun callsFailAfterCleanup() {
        client.cleanup()
        assertThrows(Exception::class.java) { runBlocking { client.get(url) } }
    }
}
