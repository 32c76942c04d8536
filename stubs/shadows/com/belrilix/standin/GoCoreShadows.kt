// Stand-in for the Go core (libgojni behind the gomobile binding com.belrilix.core.mobile), which
// can't be had here. Robolectric shadows give the binding's native methods bodies on these machines:
// the core reads the config it is given, dials the peer once per stream, tells the EventSink its
// state and log lines, and keeps what it logged. Only the members the app calls.
package com.belrilix.standin

import com.belrilix.core.mobile.EventSink
import com.belrilix.core.mobile.Mobile
import com.belrilix.core.mobile.Snapshot
import com.belrilix.core.mobile.TunnelParams
import com.belrilix.core.mobile.TunnelSnapshot
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Mobile::class)
class ShadowMobile {
    companion object {
        private val lock = Any()
        private var sink: EventSink? = null
        private var stateDir = ""
        private var state = Mobile.StateIdle
        private var errMsg = ""
        private var streams = 0L
        private var total = 0L
        private var tunnelFd = 0L
        private var connectedAt = 0L
        private var session = 0
        private val sockets = mutableListOf<Socket>()
        private val logs = mutableListOf<String>()

        private val defaults = JSONObject()
            .put("peer", "").put("listen", "127.0.0.1:9000").put("providers", JSONArray())
            .put("multi_mode", "mix").put("vk_links", JSONArray()).put("wb_links", JSONArray())
            .put("yandex_links", JSONArray()).put("yandex_cookie", "").put("threads_vk", 10)
            .put("threads_wb", 1).put("streams_per_cred", 2).put("connect_timeout_sec", 15)
            .put("udp", false).put("manual_captcha", false).put("browser", "safari")
            .put("dns_mode", "auto").put("dns", JSONArray()).put("client_id", "").put("debug", false)

        @JvmStatic @Implementation fun setEventSink(sink: EventSink?) { this.sink = sink }

        @JvmStatic @Implementation fun setStateDir(dir: String) {
            stateDir = dir
        }

        @JvmStatic @Implementation fun version(): String = "0.0.0-stand-in"

        @JvmStatic @Implementation fun defaultConfigJSON(): String = defaults.toString()

        /** "" when the core can use [cfg], else what is wrong with it. */
        @JvmStatic @Implementation fun validateConfig(cfg: String): String {
            val json = try { JSONObject(cfg) } catch (e: Exception) { return "config: ${e.message}" }
            json.keys().forEach { if (!defaults.has(it)) return "config: unknown field \"$it\"" }
            return problem(flatten(json)) ?: ""
        }

        /** One `--key=value` a line, lists joined by commas. */
        @JvmStatic @Implementation fun configToArgs(config: String): String =
            flatten(JSONObject(config)).entries.joinToString("\n") { "--${it.key}=${it.value}" }

        @JvmStatic @Implementation fun start(args: String) = run(args, 0L)

        @JvmStatic @Implementation fun startTunnel(args: String, fd: Long) = run(args, fd)

        /** Drops the running session without an idle event and starts again on [fd]. */
        @JvmStatic @Implementation fun restart(args: String, fd: Long) {
            synchronized(lock) {
                halt()
                state = Mobile.StateIdle
            }
            run(args, fd)
        }

        @JvmStatic @Implementation fun stop(): Unit = synchronized(lock) {
            halt()
            if (state != Mobile.StateIdle) {
                log(Mobile.LevelInfo, "stopped")
                setState(Mobile.StateIdle, "")
            }
        }

        private fun halt() {
            session++
            sockets.forEach { it.close() }
            sockets.clear()
            streams = 0
            tunnelFd = 0
        }

        @JvmStatic @Implementation fun getState(): Snapshot = synchronized(lock) {
            Snapshot().also {
                it.state = state
                it.streams = streams
                it.total = total
                it.errMsg = errMsg
            }
        }

        @JvmStatic @Implementation fun tunnelStats(): TunnelSnapshot = synchronized(lock) {
            TunnelSnapshot().also {
                it.up = state == Mobile.StateConnected && tunnelFd != 0L
                if (it.up) it.handshakeAgeSec = (System.currentTimeMillis() - connectedAt) / 1000
            }
        }

        @JvmStatic @Implementation fun dumpLogs(): String = synchronized(lock) { logs.joinToString("\n") }

        @JvmStatic @Implementation fun clearLogs(): Unit = synchronized(lock) { logs.clear() }

        /** Reads the [Interface] Address, DNS and MTU and the [Peer] AllowedIPs of a WireGuard config. */
        @JvmStatic @Implementation fun parseTunnelConfig(cfg: String, serverEndpoint: Long): TunnelParams {
            val values = mutableMapOf<String, MutableList<String>>()
            var section = ""
            for (raw in cfg.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.startsWith("[")) section = line.lowercase()
                val key = section + line.substringBefore('=', "").trim().lowercase()
                if (key in listOf("[interface]address", "[interface]dns", "[interface]mtu", "[peer]allowedips")) {
                    values.getOrPut(key.substringAfter(']')) { mutableListOf() } +=
                        line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                }
            }
            return TunnelParams().also {
                it.addresses = values["address"]?.joinToString(",") ?: throw Exception("wireguard: no Address in [Interface]")
                it.setDNS(values["dns"].orEmpty().joinToString(","))
                it.setAllowedIPs(values["allowedips"].orEmpty().joinToString(","))
                it.setMTU(values["mtu"]?.firstOrNull()?.toLongOrNull() ?: 0)
            }
        }

