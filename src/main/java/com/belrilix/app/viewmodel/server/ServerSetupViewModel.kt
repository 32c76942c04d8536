/*
 * Drives a three-step wizard: check SSH access to a machine, collect the port settings, then
 * install, start and store the server. All screen state lives in one SetupUiState flow. submitSsh
 * keeps the ServerController that passed its checks for install to reuse, and onCleared closes it.
 * install builds the Server record once and runs four tasks strictly in order, recording each
 * task's progress in InstallState and stopping at the first failure. retryInstall reruns the whole
 * sequence, and the backup helpers read the finished InstallState.
 */
package com.belrilix.app.viewmodel.server

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.ObfProfile
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.config.withImportedWireGuardConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerOpts
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.startOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.random.Random

/**
 * Wizard screens in order; submitSsh, submitConfig and the back actions move between them.
 */
enum class SetupStep { Ssh, Config, Install }

/** The SSH form: a password or a private key; the sudo password defaults to the login password. */
data class SetupSshDraft(
    val host: String = "",
    val port: String = "22",
    val username: String = "root",
    val useKey: Boolean = false,
    val password: String = "",
    val privateKey: String = "",
    val sudoPassword: String = "",
) {
    /**
     * A port that does not parse gives null, which fails the range check; "0" or "abc" both make
     * the form invalid. Key mode needs a non-blank key, while password mode only needs a non-empty
     * password.
     */
    val valid: Boolean
        get() = host.isNotBlank() && username.isNotBlank() && port.toIntOrNull() in 1..65535 &&
            (if (useKey) privateKey.isNotBlank() else password.isNotEmpty())

    /**
     * port.toInt() throws on a non-number, so callers check valid first, as submitSsh does. The
     * credential for the mode not chosen is blanked, so only one of password and private key
     * reaches SshConfig.
     */
    fun toSshConfig() = SshConfig(
        host = host.trim(), port = port.toInt(), user = username.trim(),
        password = if (useKey) "" else password, privateKey = if (useKey) privateKey else "",
        sudoPassword = sudoPassword,
    )
}

/**
 * The server's settings. With [wireguard] the server forwards to WireGuard on the machine (found,
 * or installed on [wgPort]); otherwise to the backend on [backendPort]. [wgConfig] is an imported
 * client WireGuard config for the new server.
 */
data class SetupConfigDraft(
    val name: String = "",
    val listenPort: String = "",
    val wireguard: Boolean = true,
    val wgPort: String = "",
    val wgConfig: String = "",
    val backendPort: String = "",
    val backendProtocol: String = "udp",
    val obfProfile: String = ObfProfile.NONE,
    val callLink: String = "",
)

/**
 * Install tasks in the order install runs them; the entries also seed InstallState.tasks.
 */
enum class SetupTask { Install, Wireguard, Start, Persist }

/**
 * Each task goes from Pending to Active, then to Done or Failed.
 */
enum class TaskState { Pending, Active, Done, Failed }

/**
 * Progress of the install screen plus the summary that backupText writes out; every task starts as
 * Pending.
 */
data class InstallState(
    val tasks: Map<SetupTask, TaskState> = SetupTask.entries.associateWith { TaskState.Pending },
    val error: String? = null,
    val done: Boolean = false,
    val name: String = "",
    val address: String = "",
    val vpn: Boolean = true,
    val obfProfile: String = ObfProfile.NONE,
    val wgImported: Boolean = false,
)

