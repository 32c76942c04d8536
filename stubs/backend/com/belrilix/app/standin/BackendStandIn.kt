/*
 * Stand-in for the service's backend (the client API behind ClientRepository and the repositories
 * beside it), which can't be had here: a plain HTTP server on loopback (the JDK's HttpServer) that
 * answers the endpoints the app calls from a state it keeps in memory, loaded from a data file
 * (stubs/backend/backend-state.json by default, `-Dstandin.backend.state=FILE`). Each area of the
 * API adds its routes in a file of its own beside this one (see `init`); a route that asks for auth
 * answers 401 unless the request carries a bearer token that this stand-in's login handed out.
 * The app reaches it through the `belrilix.clientApi` setting (see `apiBase`). Tests start it on an
 * ephemeral port; alone, on `-Dstandin.backend.port` (default 8080), with `main` below.
 */
package com.belrilix.app.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class BackendStandIn(
    port: Int = 0,
    stateFile: File = File(System.getProperty("standin.backend.state", "stubs/backend/backend-state.json")),
) : AutoCloseable {
    /** The whole backend state: accounts, keys, configs and what each area adds. */
    val state = JSONObject(stateFile.readText())
    /** Bearer tokens handed out by login, each with its account's login. */
    val tokens = mutableMapOf<String, String>()
    /** Set to false to answer every request with 503, as a backend that is down. */
    @Volatile var up = true

    class Call(val method: String, val path: String, val match: MatchResult, val query: Map<String, String>,
               val headers: Map<String, String>, val body: ByteArray, val login: String?) {
        val text: String get() = body.toString(Charsets.UTF_8)
    }

    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(code: Int, text: String, type: String = "application/json") : this(code, text.toByteArray(), type)
    }

    private class Route(val method: String, val path: Regex, val auth: Boolean, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        // Each area's routes (files beside this one) are added here.
        accountRoutes()
        updateRoutes()
        supportRoutes()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    /** The client API's base URL on this server, as the `belrilix.clientApi` setting takes it. */
    val apiBase: String get() = "http://127.0.0.1:${server.address.port}/api/client"

    /**
     * Adds a route; [path] is a regular expression over the path below [apiBase]. A later route
     * answers in place of an earlier one for the same request, so a test can replace one.
     */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        synchronized(this) { routes += Route(method, Regex(path), auth, handler) }
    }

    /** Points the app at this server (the setting `ClientRepository` reads). */
    fun usedByApp(): BackendStandIn = apply { System.setProperty("belrilix.clientApi", apiBase) }

    override fun close() {
        System.clearProperty("belrilix.clientApi")
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/api/client")
        val body = exchange.requestBody.readBytes()
        val reply = synchronized(this) {
            val route = routes.lastOrNull { it.method == exchange.requestMethod && it.path.matches(path) }
            val login = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            when {
                !up -> Reply(503, """{"error":"unavailable"}""")
                route == null -> Reply(404, """{"error":"not found"}""")
                route.auth && login == null -> Reply(401, """{"error":"unauthorized"}""")
                else -> route.handler(Call(exchange.requestMethod, path, route.path.matchEntire(path)!!,
                    query(exchange.requestURI.rawQuery), exchange.requestHeaders.mapValues { it.value.first() }, body, login))
            }
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }

    private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8.name())
}

fun main() {
    val standIn = BackendStandIn(System.getProperty("standin.backend.port", "8080").toInt())
    println("Backend stand-in at ${standIn.apiBase}")
}
