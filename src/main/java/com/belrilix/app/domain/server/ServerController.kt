package com.belrilix.app.domain.server

import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.control.UninstallData
import com.belrilix.app.data.control.WgInfo
import com.belrilix.app.data.share.ShareInfo
import com.belrilix.app.data.share.SharedClient
import com.belrilix.app.data.share.WgPeer
import com.belrilix.app.domain.ServerState
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64

/** A remote command that ended with a non-zero status; the message is its error output. */
class RemoteCommandException(message: String) : IOException(message)

/**
 * The app's server on the user's machine, driven over SSH with plain shell commands: a systemd
 * service whose options live in an environment file, and WireGuard through wg-quick.
 * Privileged commands go through `sudo -S`, which reads the sudo password from the first input line.
 */
class ServerController(private val ssh: SshConfig) : AutoCloseable {
    private var session: Session? = null

    /** Connects (reporting steps 0 connect, 1 log in, 2 check) and checks the shell and sudo. */
    suspend fun check(onStep: (Int) -> Unit = {}) {
        onStep(0)
        withContext(Dispatchers.IO) {
            session?.disconnect()
            val jsch = JSch()
            if (ssh.privateKey.isNotBlank()) jsch.addIdentity("key", ssh.privateKey.toByteArray(), null, null)
            val s = jsch.getSession(ssh.user, ssh.host, ssh.port).apply {
                if (ssh.password.isNotEmpty()) setPassword(ssh.password)
                setConfig("StrictHostKeyChecking", "no")
            }
            session = s
            onStep(1)
            s.connect(CONNECT_TIMEOUT_MS)
        }
        onStep(2)
        exec("id -un")
        sudo("true")
    }

    suspend fun detectWireGuard(): WgInfo = runCatching { sudo("wg show all listen-port") }
        .map { out -> WgInfo(true, out.lineSequence().firstNotNullOfOrNull { it.substringAfter('\t', "").trim().toIntOrNull() }) }
        .getOrElse { WgInfo(false, null) }

    /** Writes the options and the service unit and enables the service (not started). */
    suspend fun install(options: ServerStartOptions) {
        sudo("mkdir -p $DIR")
        writeOptions(options)
        sudo("tee $UNIT_FILE", UNIT)
        sudo("systemctl daemon-reload")
        sudo("systemctl enable $SERVICE")
    }

    /** Brings up the app's own WireGuard from [config], installing wireguard-tools when missing. */
    suspend fun installWireGuard(config: String) {
        val hadTools = runCatching { exec("wg --version") }.isSuccess
        if (!hadTools) sudo("apt-get install -y wireguard-tools")
        sudo("mkdir -p $DIR")
        sudo("tee $WG_OWNED", if (hadTools) "" else "wg_pkg\n")
        sudo("tee $WG_CONF", config)
        sudo("systemctl enable --now $WG_SERVICE")
    }

    /** (Re)starts the service with [options]. */
    suspend fun start(options: ServerStartOptions) {
        writeOptions(options)
        sudo("systemctl restart $SERVICE")
    }

    suspend fun stop() {
        sudo("systemctl stop $SERVICE")
    }

    suspend fun state(): ServerState = when {
        !exists(UNIT_FILE) -> ServerState.NotInstalled
        runCatching { exec("systemctl is-active $SERVICE") }.isSuccess -> ServerState.Running
        else -> ServerState.Stopped
    }

    /** The options the service is set to start with, or null when it is not installed. */
    suspend fun options(): ServerStartOptions? = runCatching { sudo("cat $ENV_FILE") }.getOrNull()?.let { text ->
        val env = text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        ServerStartOptions(
            listen = env["LISTEN"].orEmpty(), connect = env["CONNECT"].orEmpty(),
            proxyMode = env["MODE"] ?: "udp", obfProfile = env["OBF_PROFILE"] ?: "none",
            obfKey = env["OBF_KEY"].orEmpty(), obfTimingMs = env["OBF_TIMING_MS"]?.toIntOrNull() ?: 0,
            clientId = env["CLIENT_ID"].orEmpty(), sfuLinks = env["SFU_LINKS"].orEmpty(),
            yandexCookie = env["YANDEX_COOKIE"].orEmpty(),
        )
    }

