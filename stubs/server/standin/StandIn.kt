// Stands in for the app's backend (HTTP API, config files of the backup line, its websockets
// and object storage): one MockWebServer on a free loopback port, in-memory state seeded from stubs/data.
package standin

import com.alibaba.fastjson.JSON
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.URLDecoder

/** The stand-in server. Each area registers its endpoints in its own file; add the area to [AREAS]. */
class StandIn {
    val state = State()
    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()

    /** The API base URL (ends with "/"), e.g. http://127.0.0.1:40123/ */
    lateinit var base: String
        private set

    /** The same host for websockets, e.g. ws://127.0.0.1:40123/ */
    val wsBase get() = "ws" + base.removePrefix("http")

    fun start(port: Int = 0): StandIn {
        AREAS.forEach { it(this) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(Call(request, this@StandIn))
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${server.port}/"
        return this
    }

    fun shutdown() = server.shutdown()

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = add("PUT", pattern, handler)

    /** A websocket at [pattern]: each upgrade gets the listener [open] makes for its call. */
    fun socket(pattern: String, open: (Call) -> WebSocketListener) =
        add("GET", pattern) { MockResponse().withWebSocketUpgrade(open(it)) }

    private fun add(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, handler)
    }

    /** HEAD (the backup line's probe) answers for every path served by GET; replies go out as JSON. */
    private fun handle(call: Call): MockResponse {
        val method = if (call.method == "HEAD") "GET" else call.method
        val route = routes.firstOrNull { it.method == method && call.match(it.parts) }
        // a HEAD reply has no body, or the client would read it as the next reply on the connection
        if (call.method == "HEAD") return MockResponse().setResponseCode(if (route == null) 404 else 200)
        if (route == null) return json(404, fail(404, "no such endpoint: ${call.method} /${call.segments.joinToString("/")}"))
        return try {
            when (val reply = synchronized(state) { route.handler(call) }) {
                is MockResponse -> reply
                else -> json(200, reply)
            }
        } catch (e: Exception) {
            json(500, fail(500, e.toString()))
        }
    }

    private class Route(val method: String, val parts: List<String>, val handler: Handler)

    companion object {
        /** The areas of the backend. */
        val AREAS: List<StandIn.() -> Unit> = listOf(StandIn::users, StandIn::buckets, StandIn::backupLine, StandIn::tabs, StandIn::storage, StandIn::appUpdate, StandIn::matches, StandIn::chat, StandIn::chatSide, StandIn::me, StandIn::rooms, StandIn::recommend)

        fun json(status: Int, body: Any?): MockResponse = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(JSON.toJSONString(body))

        /** Runs on its own, on the port of argument 1 or of -Dstandin.port (default: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandIn().start((args.firstOrNull() ?: System.getProperty("standin.port"))?.toInt() ?: 0)
            println("stand-in at ${server.base}")
            Thread.currentThread().join()
        }
    }
}

typealias Handler = (Call) -> Any?

/** The backend's reply forms: {code:200,msg,data} and {code,msg}. */
fun ok(data: Any? = null) = mapOf("code" to 200, "msg" to "success", "data" to data)
fun fail(code: Int, msg: String) = mapOf("code" to code, "msg" to msg)

/** One request: path parameters ({name} or ** in the pattern), query, form fields, body bytes, the signed-in user. */
class Call(val request: RecordedRequest, val server: StandIn) {
    val method: String = request.method!!
    val segments: List<String> = request.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
    val params = HashMap<String, String>()
    val bytes: ByteArray by lazy { request.body.readByteArray() }
    private val fields: Map<String, String> by lazy {
        String(bytes).split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }

    fun query(name: String): String? = request.requestUrl!!.queryParameter(name)
    fun form(name: String): String? = fields[name]

    /** The uid of the user whose token the request carries (header "token"), or null. */
    val uid: String? get() = server.state.uidOf(request.getHeader("token"))

    /** {name} takes one segment; a last part "**" takes the rest of the path (params["**"]). */
    internal fun match(parts: List<String>): Boolean {
        params.clear()
        val rest = parts.lastOrNull() == "**"
        if (if (rest) segments.size < parts.size else parts.size != segments.size) return false
        if (rest) params["**"] = segments.drop(parts.size - 1).joinToString("/")
        for ((p, s) in parts.zip(segments)) {
            if (p == "**") break
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return false
        }
        return true
    }
}
