/*
 * Lets the user give other people access to their own servers that have SSH settings. The
 * constructor collects the stored servers, keeps only those with SSH, and selects one.
 * selectServer clears the data belonging to the previous server. load then reads share info,
 * WireGuard peers and clients through ServerOrchestrator.withServer. createShare adds a peer or
 * client on the server, builds a ShareLink URI through link, and reloads. The reshare methods
 * rebuild links for existing entries, and the ask, cancel and confirm revoke methods remove one
 * entry. All of this state sits in one ShareUiState flow that is changed by copy.
 */
package com.belrilix.app.viewmodel.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientId
import com.belrilix.app.data.config.ObfProfile
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.share.ShareInfo
import com.belrilix.app.data.share.ShareLink
import com.belrilix.app.data.share.SharedClient
import com.belrilix.app.data.share.WgPeer
import com.belrilix.app.domain.server.ServerOrchestrator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A link made for [userName]: a WireGuard peer ([isWg]) or a proxy client. */
data class ShareResult(val userName: String, val isWg: Boolean, val link: String)

data class ShareUiState(
    /** The servers the app reaches over SSH: only those can share access. */
    val servers: List<Server> = emptyList(),
    val selectedServer: String? = null,
    val userName: String = "",
    val manualClientId: String = "",
    val useWg: Boolean = true,
    val shareInfo: ShareInfo? = null,
    val infoLoading: Boolean = false,
    val infoError: String? = null,
    val shareVkLink: Boolean = true,
    val vkLinkToShare: String = "",
    val peers: List<WgPeer> = emptyList(),
    val clients: List<SharedClient> = emptyList(),
    val creating: Boolean = false,
    val createError: String? = null,
    val result: ShareResult? = null,
    val revokePeer: WgPeer? = null,
    val revokeClient: SharedClient? = null,
    val revoking: Boolean = false,
) {
    /**
     * Looks up selectedServer in the SSH-filtered list, so this is null when that server is gone
     * or has lost its SSH settings.
     */
    val server: Server? get() = servers.find { it.id == selectedServer }
    /** VPN or proxy is a choice only on a server with WireGuard. */
    val canChooseMode: Boolean get() = shareInfo?.wireGuard == true
    /** A proxy share: the recipient's own client id gets access. */
    val localOnly: Boolean get() = !useWg
    /**
     * The selected server's first effective vkLink, or empty when there is no server or no link.
     */
    val ownerVkLink: String get() = server?.client?.effectiveVkLinks()?.firstOrNull().orEmpty()
    /**
     * True only when a server is selected and its address is blank. With no server it is false.
     */
    val missingAddress: Boolean get() = server?.client?.serverAddress?.isBlank() == true
    /**
     * Requires a name, loaded shareInfo, an address and no creation in progress. Proxy mode also
     * needs a manualClientId that passes ClientId.isValid.
     */
    val canCreate: Boolean
        get() = userName.isNotBlank() && shareInfo != null && !missingAddress && !creating &&
            (useWg || ClientId.isValid(manualClientId))
}

