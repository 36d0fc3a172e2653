// Stand-in for the calls server's end address (https://calls.example/melranix/v1/call-actions/end),
// which can't be had here: an HTTPS server on 127.0.0.1:443 with the key that the build makes in
// target/calls-server.p12. A POST with a non-blank "capability" ends that capability (204); none
// answers 400. The JVM's hosts file (stubs/hosts) points calls.example at it.
package calls.example

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class CallsServer(keyStore: File = File("target/calls-server.p12"), password: String = "changeit") : AutoCloseable {
    /** The capabilities ended, in order. */
    val ended = LinkedBlockingQueue<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/melranix/v1/call-actions/end") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val capability = runCatching { JSONObject(body).optString("capability") }.getOrDefault("")
            val status = when {
                exchange.requestMethod != "POST" -> 405
                capability.isBlank() -> 400
                else -> 204
            }
            if (status == 204) {
                println("calls server: ended $capability")
                ended.put(capability)
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