    suspend fun journal(lines: Int = 200): String = sudo("journalctl -u $SERVICE -n $lines --no-pager")

    /** Stores [options]; a running service restarts with them. */
    suspend fun applySettings(options: ServerStartOptions) {
        if (state() == ServerState.Running) start(options) else writeOptions(options)
    }

    /** Removes what the app installed; WireGuard and its tools stay when they were there before. */
    suspend fun uninstall(): UninstallData {
        val removed = mutableListOf<String>()
        val kept = mutableListOf<String>()
        val owned = runCatching { sudo("cat $WG_OWNED") }.getOrNull()
        val wg = detectWireGuard().present
        if (exists(UNIT_FILE)) {
            sudo("systemctl disable --now $SERVICE")
            sudo("rm -f $UNIT_FILE")
            sudo("systemctl daemon-reload")
            removed += "service"
        }
        if (exists(BINARY)) sudo("rm -f $BINARY").also { removed += "binary" }
        if (owned != null) {
            sudo("systemctl disable --now $WG_SERVICE")
            sudo("rm -f $WG_CONF")
            removed += "wg"
            if ("wg_pkg" in owned) sudo("apt-get remove -y wireguard-tools").also { removed += "wg_pkg" }
            else kept += "wg_tools"
        } else if (wg) kept += listOf("foreign_wg", "wg_tools")
        if (exists(DIR)) sudo("rm -rf $DIR").also { removed += "files" }
        return UninstallData(removed, kept)
    }

    /** What a share of this server needs: its obfuscation profile and whether it has WireGuard. */
    suspend fun shareInfo() = ShareInfo(options()?.obfProfile ?: "none", detectWireGuard().present)

    /** The peers of the server's WireGuard; those the app added carry a name and their own key. */
    suspend fun peers(): List<WgPeer> = wgPeers(sudo("cat $WG_CONF"))

    /** Adds a WireGuard peer named [name] on the next free address of the interface's network. */
    suspend fun addPeer(name: String): WgPeer {
        val conf = sudo("cat $WG_CONF")
        val own = sections(conf).first { it.startsWith("[Interface]") }.field("Address").substringBefore('/')
        val used = wgPeers(conf).map { it.address.substringBefore('/') } + own
        val host = (1..254).map { own.substringBeforeLast('.') + ".$it" }.first { it !in used }
        val key = exec("wg genkey").trim()
        val peer = WgPeer(name, exec("wg pubkey", key).trim(), "$host/32", key)
        sudo("tee $WG_CONF", conf.trimEnd() + "\n\n[Peer]\n# Name = $name\n# PrivateKey = $key\n" +
            "PublicKey = ${peer.publicKey}\nAllowedIPs = ${peer.address}\n")
        sudo("systemctl reload $WG_SERVICE")
        return peer
    }

    /** The WireGuard config [peer] connects with: its key and address, the server as its peer. */
    suspend fun peerConfig(peer: WgPeer): String {
        val serverKey = sections(sudo("cat $WG_CONF")).first { it.startsWith("[Interface]") }.field("PrivateKey")
        return "[Interface]\nPrivateKey = ${peer.privateKey}\nAddress = ${peer.address}\n\n" +
            "[Peer]\nPublicKey = ${exec("wg pubkey", serverKey).trim()}\nAllowedIPs = 0.0.0.0/0\n"
    }

    suspend fun removePeer(peer: WgPeer) {
        val kept = sections(sudo("cat $WG_CONF")).filterNot { it.startsWith("[Peer]") && it.field("PublicKey") == peer.publicKey }
        sudo("tee $WG_CONF", kept.joinToString(""))
        sudo("systemctl reload $WG_SERVICE")
    }

    /** Proxy clients the server admits besides its owner, one `<client id> <name>` line each. */
    suspend fun clients(): List<SharedClient> = runCatching { sudo("cat $CLIENTS_FILE") }.getOrDefault("")
        .lines().filter { it.isNotBlank() }.map { SharedClient(it.substringAfter(' ', ""), it.substringBefore(' ')) }

    suspend fun addClient(client: SharedClient) = writeClients(clients() + client)

