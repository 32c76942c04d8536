package com.belrilix.app.domain.server

import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.proxy.ProxyServiceLauncher
import com.belrilix.app.domain.proxy.ProxyStore
import kotlinx.coroutines.flow.first

/** The remote server's start options for this server's settings. */
fun Server.startOptions() = ServerStartOptions(
    listen = proxyListen ?: "0.0.0.0:56000",
    connect = proxyConnect ?: "127.0.0.1:40537",
    proxyMode = if (opts.tcpMode) "tcp" else "udp",
    obfProfile = opts.obfProfile,
    obfKey = opts.obfKey,
    obfTimingMs = opts.obfTimingMs,
    clientId = client.clientId,
    sfuLinks = client.sfuLinksCsv(),
    yandexCookie = client.yandexCookie,
)

/** Brings the remote server and the local proxy in line with the stored settings. */
class ServerOrchestrator(
    private val prefs: AppPreferences,
    private val launcher: ProxyServiceLauncher,
) {
    /** Connects to [ssh], runs [block] and disconnects. */
    suspend fun <T> withServer(ssh: SshConfig, block: suspend ServerController.() -> T): T =
        ServerController(ssh).use { it.check(); it.block() }

    /**
     * Stores the active server's options on its machine; a running server restarts with them.
     * An unreachable machine is left as it is.
     */
    suspend fun restartServerIfRunning() {
        val server = prefs.activeServerFlow.first() ?: return
        val ssh = server.ssh ?: return
        runCatching { withServer(ssh) { applySettings(server.startOptions()) } }
    }

    suspend fun restartProxyIfRunning() {
        if (!ProxyStore.status.value.busy) return
        launcher.stop()
        launcher.start()
    }
}
