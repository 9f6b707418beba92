// Stand-in for the licence server, which can't be had here. It answers the app's
// index.php?action=check_license&platform=android&license=...&lang=... request and refuses every
// licence key, so no key gets past the app's licence check.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

object LicenseServer {

    /** Serves at the host and port of [baseUrl], the app's lic_srv_base_url, until stopped. */
    fun start(baseUrl: String): HttpServer {
        val url = URI(baseUrl)
        val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server.createContext("${url.path}/index.php") { exchange ->
            println("LicenseServer: refused ${exchange.requestURI.query}")
            val body = "license refused".toByteArray()
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}
