/*
 * Stand-in for every outside host the app calls: one HTTPS server on this machine's port 443,
 * reached by the real host names (stubs/hosts through -Djdk.net.hosts.file) and trusted through
 * the certificate that certificate.sh makes (-Djavax.net.ssl.trustStore). Each stand-in object
 * registers the hosts it answers for; a request goes to the one named by its Host header.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object Stubs {
    private val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
    private var server: MockWebServer? = null

    /** The folder of the stand-ins' data files. */
    val data = File("stubs")

    fun route(vararg hosts: String, handler: (RecordedRequest) -> MockResponse) {
        for (h in hosts) routes[h] = handler
    }

    fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    @Synchronized
    fun start() {
        if (server != null) return
        CloudStub.install(); GeoStub.install(); SpeedStub.install(); MlabStub.install(); UpdateStub.install()
        val ks = KeyStore.getInstance("PKCS12")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Nothing reads the recorded requests: drop one, so speed-test uploads are not kept.
                    this@apply.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)
                    val host = request.getHeader("Host").orEmpty().substringBefore(':')
                    val handler = routes[host] ?: return MockResponse().setResponseCode(404)
                    return runCatching { handler(request) }.getOrElse { MockResponse().setResponseCode(500).setBody(it.toString()) }
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }
}