        private fun flatten(json: JSONObject): Map<String, String> = json.keys().asSequence().associateWith { key ->
            val value = json.get(key)
            if (value is JSONArray) (0 until value.length()).joinToString(",") { value.getString(it) } else value.toString()
        }

        private fun problem(cfg: Map<String, String>): String? {
            val peer = cfg["peer"].orEmpty()
            if (peer.substringAfterLast(':', "").toIntOrNull() !in 1..65535 || peer.substringBeforeLast(':').isEmpty()) {
                return "config: peer \"$peer\" is not host:port"
            }
            if (cfg["providers"].isNullOrEmpty()) return "config: no provider has links"
            return null
        }

        private fun run(args: String, fd: Long) {
            val cfg = args.lines().filter { it.startsWith("--") }
                .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
            synchronized(lock) {
                if (state == Mobile.StateConnecting || state == Mobile.StateConnected) throw Exception("core: already running")
                val problem = problem(cfg)
                if (problem != null) {
                    log(Mobile.LevelError, problem)
                    setState(Mobile.StateError, problem)
                    return
                }
                val id = ++session
                tunnelFd = fd
                val count = cfg.getValue("providers").split(',').sumOf {
                    when (it) { "vk" -> cfg["threads_vk"]; "wb" -> cfg["threads_wb"]; else -> "1" }?.toIntOrNull() ?: 1
                }
                log(Mobile.LevelInfo, "connecting to ${cfg["peer"]}: $count streams, dns ${cfg["dns_mode"]}")
                setState(Mobile.StateConnecting, "")
                thread(isDaemon = true) { dial(id, cfg, count) }
            }
        }

        private fun dial(id: Int, cfg: Map<String, String>, count: Int) {
            val peer = cfg.getValue("peer")
            val timeoutMs = (cfg["connect_timeout_sec"]?.toIntOrNull() ?: 15) * 1000
            val opened = mutableListOf<Socket>()
            val failure = try {
                repeat(count) {
                    opened += Socket().apply {
                        connect(InetSocketAddress(peer.substringBeforeLast(':'), peer.substringAfterLast(':').toInt()), timeoutMs)
                    }
                }
                null
            } catch (e: IOException) {
                "dial $peer (dns ${cfg["dns_mode"]}): ${e.message}"
            }
            synchronized(lock) {
                if (id != session || failure != null) opened.forEach { it.close() }
                if (id != session) return
                if (failure != null) {
                    log(Mobile.LevelError, failure)
                    setState(Mobile.StateError, failure)
                    return
                }
                sockets += opened
                streams = count.toLong()
                total += count
                connectedAt = System.currentTimeMillis()
                log(Mobile.LevelInfo, "connected: $count streams")
                setState(Mobile.StateConnected, "")
            }
        }

        private fun setState(next: String, error: String) {
            state = next
            errMsg = error
            sink?.onState(next, streams, total, error)
        }

        private fun log(level: String, msg: String) {
            val ts = System.currentTimeMillis()
            synchronized(lock) { logs += String.format("%tT [%s] %s", ts, level, msg) }
            sink?.onLog(level, msg, ts)
        }
    }
}

@Implements(Snapshot::class)
class ShadowSnapshot {
    @get:Implementation @set:Implementation var state: String? = null
    @get:Implementation @set:Implementation var streams = 0L
    @get:Implementation @set:Implementation var total = 0L
    @get:Implementation @set:Implementation var errMsg: String? = null
    @get:Implementation @set:Implementation var txTotal = 0L
    @get:Implementation @set:Implementation var rxTotal = 0L
    @get:Implementation @set:Implementation var txRate = 0L
    @get:Implementation @set:Implementation var rxRate = 0L
}

@Implements(TunnelSnapshot::class)
class ShadowTunnelSnapshot {
    @get:Implementation @set:Implementation var up = false
    @get:Implementation @set:Implementation var rxBytes = 0L
    @get:Implementation @set:Implementation var txBytes = 0L
    @get:Implementation @set:Implementation var handshakeAgeSec = 0L
}

@Implements(TunnelParams::class)
class ShadowTunnelParams {
    @get:Implementation @set:Implementation var addresses: String? = null
    @get:Implementation @set:Implementation var DNS: String? = null
    @get:Implementation @set:Implementation var allowedIPs: String? = null
    @get:Implementation @set:Implementation var MTU = 0L
}