/** Shares the user's own servers: a WireGuard peer or a proxy client on the server, as a link. */
class ShareViewModel(
    private val prefs: AppPreferences,
    private val orchestrator: ServerOrchestrator,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ShareUiState())
    val uiState: StateFlow<ShareUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each snapshot refreshes the list, and servers without ssh are dropped.
            prefs.serversSnapshot.collect { snapshot ->
                _uiState.update { it.copy(servers = snapshot.list.filter { s -> s.ssh != null }) }
                // Read after the update so that the check below sees the filtered list.
                val servers = uiState.value.servers
                // A selection that still exists is kept. Otherwise the active server is chosen
                // when it has SSH, else the first in the list, else none.
                if (uiState.value.server == null) selectServer((servers.find { it.id == snapshot.activeId } ?: servers.firstOrNull())?.id)
            }
        }
    }

    /**
     * Limits names to 32 characters and clears any earlier create error.
     */
    fun setUserName(name: String) = _uiState.update { it.copy(userName = name.take(32), createError = null) }

    fun setManualClientId(id: String) = _uiState.update { it.copy(manualClientId = id.trim(), createError = null) }

    /** [proxy] shares the proxy with a client id; false shares a WireGuard peer (VPN). */
    fun setShareMode(proxy: Boolean) = _uiState.update { it.copy(useWg = !proxy, createError = null) }

    fun setShareVkLink(share: Boolean) = _uiState.update { it.copy(shareVkLink = share) }

    fun setVkLinkToShare(link: String) = _uiState.update { it.copy(vkLinkToShare = link) }

    fun selectServer(id: String?) = _uiState.update {
        // Peers, clients and share info belong to the previous server, so they are cleared and
        // WireGuard mode is restored. A null shareInfo keeps canCreate false until load finishes.
        val next = it.copy(selectedServer = id, shareInfo = null, infoError = null, useWg = true, peers = emptyList(), clients = emptyList())
        // Computed from next so that ownerVkLink reads the newly selected server.
        next.copy(vkLinkToShare = next.ownerVkLink)
    }

    /** Reads the selected server's share details, peers and clients over SSH. */
    fun load() {
        // Does nothing when no server is selected. The server captured here is the one the result
        // is checked against later.
        val server = uiState.value.server ?: return
        _uiState.update { it.copy(infoLoading = true, infoError = null) }
        viewModelScope.launch {
            val loaded = runCatching {
                // The servers list holds only entries whose ssh is set.
                orchestrator.withServer(server.ssh!!) {
                    val info = shareInfo()
                    // All three reads use one session. Peers are read only when the server reports
                    // WireGuard.
                    Triple(info, if (info.wireGuard) peers() else emptyList(), clients())
                }
            }
            // Drops the result if the user switched servers in the meantime, so one server's peers
            // never appear under another.
            if (uiState.value.selectedServer != server.id) return@launch
            // useWg stays true only when the server has WireGuard. A server without it is forced
            // into proxy mode.
            loaded.onSuccess { (info, peers, clients) ->
                _uiState.update { it.copy(infoLoading = false, shareInfo = info, useWg = it.useWg && info.wireGuard, peers = peers, clients = clients) }
            }.onFailure { e -> _uiState.update { it.copy(infoLoading = false, infoError = e.message ?: e.toString()) } }
        }
    }

    fun retryInfo() = load()

    fun createShare() {
        val s = uiState.value
        if (!s.canCreate) return
        val name = s.userName.trim()
        // The SSH settings are captured before the launch, so the share goes to the server that
        // was selected at the time of the tap.
        val ssh = s.server!!.ssh!!
        _uiState.update { it.copy(creating = true, createError = null) }
        viewModelScope.launch {
            try {
                // In WireGuard mode a peer named after the user is added, and its config is read
                // back and placed in the link. In proxy mode the entered client id is registered,
                // and the link carries no config.
                val result = if (s.useWg) {
                    ShareResult(name, true, link(s, orchestrator.withServer(ssh) { peerConfig(addPeer(name)) }))
                } else {
                    orchestrator.withServer(ssh) { addClient(SharedClient(name, s.manualClientId)) }
                    ShareResult(name, false, link(s, ""))
                }
                // Clears the inputs and reloads so that the lists include the new entry.
                _uiState.update { it.copy(creating = false, result = result, userName = "", manualClientId = "") }
                load()
            } catch (e: Exception) {
                // Shows the exception's message, or its string form when the message is null.
                _uiState.update { it.copy(creating = false, createError = e.message ?: e.toString()) }
            }
        }
    }

    /**
     * Reads the existing peer's config again. The link fields come from the state captured at the
     * call.
     */
    fun resharePeer(peer: WgPeer) {
        val s = uiState.value
        val ssh = s.server?.ssh ?: return
        viewModelScope.launch {
            runCatching { orchestrator.withServer(ssh) { peerConfig(peer) } }
                .onSuccess { conf -> _uiState.update { it.copy(result = ShareResult(peer.name, true, link(s, conf))) } }
                .onFailure { e -> _uiState.update { it.copy(infoError = e.message ?: e.toString()) } }
        }
    }

    /**
     * A proxy link carries no config, so it is rebuilt from state alone without calling the
     * server.
     */
    fun reshareClient(client: SharedClient) = _uiState.update {
        it.copy(result = ShareResult(client.name, false, link(it, "")))
    }

    fun dismissResult() = _uiState.update { it.copy(result = null) }

    fun askRevoke(peer: WgPeer) = _uiState.update { it.copy(revokePeer = peer) }

    fun askRevokeClient(client: SharedClient) = _uiState.update { it.copy(revokeClient = client) }

    fun cancelRevoke() = _uiState.update { it.copy(revokePeer = null, revokeClient = null) }

    /**
     * Removes whichever pending peer or client is set, both in one session.
     */
    fun confirmRevoke() {
        val s = uiState.value
        val ssh = s.server?.ssh ?: return
        _uiState.update { it.copy(revoking = true) }
        viewModelScope.launch {
            val error = runCatching {
                orchestrator.withServer(ssh) {
                    s.revokePeer?.let { removePeer(it) }
                    s.revokeClient?.let { removeClient(it) }
                }
            }.exceptionOrNull()
            // Pending choices are cleared on success and on failure. A failure is shown through
            // infoError.
            _uiState.update { it.copy(revoking = false, revokePeer = null, revokeClient = null, infoError = error?.let { e -> e.message ?: e.toString() }) }
            // Lists are reloaded only after a successful removal.
            if (error == null) load()
        }
    }

    /** The selected server's link with [wgConf] (empty for a proxy client), in the format import reads. */
    private fun link(s: ShareUiState, wgConf: String) = ShareLink(
        peer = s.server!!.client.serverAddress,
        wgConf = wgConf,
        obfProfile = s.shareInfo?.obfProfile ?: ObfProfile.NONE,
        vkLink = if (s.shareVkLink) s.vkLinkToShare.trim() else "",
    ).toUri()
}
