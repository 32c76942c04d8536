/*
 * Detail page for the server whose id is serverId, looked up on every recomposition in the
 * settings view model's server snapshot. Every edit to the server's client config goes through
 * updateServerClient with a transform built by applyManualProvider, so the providers card never
 * writes a config itself. Rename, delete and remote cleanup dialogs are driven by local saveable
 * state plus the view model's cleanup state. Deleting without cleanup leaves the page at once,
 * while deleting with cleanup stays until CleanupDialog reaches Done and the user closes it. Cloud
 * sync results appear in this page's own snackbar.
 */
package com.belrilix.app.ui.screens.serverdetail

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.domain.ServerState
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.screens.servermanagement.ServerProvidersCard
import com.belrilix.app.ui.screens.settings.SettingsSubPage
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.ServerCleanupState
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/**
 * One server: its name, entries to its client setup, connection mode, server settings and nerd
 * info, its providers, start/stop of its remote server, and rename/delete in the menu.
 */
@Composable
fun ServerDetailScreen(
    serverId: String,
    settingsViewModel: SettingsViewModel,
    serverViewModel: ServerViewModel,
    onBack: () -> Unit,
    onClientSetupClick: () -> Unit,
    onConnectionMode: () -> Unit,
    onNerdClick: () -> Unit,
    onServerSettings: () -> Unit = {},
) {
    // The snapshot holds the server list and the active id; both are read below.
    val snapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()
    // serverState drives the start/stop row, and cleanup drives CleanupDialog.
    val serverState by serverViewModel.serverState.collectAsStateWithLifecycle()
    val cleanup by settingsViewModel.serverCleanupState.collectAsStateWithLifecycle()
    // Null when no server has this id, for example after deletion. The page then shows an empty
    // title and no body, while the menu and dialogs stay composed.
    val server = snapshot.list.find { it.id == serverId }
    var menu by remember { mutableStateOf(false) }
    // Null means the rename dialog is closed; a string is the draft name, kept across recreation.
    var renaming by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so collection starts once and lasts as long as this screen; each
    // event is handled by ServerDetailCloudSyncCollector with this page's snackbar state.
    LaunchedEffect(settingsViewModel) {
        settingsViewModel.cloudSyncEvents.collect(ServerDetailCloudSyncCollector(context, snackbarHostState))
    }

    SettingsSubPage(
        title = server?.name.orEmpty(),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        actions = {
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(painterResource(R.drawable.more_vert_24px), stringResource(R.string.server_actions))
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Sync is started without this server's id.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.menu_sync_config)) },
                        onClick = { menu = false; settingsViewModel.syncCloudConfig() },
                    )
                    // The draft starts from the current name; with no server it starts empty and
                    // Save stays disabled.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.menu_rename_server)) },
                        onClick = { menu = false; renaming = server?.name.orEmpty() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.menu_delete_server)) },
                        onClick = { menu = false; confirmDelete = true },
                    )
                }
            }
        },
    ) {
        // Returns from the body lambda only, so the dialogs below are still composed.
        server ?: return@SettingsSubPage
        val client = server.client
        SettingsCard {
            SettingsEntryRow(R.drawable.tune_24px, stringResource(R.string.provider_connection_settings), onClick = onClientSetupClick)
            SettingsEntryRow(
                R.drawable.vpn_key_24px,
                stringResource(R.string.connection_mode_title),
                stringResource(R.string.provider_connection_mode_desc),
                onClick = onConnectionMode,
            )
            SettingsEntryRow(
                R.drawable.host_24px,
                stringResource(R.string.provider_server_settings),
                stringResource(R.string.provider_server_settings_desc),
                onClick = onServerSettings,
            )
            SettingsEntryRow(R.drawable.terminal_24px, stringResource(R.string.nerd_section_title), onClick = onNerdClick)
            // The start/stop row appears only for a server with ssh set that is also the active
            // one; the button is disabled while serverState is Working.
            if (server.ssh != null && server.id == snapshot.activeId) {
                // Any state other than Running offers start.
                val running = serverState == ServerState.Running
                SettingsEntryRow(
                    if (running) R.drawable.stop_24px else R.drawable.restart_alt_24px,
                    stringResource(if (running) R.string.stop_server else R.string.start_server),
                    enabled = serverState != ServerState.Working,
                    onClick = if (running) serverViewModel::stopServer else serverViewModel::startServer,
                )
            }
        }
        // edit binds serverId, so each callback below only names the one field it changes through
        // applyManualProvider.
        val edit = { transform: (ClientConfig) -> ClientConfig -> settingsViewModel.updateServerClient(serverId, transform) }
        // Link count limits come from the pool sizes, and each pool is shown one link per line and
        // parsed back with lines(), so blank lines and surrounding spaces are dropped on every
        // edit.
        ServerProvidersCard(
            locked = client.providersFollowPreset,
            provider = client.provider,
            onProvider = { v -> edit { it.applyManualProvider(provider = v) } },
            multiMode = client.multiMode,
            onMultiMode = { v -> edit { it.applyManualProvider(multiMode = v) } },
            providers = client.providers,
            onProviders = { v -> edit { it.applyManualProvider(providers = v) } },
            vkLinkCount = client.vkLinkCount,
            maxVkLinks = client.vkCallLinkPool.size,
            onVkLinkCount = { v -> edit { it.applyManualProvider(vkLinkCount = v) } },
            wbLinkCount = client.wbLinkCount,
            maxWbLinks = client.wbLinkPool.size,
            onWbLinkCount = { v -> edit { it.applyManualProvider(wbLinkCount = v) } },
            threadsVk = client.threadsVk,
            onThreadsVk = { v -> edit { it.applyManualProvider(threadsVk = v) } },
            threadsWb = client.threadsWb,
            onThreadsWb = { v -> edit { it.applyManualProvider(threadsWb = v) } },
            yandexCookie = client.yandexCookie,
            onYandexCookie = { v -> edit { it.applyManualProvider(yandexCookie = v) } },
            vkLinksText = client.vkCallLinkPool.joinToString("\n"),
            onVkLinksText = { v -> edit { it.applyManualProvider(vkPool = lines(v)) } },
            wbLinksText = client.wbLinkPool.joinToString("\n"),
            onWbLinksText = { v -> edit { it.applyManualProvider(wbPool = lines(v)) } },
            yandexLinksText = client.yandexLinkPool.joinToString("\n"),
            onYandexLinksText = { v -> edit { it.applyManualProvider(yandexPool = lines(v)) } },
            sfuPreview = client.sfuLinks().joinToString("\n"),
            privacyMode = privacyMode,
            onTick = { HapticUtil.perform(context, HapticUtil.Pattern.CLICK) },
        )
    }

    // The text field writes straight into renaming. Save is disabled for a blank name and stores
    // the trimmed text, so "  Home " becomes "Home".
    renaming?.let { name ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.rename_server_title)) },
            text = {
                OutlinedTextField(name, { renaming = it }, label = { Text(stringResource(R.string.server_name_label)) }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = { settingsViewModel.renameServer(serverId, name.trim()); renaming = null },
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The dialog closes before deleteServer runs, so it is gone by the time CleanupDialog may
    // appear.
    if (confirmDelete) {
        // Without remote cleanup the page leaves at once; with cleanup it stays so CleanupDialog
        // can show progress, and leaving happens from its close action instead.
        val delete = { cleanupRemote: Boolean ->
            confirmDelete = false
            settingsViewModel.deleteServer(serverId, cleanupRemote)
            if (!cleanupRemote) onBack()
        }
        // The cleanup option appears only for a server with ssh set; a server that is already gone
        // offers only the app-side delete.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.server_delete_confirm_title)) },
            text = { Text(stringResource(R.string.server_delete_confirm_desc)) },
            confirmButton = {
                TextButton(onClick = { delete(false) }) { Text(stringResource(R.string.server_delete_app)) }
                if (server?.ssh != null) TextButton(onClick = { delete(true) }) { Text(stringResource(R.string.server_clean_title)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Retry repeats the delete with cleanup. On close, Done is checked before resetCleanup, so the
    // decision to leave uses the outcome the user just closed.
    CleanupDialog(cleanup, onRetry = { settingsViewModel.deleteServer(serverId, true) }) {
        val done = cleanup is ServerCleanupState.Done
        settingsViewModel.resetCleanup()
        if (done) onBack()
    }
}

/** Progress and outcome of deleting a server with its remote cleanup: what was removed and kept. */
@Composable
private fun CleanupDialog(state: ServerCleanupState, onRetry: () -> Unit, onClose: () -> Unit) {
    // Idle returns without drawing any dialog, so the dialog is shown in all other states.
    val text = when (state) {
        ServerCleanupState.Idle -> return
        ServerCleanupState.Running -> stringResource(R.string.server_delete_cleaning_desc)
        is ServerCleanupState.Error -> state.message
        is ServerCleanupState.Done -> if (state.data.removed.isEmpty() && state.data.kept.isEmpty()) {
            // Done with both lists empty shows a single message; otherwise both labels are shown,
            // even when one of the lists is empty.
            stringResource(R.string.cleanup_nothing)
        } else {
            stringResource(R.string.cleanup_removed_label) + "\n" + state.data.removed.joinToString("\n") +
                "\n" + stringResource(R.string.cleanup_kept_label) + "\n" + state.data.kept.joinToString("\n")
        }
    }
    // onDismissRequest does nothing, so back and outside taps cannot close it. Running has no
    // buttons and waits for the state to change; Error offers retry and cancel; Done offers only
    // the confirm button, and only Done gets the done title.
    AlertDialog(
        onDismissRequest = {},
        title = {
            Text(
                stringResource(
                    if (state is ServerCleanupState.Done) R.string.server_delete_done_title else R.string.server_delete_cleaning_title,
                ),
            )
        },
        text = { Text(text) },
        confirmButton = {
            if (state is ServerCleanupState.Error) TextButton(onClick = onRetry) { Text(stringResource(R.string.server_delete_retry)) }
            if (state is ServerCleanupState.Done) TextButton(onClick = onClose) { Text(stringResource(R.string.server_delete_done_confirm)) }
        },
        dismissButton = { if (state is ServerCleanupState.Error) TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Splits on line breaks, trims each line and drops blank ones while keeping order and duplicates:
 * "a\n\n b " gives [a, b].
 */
private fun lines(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotBlank() }
