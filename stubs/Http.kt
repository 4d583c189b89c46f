// Stand-in helpers shared by the stand-in servers (PortalStub for the portal API behind ApiService,
// MtApiStub for the MTAPI behind MtApiService), plus Stubs.start() which launches both on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object Stubs {
    /** Starts both servers once per class loader; on every call points the app at them via System properties. */
    @Synchronized
    fun start() {
        System.setProperty("api.base.url", "http://127.0.0.1:${PortalStub.port}/")
        System.setProperty("mtapi.url", "http://127.0.0.1:${MtApiStub.port}/")
    }
}

internal fun dataFile(name: String) = File(System.getProperty("stubs.dir", "stubs"), name)

/** Routes are keyed "METHOD path", e.g. "GET check_status.php"; anything else answers 404. */
internal fun newServer(routes: Map<String, (HttpExchange) -> Reply>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    server.createContext("/") { ex ->
        val reply = try {
            val handler = routes["${ex.requestMethod} ${ex.requestURI.path.trimStart('/')}"]
            handler?.invoke(ex) ?: Reply(404, """{"error":"no such endpoint"}""")
        } catch (e: Exception) {
            Reply(400, """{"error":"bad request"}""")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "${reply.type}; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    // The JDK's dispatcher thread inherits daemon status from the thread that starts it, so start it from a
    // daemon thread: the servers then never keep the JVM alive.
    Thread { server.start() }.apply { isDaemon = true; start(); join() }
    return server
}

internal class Reply(val code: Int, val body: String, val type: String = "application/json")

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate { part ->
        val (k, v) = if ('=' in part) part.substringBefore('=') to part.substringAfter('=') else part to ""
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

internal fun HttpExchange.bodyText(): String = requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
