// Stands in for the cloud hosts that storage SDKs call by name over HTTPS (S3 and COS buckets, Qiniu's zone
// query and upload host): the JVM's default proxy selector sends those names to a TLS twin of the stand-in on
// loopback (HTTP CONNECT), whose certificate the JVM's HTTPS clients trust from then on. Other hosts go as before.
package standin

import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection

object CloudHosts {
    private val suffixes = listOf(".amazonaws.com", ".myqcloud.com", ".qbox.me", ".qiniup.com", ".aliyuncs.com")
    @Volatile private var current: StandIn? = null
    private var twin: MockWebServer? = null
    private lateinit var root: HeldCertificate
    private var before: ProxySelector? = null

    /**
     * Requests to the cloud hosts reach [server] (the stand-in started last); the twin starts on first use.
     * The proxy selector and the trust are the JVM's: they are set on each call, as this object's copy in
     * another Robolectric sandbox (another graphics mode) may have pointed them at its own twin.
     */
    @Synchronized
    fun attach(server: StandIn) {
        current = server
        if (twin == null) startTwin(server)
        trust(root)
        val tls = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", twin!!.port))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (suffixes.any { uri.host.orEmpty().endsWith(it) }) listOf(tls) else before?.select(uri) ?: listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    private fun startTwin(server: StandIn) {
        root = HeldCertificate.Builder().certificateAuthority(0).build()
        before = ProxySelector.getDefault()
        val names = server.state.table("buckets").flatMap {
            when (it["provider"]) {
                "aws" -> listOf("*.s3.${it["Region"]}.amazonaws.com", "*.s3.amazonaws.com")
                "ten" -> listOf("*.cos.${it["Region"]}.myqcloud.com")
                "ali" -> listOf("oss-${it["Region"]}.aliyuncs.com", "*.oss-${it["Region"]}.aliyuncs.com")
                "qiniu" -> listOf("uc.qbox.me", it.getString("UpHost"))
                else -> listOf()
            }
        }
        val cert = HeldCertificate.Builder().signedBy(root).apply { names.forEach { addSubjectAlternativeName(it) } }.build()
        twin = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1) // requests keep their Host header, which names the service
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build().sslSocketFactory(), true)
            dispatcher = object : Dispatcher() {
                override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.method == "CONNECT") return peek()
                    val stand = current ?: return MockResponse().setResponseCode(503)
                    return try {
                        when (val reply = synchronized(stand.state) { stand.cloud(Call(request, stand)) }) {
                            is MockResponse -> reply
                            else -> StandIn.json(200, reply)
                        }
                    } catch (e: Exception) {
                        StandIn.json(500, fail(500, e.toString()))
                    }
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /** HttpsURLConnection and clients that read the JVM's trust store (OkHttp) accept the twin's certificate. */
    private fun trust(root: HeldCertificate) {
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslSocketFactory())
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standin", root.certificate)
            file.outputStream().use { store(it, "standin".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
    }
}
