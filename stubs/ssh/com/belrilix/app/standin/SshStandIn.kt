/*
 * Stand-in for the user's own Linux machine that the app sets its server up on over SSH.
 * A plain SSH server on loopback (Apache MINA SSHD) with one user and password from its settings;
 * it carries out the shell commands that domain.server.ServerController sends (sudo -S, tee, cat,
 * test, rm, mkdir, systemctl, journalctl, wg with genkey and pubkey, apt-get) on a state it keeps:
 * the files written, each service running or not with the options it started with, WireGuard
 * present and its port, and a journal. Start it alone with `main` (see README); tests start it on an ephemeral port.
 */
package com.belrilix.app.standin

import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

class SshStandIn(
    val user: String = System.getProperty("standin.ssh.user", "admin"),
    val password: String = System.getProperty("standin.ssh.password", "secret"),
    /** A WireGuard that is already on the machine (not the app's): its port, or null for none. */
    foreignWgPort: Int? = System.getProperty("standin.ssh.wgPort")?.toInt(),
    port: Int = 0,
) : AutoCloseable {
    val files = mutableMapOf<String, String>()
    val enabled = mutableSetOf<String>()
    /** Running services and the environment each started with. */
    val running = mutableMapOf<String, Map<String, String>>()
    val journal = mutableListOf<String>()
    var wgTools = foreignWgPort != null

    private val server = SshServer.setUpDefaultServer().apply {
        this.host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { u, p, _ -> u == user && p == password }
        setCommandFactory { _, line -> ShellCommand(line) }
    }

    init {
        if (foreignWgPort != null) {
            files["/etc/wireguard/wg0.conf"] = "[Interface]\nListenPort = $foreignWgPort\n"
            running["wg-quick@wg0"] = emptyMap()
        }
        server.start()
    }

    val port: Int get() = server.port

    override fun close() = server.stop(true)

    /** Options of a running service (its environment file at start), or null when stopped. */
    @Synchronized fun options(service: String) = running[service]

    /** A WireGuard private key: 32 random bytes, clamped for X25519, in Base64. */
    private fun wgKey(): String {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        key[0] = (key[0].toInt() and 248).toByte()
        key[31] = (key[31].toInt() and 127 or 64).toByte()
        return Base64.getEncoder().encodeToString(key)
    }

    /** The X25519 public key of a Base64 private key: the key times the curve's base point 9. */
    private fun wgPublicKey(privateKey: String): String {
        val factory = KeyFactory.getInstance("XDH", "SunEC")
        val key = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getDecoder().decode(privateKey)))
        val base = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
        val agreement = KeyAgreement.getInstance("XDH", "SunEC").apply { init(key); doPhase(base, true) }
        return Base64.getEncoder().encodeToString(agreement.generateSecret())
    }

    private class Out(var code: Int = 0, val out: StringBuilder = StringBuilder(), val err: StringBuilder = StringBuilder())

    @Synchronized
    private fun exec(line: String, input: String): Out {
        val r = Out()
        val args = tokens(line)
        if (args.firstOrNull() == "sudo") {
            // sudo -S -p '' CMD: the password is the first line of the input, the rest goes to CMD.
            val pw = input.substringBefore('\n')
            if (pw != password) return r.apply { code = 1; err.append("Sorry, try again.\nsudo: 1 incorrect password attempt\n") }
            run(args.drop(4), input.substringAfter('\n', ""), r)
        } else run(args, input, r)
        return r
    }

    private fun run(a: List<String>, input: String, r: Out) {
        fun fail(code: Int, msg: String) { r.code = code; r.err.append(msg).append('\n') }
        when (a.firstOrNull()) {
            "true", "mkdir" -> Unit
            "id" -> r.out.append(user).append('\n')
            "tee" -> { files[a[1]] = input; r.out.append(input) }
            "cat" -> files[a[1]]?.let { r.out.append(it) } ?: fail(1, "cat: ${a[1]}: No such file or directory")
            "test" -> if (a[2] !in files && files.keys.none { it.startsWith(a[2] + "/") }) r.code = 1
            "rm" -> files.keys.removeAll { it == a.last() || it.startsWith(a.last() + "/") }
            "apt-get" -> wgTools = a[1] == "install"
            "wg" -> if (!wgTools) fail(127, "sh: 1: wg: not found")
            else if (a[1] == "genkey") r.out.append(wgKey()).append('\n')
            else if (a[1] == "pubkey") r.out.append(wgPublicKey(input.trim())).append('\n')
            else running.keys
                .filter { it.startsWith("wg-quick@") }.forEach { unit ->
                    val iface = unit.substringAfter('@')
                    val port = files["/etc/wireguard/$iface.conf"].orEmpty().lines()
                        .firstOrNull { it.startsWith("ListenPort") }?.substringAfter('=')?.trim()
                    r.out.append(iface).append('\t').append(port).append('\n')
                }
            "journalctl" -> journal.filter { it.startsWith(a[2] + ":") }.takeLast(a[4].toInt())
                .forEach { r.out.append(it).append('\n') }
            "systemctl" -> systemctl(a.drop(1), r, ::fail)
            else -> fail(127, "sh: 1: ${a.firstOrNull()}: not found")
        }
    }

    private fun systemctl(a: List<String>, r: Out, fail: (Int, String) -> Unit) {
        val unit = a.last()
        val now = "--now" in a
        when (a[0]) {
            "daemon-reload" -> Unit
            "is-active" -> { val on = unit in running; r.out.append(if (on) "active\n" else "inactive\n"); if (!on) r.code = 3 }
            "enable" -> { enabled += unit; if (now) start(unit, fail) }
            "disable" -> { enabled -= unit; if (now) stop(unit) }
            "start", "restart" -> start(unit, fail)
            "stop" -> stop(unit)
        }
    }

    private fun start(unit: String, fail: (Int, String) -> Unit) {
        val conf = if (unit.startsWith("wg-quick@")) "/etc/wireguard/${unit.substringAfter('@')}.conf"
        else "/etc/systemd/system/$unit.service"
        val text = files[conf] ?: return fail(5, "Failed to start $unit: Unit $unit not found.")
        // A service reads its options from the EnvironmentFile its unit names.
        val envFile = text.lines().firstOrNull { it.startsWith("EnvironmentFile=") }?.substringAfter('=')
        val env = files[envFile].orEmpty().lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        running[unit] = env
        journal += "$unit: Started $unit " + env.entries.joinToString(" ") { "${it.key}=${it.value}" }
    }

    private fun stop(unit: String) {
        if (running.remove(unit) != null) journal += "$unit: Stopped $unit"
    }

    private inner class ShellCommand(private val line: String) : Command {
        private lateinit var input: InputStream
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback
        override fun setInputStream(s: InputStream) { input = s }
        override fun setOutputStream(s: OutputStream) { out = s }
        override fun setErrorStream(s: OutputStream) { err = s }
        override fun setExitCallback(c: ExitCallback) { exit = c }
        override fun destroy(channel: ChannelSession) = Unit
        override fun start(channel: ChannelSession, env: Environment) {
            Thread {
                val r = exec(line, input.readBytes().decodeToString())
                // A client that has gone away gets nothing more.
                runCatching {
                    out.write(r.out.toString().toByteArray()); out.flush()
                    err.write(r.err.toString().toByteArray()); err.flush()
                    exit.onExit(r.code)
                }
            }.start()
        }
    }

    companion object {
        /** Splits a command line on spaces; single quotes group (so `-p ''` is one empty word). */
        fun tokens(line: String): List<String> {
            val words = mutableListOf<String>()
            var cur: StringBuilder? = null
            var quoted = false
            for (c in line) when {
                c == '\'' -> { quoted = !quoted; cur = cur ?: StringBuilder() }
                c == ' ' && !quoted -> { cur?.let { words += it.toString() }; cur = null }
                else -> (cur ?: StringBuilder().also { cur = it }).append(c)
            }
            cur?.let { words += it.toString() }
            return words
        }
    }
}

/** Runs the stand-in until it is killed; prints where it listens. */
fun main() {
    val standIn = SshStandIn(port = System.getProperty("standin.ssh.port", "2222").toInt())
    println("SSH stand-in on 127.0.0.1:${standIn.port}, user ${standIn.user}")
    Thread.currentThread().join()
}