data class SetupUiState(
    val step: SetupStep = SetupStep.Ssh,
    val ssh: SetupSshDraft = SetupSshDraft(),
    val checkingSsh: Boolean = false,
    /** The SSH check's step while it runs (0 connect, 1 log in, 2 check). */
    val sshStep: Int = 0,
    val sshError: String? = null,
    val config: SetupConfigDraft = SetupConfigDraft(),
    val wgDetectedPort: Int? = null,
    val wgPresent: Boolean = false,
    val duplicateHost: Boolean = false,
    val install: InstallState? = null,
) {
    // The local port the server will forward to. In WireGuard mode a detected WireGuard port
    // overrides the typed wgPort; otherwise backendPort is used. The value is null when the port
    // does not parse.
    private val usedPort: Int?
        get() = if (config.wireguard) wgDetectedPort ?: config.wgPort.toIntOrNull() else config.backendPort.toIntOrNull()
    // Clash needs a parsed listen port equal to usedPort; for example, listen "51820" with
    // WireGuard detected on 51820 clashes.
    val portsClash: Boolean get() = config.listenPort.toIntOrNull().let { it != null && it == usedPort }
    // Both ports must lie in 1..65535 and differ; a null usedPort fails the range check.
    val configValid: Boolean
        get() = config.listenPort.toIntOrNull() in 1..65535 && usedPort in 1..65535 && !portsClash
}

