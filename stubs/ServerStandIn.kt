/*
 * Stand-in for the outside servers (Claude, Gemini, YAZIO, Bring!, marktguru): one local HTTPS
 * server (okhttp's MockWebServer) that the JVM reaches as its https proxy. It opens each CONNECT
 * tunnel with a certificate for the services' host names, which the JVM's trust store is set to
 * trust, and routes each request by its Host header to the stand-in of that service, so that the
 * app's code keeps its URLs and calls as they are.
 */
package cc.zallarex.essensplan.stubs

import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

object ServerStandIn {
    private val routes: Map<String, (RecordedRequest) -> MockResponse> = mapOf(
        "api.anthropic.com" to LlmStandIn::claude,
        "generativelanguage.googleapis.com" to LlmStandIn::gemini,
        "yzapi.yazio.com" to YazioStandIn::handle,
        "api.getbring.com" to BringStandIn::handle,
        "www.marktguru.de" to MarktguruStandIn::home,
        "api.marktguru.de" to MarktguruStandIn::search,
    )
    private var server: MockWebServer? = null

    /** Starts the server once and points the JVM's https proxy and trust store at it. */
    fun install() {
        if (server != null) return
        val cert = HeldCertificate.Builder().apply { routes.keys.forEach { addSubjectAlternativeName(it) } }.build()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", cert.certificate) }
        val store = File("target/stand-in-truststore.p12").apply { parentFile.mkdirs() }
        store.outputStream().use { trust.store(it, "stand-in".toCharArray()) }
        val upgrade = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), tunnelProxy = true)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.method == "CONNECT") upgrade
                    else routes[(request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(":")]?.invoke(request) ?: reply(404, "unknown host")
                override fun peek() = upgrade
            }
            start()
        }
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server!!.port.toString())
    }

    fun reply(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(if (body is String) JSONObject().put("error", body).toString() else body.toString())

    /** The fields of an application/x-www-form-urlencoded body. */
    fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
}
