/*
 * Stub server: a small working stand-in for the app's own backend (WordBuddyApi, AcademyClient)
 * and the outside services the app calls, on this machine. JDK HttpServer, in-memory state.
 * Each feature's endpoints live in its own *Routes file and are installed in [StubServer.ROUTES].
 */
package com.vellerio.wordbuddy.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vellerio.wordbuddy.data.WordBuddyApi
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A failed call: answered with [status] and `{"message": …}`. */
class StubError(val status: Int, message: String) : RuntimeException(message)

/** One request as a handler sees it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
    val state: StubState,
) {
    val body: JSONObject by lazy {
        val text = String(bytes, StandardCharsets.UTF_8)
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.ifBlank { null }

    /** The signed-in user; a missing or replaced session is refused with 401. */
    val user: StubUser get() = state.userFor(token)

    fun param(name: String): String = params[name] ?: throw StubError(400, "缺少参数 $name")
}

/** What a handler returns: JSON, or raw bytes with their content type. */
class RawReply(val contentType: String, val bytes: ByteArray, val status: Int = 200)

/** A feature's endpoints. */
interface StubRoutes {
    fun install(server: StubServer)
}

class StubServer private constructor(val port: Int) {
    val state = StubState()
    private val routes = mutableListOf<Route>()
    private lateinit var http: HttpServer

    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?)

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Adds a handler; `{name}` segments of [pattern] become [Call.params]. */
    fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    private fun start(): StubServer {
        ROUTES.forEach { it.install(this) }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
            val path = exchange.requestURI.rawPath
            val segments = path.trim('/').split('/').map { decode(it) }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val bytes = exchange.requestBody.use { it.readBytes() }
            var matched: Pair<Route, Map<String, String>>? = null
            for (r in routes) {
                if (r.method != method || r.parts.size != segments.size) continue
                val params = mutableMapOf<String, String>()
                val ok = r.parts.indices.all { i ->
                    val p = r.parts[i]
                    if (p.startsWith("{") && p.endsWith("}")) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
                }
                if (ok) { matched = r to params; break }
            }
            val (route, params) = matched ?: throw StubError(404, "没有这个接口：$method $path")
            val reply = synchronized(state) { route.handler(Call(method, path, params, query, headers, bytes, state)) }
            when (reply) {
                is RawReply -> send(exchange, reply.status, reply.contentType, reply.bytes)
                is JSONObject -> send(exchange, 200, JSON, reply.toString().toByteArray(StandardCharsets.UTF_8))
                is JSONArray -> send(exchange, 200, JSON, JSONObject().put("items", reply).toString().toByteArray(StandardCharsets.UTF_8))
                else -> send(exchange, 200, JSON, "{}".toByteArray())
            }
        } catch (e: StubError) {
            send(exchange, e.status, JSON, JSONObject().put("message", e.message).toString().toByteArray(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            send(exchange, 500, JSON, JSONObject().put("message", e.toString()).toString().toByteArray(StandardCharsets.UTF_8))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun decode(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        /** Every feature's endpoints. */
        val ROUTES: List<StubRoutes> = listOf(
            AuthRoutes,
            AdsRoutes,
            SettingsRoutes,
            ListRoutes,
            LookupRoutes,
            ShortsRoutes,
            LensRoutes,
            ProfileRoutes,
            AcademyRoutes,
            GiftsRoutes,
            ToolsRoutes,
        )

        @Volatile private var running: StubServer? = null

        /**
         * Starts the server once per process on [port] (0: any free port) and points the app's
         * setting, the system property [WordBuddyApi.SERVER_PROPERTY], at it.
         */
        @Synchronized
        fun ensureStarted(port: Int = 0): StubServer {
            running?.let { return it }
            val probe = if (port == 0) java.net.ServerSocket(0).use { it.localPort } else port
            val server = StubServer(probe).start()
            System.setProperty(WordBuddyApi.SERVER_PROPERTY, server.baseUrl)
            running = server
            return server
        }
    }
}