/** The self-hosted server wizard: SSH check, server settings, then install over SSH. */
class ServerSetupViewModel(
    private val prefs: AppPreferences,
    private val context: Context,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()
    /**
     * SSH session from the last successful check, reused by install and closed in onCleared.
     */
    private var controller: ServerController? = null

    fun setSsh(draft: SetupSshDraft) = _uiState.update { it.copy(ssh = draft, sshError = null) }

    fun setConfig(draft: SetupConfigDraft) = _uiState.update { it.copy(config = draft) }

    fun toggleWireguard(enabled: Boolean) = setConfig(uiState.value.config.copy(wireguard = enabled))

    fun clearWgConfig() = setConfig(uiState.value.config.copy(wgConfig = ""))

    fun rollListenPort() = setConfig(uiState.value.config.copy(listenPort = randomPort().toString()))

    fun rollWgPort() = setConfig(uiState.value.config.copy(wgPort = randomPort().toString()))

    fun submitSsh() {
        val draft = uiState.value.ssh
        // The checkingSsh guard stops a second tap from starting a parallel check.
        if (!draft.valid || uiState.value.checkingSsh) return
        _uiState.update { it.copy(checkingSsh = true, sshStep = 0, sshError = null) }
        viewModelScope.launch {
            // Any earlier session is closed before a new one opens for the current draft.
            controller?.close()
            val c = ServerController(draft.toSshConfig())
            try {
                // Each check step is copied to sshStep (0 connect, 1 log in, 2 check) for the
                // progress display.
                c.check { step -> _uiState.update { it.copy(sshStep = step) } }
                val wg = c.detectWireGuard()
                // duplicateHost compares stored servers' SSH hosts with the trimmed host that
                // toSshConfig also uses.
                val duplicate = prefs.serversSnapshot.first().list.any { it.ssh?.host == draft.host.trim() }
                // The controller is stored only after the check, detection and lookup all succeed;
                // on failure it is closed below instead.
                controller = c
                _uiState.update {
                    it.copy(
                        step = SetupStep.Config, checkingSsh = false, duplicateHost = duplicate,
                        wgPresent = wg.present, wgDetectedPort = wg.port,
                        config = it.config.copy(
                            listenPort = it.config.listenPort.ifBlank { randomPort().toString() },
                            wgPort = it.config.wgPort.ifBlank { randomPort().toString() },
                        ),
                    )
                }
            } catch (e: Exception) {
                c.close()
                // A null message falls back to the exception's toString so the form always shows
                // some text.
                _uiState.update { it.copy(checkingSsh = false, sshError = e.message ?: e.toString()) }
            }
        }
    }

    fun backToSsh() = _uiState.update { it.copy(step = SetupStep.Ssh) }

    /**
     * Dropping the install state means the next submit starts with every task Pending again.
     */
    fun backToConfig() = _uiState.update { it.copy(step = SetupStep.Config, install = null) }

    fun submitConfig(defaultName: String) {
        if (!uiState.value.configValid) return
        // defaultName fills only a blank name; a typed name is kept.
        _uiState.update { it.copy(config = it.config.copy(name = it.config.name.ifBlank { defaultName })) }
        install()
    }

    fun retryInstall() = install()

    private fun install() {
        // The state is read once here, and every task below uses this snapshot even if the form
        // changes while the install runs.
        val s = uiState.value
        // Without a controller from a successful SSH check, nothing happens.
        val c = controller ?: return
        val cfg = s.config
        val ssh = s.ssh.toSshConfig()
        val connectPort = if (cfg.wireguard) s.wgDetectedPort ?: cfg.wgPort.toInt() else cfg.backendPort.toInt()
        // Clients dial the SSH host at the listen port; host h with listen 45000 gives "h:45000".
        val client = ClientConfig(serverAddress = "${ssh.host}:${cfg.listenPort}", vkLink = cfg.callLink)
        val server = Server(
            id = UUID.randomUUID().toString(),
            name = cfg.name,
            client = if (cfg.wgConfig.isBlank()) client else client.withImportedWireGuardConfig(cfg.wgConfig),
            opts = ServerOpts(
                tcpMode = !cfg.wireguard && cfg.backendProtocol == "tcp",
                obfProfile = cfg.obfProfile,
                obfKey = if (cfg.obfProfile == ObfProfile.NONE) "" else ObfProfile.generateKey(),
            ),
            ssh = ssh,
            proxyListen = "0.0.0.0:${cfg.listenPort}",
            proxyConnect = "127.0.0.1:$connectPort",
        )
        val state = InstallState(
            name = cfg.name, address = client.serverAddress, vpn = cfg.wireguard, obfProfile = cfg.obfProfile,
            wgImported = cfg.wgConfig.isNotBlank(),
        )
        _uiState.update { it.copy(step = SetupStep.Install, install = state) }
        viewModelScope.launch {
            // The Wireguard task does nothing when WireGuard is off or already present. Persist
            // adds and activates the server only after Start has succeeded.
            val steps = listOf(
                SetupTask.Install to suspend { c.install(server.startOptions()) },
                SetupTask.Wireguard to suspend {
                    if (cfg.wireguard && !s.wgPresent) c.installWireGuard(ServerController.wireGuardConfig(connectPort))
                },
                SetupTask.Start to suspend { c.start(server.startOptions()) },
                SetupTask.Persist to suspend { prefs.addServer(server, activate = true); Unit },
            )
            // The first exception marks that task Failed, stores its message and ends the run,
            // leaving the later tasks Pending.
            for ((task, work) in steps) {
                setTask(task, TaskState.Active)
                try {
                    work()
                } catch (e: Exception) {
                    setTask(task, TaskState.Failed)
                    _uiState.update { it.copy(install = it.install?.copy(error = e.message ?: e.toString())) }
                    return@launch
                }
                setTask(task, TaskState.Done)
            }
            // done becomes true only after all four tasks finish.
            _uiState.update { it.copy(install = it.install?.copy(done = true)) }
        }
    }

    /**
     * Setting any task state also clears the error, so a retry wipes the earlier failure message
     * as its first task starts. With no install state, the call does nothing.
     */
    private fun setTask(task: SetupTask, state: TaskState) = _uiState.update {
        it.copy(install = it.install?.let { i -> i.copy(tasks = i.tasks + (task to state), error = null) })
    }

    /** The new server's connection details as text, for the user to keep. */
    private fun backupText(): String {
        // With no install state, the text is empty.
        val install = uiState.value.install ?: return ""
        return "${install.name}\n${install.address}\n${if (install.vpn) "vpn" else "proxy"}\n${install.obfProfile}\n"
    }

    /** Writes the new server's details to [uri]. */
    fun writeBackup(uri: Uri) {
        val text = backupText()
        // The text is built on the caller's thread, and only the write runs on IO.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) } }
        }
    }

    /** Shares the new server's details as text. */
    fun shareBackup() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, backupText())
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the injected Context is not an
        // Activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCleared() {
        controller?.close()
    }

    /**
     * Picks a port from 10000 to 59999; the upper bound is exclusive.
     */
    private fun randomPort() = Random.nextInt(10_000, 60_000)
}
