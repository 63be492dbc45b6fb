/*
 * Runs a real local HTTPS server on a free port and checks that HealthCheck.ok counts only a 200
 * answer whose body has ok true as live.
 */
package dev.dorriro.dashboard

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthCheckTest {

    @Test
    fun onlyA200WithOkTrueIsLive() {
        val keys = File.createTempFile("health", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "t", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1",
            "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", "secret",
        ).inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        // The same keystore serves as both key store and trust store, so the client trusts the
        // server's own certificate.
        ssl.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
            null,
        )
        // This default is process-wide, so it also applies to later HTTPS connections in the same
        // test JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

        // The handler reads answer on each request, so reassigning it changes the next reply.
        var answer = 200 to """{"ok":true}"""
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/_factory/health") { exchange ->
            val body = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val host = "127.0.0.1:${server.address.port}"
            // Host and port are passed together as one host string.
            assertTrue(HealthCheck.ok(host))
            answer = 200 to """{"ok":false}"""
            assertFalse(HealthCheck.ok(host))
            answer = 500 to """{"ok":true}"""
            assertFalse(HealthCheck.ok(host))
        } finally {
            server.stop(0)
        }
    }
}
