/*
 * The client API's account area on the backend stand-in (see BackendStandIn): login with a login
 * and password from the state's accounts, the account's keys and each key's WireGuard config, the
 * device report, and the cloud config (common, or one service's with `service_name`).
 */
package com.belrilix.app.standin

import com.belrilix.app.standin.BackendStandIn.Reply
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun BackendStandIn.accountRoutes() {
    route("POST", "/login", auth = false) { call ->
        val body = JSONObject(call.text)
        val account = account(body.optString("login"))
        if (account == null || account.getString("password") != body.optString("password")) {
            Reply(401, """{"error":"invalid login or password"}""")
        } else {
            val token = UUID.randomUUID().toString()
            tokens[token] = account.getString("login")
            Reply(200, JSONObject().put("token", token).put("user", JSONObject().put("login", account.getString("login"))).toString())
        }
    }
    route("GET", "/keys") { call ->
        val keys = keys(call.login)
        // The list carries each key's fields, not its config.
        Reply(200, JSONArray((0 until keys.length()).map { JSONObject(keys.getJSONObject(it).toString()).apply { remove("config") } }).toString())
    }
    route("GET", "/keys/([^/]+)/download") { call ->
        val name = URLDecoder.decode(call.match.groupValues[1], Charsets.UTF_8.name())
        val keys = keys(call.login)
        val key = (0 until keys.length()).map { keys.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
        if (key == null) Reply(404, """{"error":"no such key"}""") else Reply(200, key.getString("config"), "text/plain")
    }
    route("POST", "/desktop-meta") { call ->
        account(call.login)!!.put("desktop_meta", JSONObject(call.text))
        Reply(200, "{}")
    }
    route("GET", "/config", auth = false) { call ->
        val service = call.query["service_name"]
        val configs = state.getJSONObject("configs")
        when {
            service == null -> Reply(200, configs.getJSONObject("common").toString())
            // A service's config is for a logged-in account only.
            call.login == null -> Reply(401, """{"error":"unauthorized"}""")
            else -> configs.getJSONObject("services").optJSONObject(service)?.let { Reply(200, it.toString()) }
                ?: Reply(404, """{"error":"no such service"}""")
        }
    }
}

private fun BackendStandIn.account(login: String?): JSONObject? {
    val accounts = state.getJSONArray("accounts")
    return (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.getString("login") == login }
}

private fun BackendStandIn.keys(login: String?): JSONArray = account(login)!!.getJSONArray("keys")
