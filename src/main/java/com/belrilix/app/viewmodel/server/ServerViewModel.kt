/*
 * Keeps one SSH session to the active server's machine and exposes the connection state, the
 * server state and the fetched journal. The init collector reconnects whenever the active server's
 * SSH settings change. connect and every remote action share one mutex, so a command never runs
 * while the session is being replaced, and commands run one at a time. remote shows Working, runs
 * the command, then reads the server's state again.
 */
package com.belrilix.app.viewmodel.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.ServerOpts
import com.belrilix.app.domain.ServerState
import com.belrilix.app.domain.SshConnectionState
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.startOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Server settings can be edited and applied only over a live SSH session with sync on. */
fun serverSettingsAvailable(isConnected: Boolean, syncSwitches: Boolean): Boolean = isConnected && syncSwitches

/** The active server's machine over SSH: the session, the server's state, start/stop and its journal. */
class ServerViewModel(private val prefs: AppPreferences) : ViewModel() {
    private val _sshState = MutableStateFlow<SshConnectionState>(SshConnectionState.Idle)
    val sshState: StateFlow<SshConnectionState> = _sshState.asStateFlow()
    private val _serverState = MutableStateFlow<ServerState>(ServerState.Idle)
    val serverState: StateFlow<ServerState> = _serverState.asStateFlow()
    /** The active server's stored server options. */
    val serverOpts: StateFlow<ServerOpts> =
        prefs.serverOptsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, ServerOpts())
    private val _journal = MutableStateFlow<String?>(null)
    /** The server's journal once fetched; empty when it has no lines. */
    val journal: StateFlow<String?> = _journal.asStateFlow()

    private val lock = Mutex()
    private var controller: ServerController? = null
    private var ssh: SshConfig? = null

    init {
        viewModelScope.launch {
            // distinctUntilChanged means edits that leave the SshConfig equal cause no reconnect;
            // a null or changed config goes to connect.
            prefs.activeServerFlow.map { it?.ssh }.distinctUntilChanged().collect { connect(it) }
        }
    }

    fun reconnectSsh() {
        // Reconnects with the last config seen, so a null config simply resets the flows to Idle.
        viewModelScope.launch { connect(ssh) }
    }

    fun startServer() = remote { start(prefs.activeServerFlow.first()!!.startOptions()) }

    fun stopServer() = remote { stop() }


    fun fetchJournal() = remote { _journal.value = journal() }

    /**
     * The old session is closed and the journal cleared before anything else, so results from the
     * previous machine never show for the new one.
     */
    private suspend fun connect(config: SshConfig?) = lock.withLock {
        ssh = config
        controller?.close()
        controller = null
        _journal.value = null
        // With no config or a blank host, no connection is tried and both flows go to Idle.
        if (config == null || config.host.isBlank()) {
            _sshState.value = SshConnectionState.Idle
            _serverState.value = ServerState.Idle
            return@withLock
        }
        val c = ServerController(config)
        try {
            // Each check step shows as Connecting(step) until the check returns.
            c.check { _sshState.value = SshConnectionState.Connecting(it) }
            controller = c
            _sshState.value = SshConnectionState.Connected
            // Checking is shown while c.state() queries the machine.
            _serverState.value = ServerState.Checking
            _serverState.value = c.state()
        } catch (e: Exception) {
            // A failed check closes the new session and puts the same message into both flows.
            c.close()
            _sshState.value = SshConnectionState.Error(e.message ?: e.toString())
            _serverState.value = ServerState.Error(e.message ?: e.toString())
        }
    }

    /** Runs [block] on the connected machine, then reads the server's state again. */
    private fun remote(block: suspend ServerController.() -> Unit) {
        viewModelScope.launch {
            lock.withLock {
                // With no live session, the block is skipped and the states stay as they are.
                val c = controller ?: return@withLock
                _serverState.value = ServerState.Working
                // The state is read again after the block, so the screen shows the effect of a
                // start or stop rather than Working.
                _serverState.value = try {
                    c.block()
                    c.state()
                } catch (e: Exception) {
                    ServerState.Error(e.message ?: e.toString())
                }
            }
        }
    }

    override fun onCleared() {
        controller?.close()
    }
}