    suspend fun removeClient(client: SharedClient) = writeClients(clients() - client)

    private suspend fun writeClients(clients: List<SharedClient>) {
        sudo("tee $CLIENTS_FILE", clients.joinToString("") { "${it.clientId} ${it.name}\n" })
    }

    /** A WireGuard config split before each `[Section]` line. */
    private fun sections(conf: String) = conf.split(Regex("(?m)^(?=\\[)"))

    /** A `Key = value` of a section, also when it is a `# Key = value` comment. */
    private fun String.field(key: String) = lines().map { it.removePrefix("#").trim() }
        .firstOrNull { it.substringBefore('=').trim() == key }?.substringAfter('=')?.trim().orEmpty()

    private fun wgPeers(conf: String) = sections(conf).filter { it.startsWith("[Peer]") }.map {
        WgPeer(it.field("Name"), it.field("PublicKey"), it.field("AllowedIPs"), it.field("PrivateKey"))
    }

    /** Runs [command] as root through sudo, with [input] on its standard input; returns its output. */
    suspend fun sudo(command: String, input: String = ""): String =
        exec("sudo -S -p '' $command", (ssh.sudoPassword.ifEmpty { ssh.password }) + "\n" + input)

    /** Runs [command] with [input] on its standard input; a non-zero status throws with its error output. */
    suspend fun exec(command: String, input: String = ""): String = withContext(Dispatchers.IO) {
        val s = session?.takeIf { it.isConnected } ?: throw IOException("not connected")
        val channel = s.openChannel("exec") as ChannelExec
        channel.setCommand(command)
        val out = channel.inputStream
        val err = channel.errStream
        channel.connect(CONNECT_TIMEOUT_MS)
        channel.outputStream.use { it.write(input.toByteArray()) }
        val text = out.readBytes().decodeToString()
        val error = err.readBytes().decodeToString()
        while (!channel.isClosed) Thread.sleep(10)
        channel.disconnect()
        if (channel.exitStatus != 0) throw RemoteCommandException(error.trim().ifEmpty { "exit ${channel.exitStatus}" })
        text
    }

    override fun close() {
        session?.disconnect()
    }

    private suspend fun exists(path: String) = runCatching { sudo("test -e $path") }.isSuccess

    private suspend fun writeOptions(o: ServerStartOptions) {
        sudo("tee $ENV_FILE", listOf(
            "LISTEN" to o.listen, "CONNECT" to o.connect, "MODE" to o.proxyMode,
            "OBF_PROFILE" to o.obfProfile, "OBF_KEY" to o.obfKey, "OBF_TIMING_MS" to o.obfTimingMs,
            "CLIENT_ID" to o.clientId, "SFU_LINKS" to o.sfuLinks, "YANDEX_COOKIE" to o.yandexCookie,
        ).joinToString("") { "${it.first}=${it.second}\n" })
    }

    companion object {
        const val SERVICE = "belrilix"
        const val WG_SERVICE = "wg-quick@wg0"
        private const val DIR = "/etc/belrilix"
        private const val ENV_FILE = "$DIR/server.env"
        private const val WG_OWNED = "$DIR/wg-owned"
        private const val CLIENTS_FILE = "$DIR/clients"
        private const val WG_CONF = "/etc/wireguard/wg0.conf"
        private const val BINARY = "/usr/local/bin/belrilix-server"
        private const val UNIT_FILE = "/etc/systemd/system/$SERVICE.service"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private val UNIT = """
            [Unit]
            Description=BelriLix server
            After=network-online.target

            [Service]
            EnvironmentFile=$ENV_FILE
            ExecStart=$BINARY
            Restart=on-failure

            [Install]
            WantedBy=multi-user.target
        """.trimIndent() + "\n"

        /** A WireGuard server config of its own: a fresh private key and [port]. */
        fun wireGuardConfig(port: Int): String {
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            key[0] = (key[0].toInt() and 248).toByte()
            key[31] = (key[31].toInt() and 127 or 64).toByte()
            return "[Interface]\nAddress = 10.66.66.1/24\nListenPort = $port\n" +
                "PrivateKey = ${Base64.getEncoder().encodeToString(key)}\n"
        }
    }
}
