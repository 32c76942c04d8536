/*
 * Turns invitation links into saved servers. Each raw link from the bus goes to open, which parses
 * it. open then replaces the whole UI state and checks one snapshot of stored servers for a
 * matching WireGuard config or peer address. The user can edit the name and vkLink through the
 * setters. confirm builds a ClientConfig and Server from the state it reads, adds the server
 * through AppPreferences in viewModelScope, and reports the outcome in saving, saved and
 * saveError. dismiss puts back the default state.
 */
package com.belrilix.app.viewmodel.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.withImportedWireGuardConfig
import com.belrilix.app.data.config.withoutWireGuard
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerOpts
import com.belrilix.app.data.share.ShareLink
import com.belrilix.app.domain.share.LinkImportBus
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Импорт по ссылке-приглашению: нет ссылки — шит закрыт; дубликат конфига или адреса не добавляется. */
data class ImportUiState(
    val parseError: Boolean = false,
    val link: ShareLink? = null,
    val serverName: String = "",
    val vkLink: String = "",
    val saving: Boolean = false,
    val saved: Boolean = false,
    val saveError: Boolean = false,
    val duplicateConf: Boolean = false,
    val duplicateAddress: Boolean = false,
) {
    /**
     * All five conditions must hold: a parsed link, no save running, none finished, and neither
     * duplicate flag. For example, a link whose peer matches a stored address keeps this false, so
     * confirm returns early.
     */
    val canConfirm: Boolean get() = link != null && !saving && !saved && !duplicateConf && !duplicateAddress
}

/** Открывает каждую ссылку из [LinkImportBus] и добавляет по ней сервер. */
class ImportViewModel(private val prefs: AppPreferences, bus: LinkImportBus) : ViewModel() {
    private val _uiState = MutableStateFlow(ImportUiState())
    val uiState: StateFlow<ImportUiState> = _uiState.asStateFlow()
    /**
     * Starts as true and is collected eagerly, so the UI treats privacy mode as on until the
     * stored value arrives.
     */
    val privacyMode: StateFlow<Boolean> =
        prefs.privacyModeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    init {
        // Runs for the ViewModel's whole life. Links are handled one at a time, and each new link
        // replaces the state left by the previous one, including any name the user has typed.
        viewModelScope.launch { bus.links.collect { open(it) } }
    }

    private suspend fun open(raw: String) {
        // A link that does not parse replaces the state with one that has only parseError set. The
        // link is then null, so canConfirm is false.
        val link = ShareLink.parse(raw) ?: return _uiState.update { ImportUiState(parseError = true) }
        // Reads one snapshot for the duplicate checks. Servers added after this point are not
        // compared.
        val servers = prefs.serversSnapshot.first().list
        // Building a fresh state drops the name and save flags left from an earlier link. The
        // WireGuard check applies only when the link carries a config, so a link with an empty
        // config never counts as a duplicate on that ground. Addresses are compared ignoring case.
        _uiState.value = ImportUiState(
            link = link,
            vkLink = link.vkLink,
            duplicateConf = link.wgConf.isNotEmpty() && servers.any { it.client.wireGuardConfig == link.wgConf },
            duplicateAddress = servers.any { it.client.serverAddress.equals(link.peer, ignoreCase = true) },
        )
    }

    fun dismiss() {
        _uiState.value = ImportUiState()
    }

    fun setServerName(name: String) = _uiState.update { it.copy(serverName = name) }

    fun setVkLink(link: String) = _uiState.update { it.copy(vkLink = link) }

    /** Сохраняет сервер под введённым именем, а без него — под [fallbackName]. */
    fun confirm(fallbackName: String) {
        // Captures the state once. The launched coroutine saves this snapshot, so edits made after
        // confirm are not included.
        val state = _uiState.value
        val link = state.link ?: return
        if (!state.canConfirm) return
        // Setting saving makes canConfirm false at once, so a second tap stops at the check above
        // before any second coroutine starts.
        _uiState.value = state.copy(saving = true, saveError = false)
        viewModelScope.launch {
            val client = ClientConfig(serverAddress = link.peer, vkLink = state.vkLink.trim()).let {
                // A link with an empty config gives a client without WireGuard. Otherwise the
                // link's config is imported.
                if (link.wgConf.isEmpty()) it.withoutWireGuard() else it.withImportedWireGuardConfig(link.wgConf)
            }
            // Each save gets a new random id. The name is trimmed, and a blank one such as "  "
            // becomes fallbackName.
            val server = Server(
                id = UUID.randomUUID().toString(),
                name = state.serverName.trim().ifEmpty { fallbackName },
                client = client,
                opts = ServerOpts(obfProfile = link.obfProfile),
            )
            // A null result from addServer counts as a failure, as does any exception other than
            // cancellation.
            val added = try {
                prefs.addServer(server) != null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope is not reported as a
                // save error.
                throw e
            } catch (e: Exception) {
                false
            }
            // copy keeps the user's edits. A successful save sets saved, which keeps canConfirm
            // false afterwards.
            _uiState.update { it.copy(saving = false, saved = added, saveError = !added) }
        }
    }
}
