package com.belrilix.app.ui.screens.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.server.Server
import com.belrilix.app.ui.components.EmptyState
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.share.ShareUiState
import com.belrilix.app.viewmodel.share.ShareViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Вкладка «Поделиться»: ссылка на свой сервер для другого человека (WireGuard или прокси) и список
 * тех, кому доступ уже выдан. Без своих серверов — заглушка с переходом к добавлению.
 */
@Composable
fun ShareScreen(onNavigateBack: () -> Unit, isVisible: Boolean, viewModel: ShareViewModel = koinViewModel()) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The server is read over SSH once the screen has settled, and again for another server.
    LaunchedEffect(isVisible, state.selectedServer) { if (isVisible) viewModel.load() }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.share_title)) }) }) { padding ->
        if (state.servers.isEmpty()) {
            EmptyState(
                icon = R.drawable.share_24px,
                title = stringResource(R.string.share_empty_title),
                illustrationDescription = stringResource(R.string.share_empty_desc),
                primaryActionLabel = stringResource(R.string.share_empty_add),
                onPrimary = onNavigateBack,
                modifier = Modifier.fillMaxSize().padding(padding),
            )
            return@Scaffold
        }
        Column(Modifier.padding(padding)) {
            PrimaryTabRow(selectedTabIndex = tab) {
                listOf(R.string.share_tab_connection, R.string.share_tab_users).forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(label)) })
                }
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            ) {
                if (tab == 0) {
                    ShareConnectionTab(
                        state = state,
                        onSelectServer = remember(viewModel) { SelectServerReference(viewModel)::invoke },
                        onUserNameChange = remember(viewModel) { SetUserNameReference(viewModel)::invoke },
                        onClientIdChange = remember(viewModel) { SetManualClientIdReference(viewModel)::invoke },
                        onSetMode = remember(viewModel) { SetShareModeReference(viewModel)::invoke },
                        onSetShareVkLink = remember(viewModel) { SetShareVkLinkReference(viewModel)::invoke },
                        onVkLinkChange = remember(viewModel) { SetVkLinkToShareReference(viewModel)::invoke },
                        onRetryInfo = remember(viewModel) { RetryInfoReference(viewModel)::invoke },
                    )
                    Button(onClick = viewModel::createShare, enabled = state.canCreate, modifier = Modifier.fillMaxWidth()) {
                        if (state.creating) LoadingIndicator(Modifier.size(24.dp))
                        else Text(stringResource(R.string.share_create_button))
                    }
                } else ShareUsersTab(state, viewModel)
            }
        }
    }
    state.result?.let { ShareResultSheet(it, state.shareInfo, onDismiss = viewModel::dismissResult) }
    (state.revokePeer?.name ?: state.revokeClient?.name)?.let {
        RevokeDialog(it, state.revoking, onConfirm = viewModel::confirmRevoke, onDismiss = viewModel::cancelRevoke)
    }
}

/** The server's WireGuard peers and proxy clients, each with reshare and revoke. */
@Composable
private fun ShareUsersTab(state: ShareUiState, viewModel: ShareViewModel) {
    val askRevoke = remember(viewModel) { AskRevokeReference(viewModel)::invoke }
    val askRevokeClient = remember(viewModel) { AskRevokeClientReference(viewModel)::invoke }
    val resharePeer = remember(viewModel) { ResharePeerReference(viewModel)::invoke }
    val reshareClient = remember(viewModel) { ReshareClientReference(viewModel)::invoke }
    ServerSelector(state.servers, state.selectedServer, remember(viewModel) { SelectServerReference(viewModel)::invoke })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { SectionLabel(stringResource(R.string.share_users_section)) }
        IconButton(onClick = viewModel::load, enabled = !state.infoLoading) {
            Icon(painterResource(R.drawable.refresh_24px), stringResource(R.string.share_users_refresh))
        }
    }
    state.infoError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (state.infoLoading) LoadingIndicator()
    else if (state.peers.isEmpty() && state.clients.isEmpty()) Text(stringResource(R.string.share_users_empty))
    // Only a peer the app added keeps its own key, so only such a peer's config can be shared again.
    state.peers.forEach { peer ->
        UserCard(peer.name, peer.address, { resharePeer(peer) }.takeIf { peer.privateKey.isNotBlank() }) { askRevoke(peer) }
    }
    state.clients.forEach { client ->
        UserCard(client.name, stringResource(R.string.share_client_proxy_access), { reshareClient(client) }) { askRevokeClient(client) }
    }
}

@Composable
private fun UserCard(name: String, detail: String, onReshare: (() -> Unit)?, onRevoke: () -> Unit) {
    SettingsCard {
        SettingsFieldSlot {
            Text(name.ifEmpty { stringResource(R.string.share_peer_unnamed) }, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row {
                onReshare?.let { TextButton(onClick = it) { Text(stringResource(R.string.share_peer_reshare)) } }
                TextButton(onClick = onRevoke) {
                    Text(stringResource(R.string.share_peer_revoke), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/** The server to share, from the user's own servers. */
@Composable
internal fun ServerSelector(servers: List<Server>, selectedServer: String?, onSelectServer: (String?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = servers.find { it.id == selectedServer }?.name ?: stringResource(R.string.share_server_none),
            onValueChange = {},
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text(stringResource(R.string.share_server_label)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            servers.forEach { server ->
                DropdownMenuItem(text = { Text(server.name) }, onClick = {
                    expanded = false
                    onSelectServer(server.id)
                })
            }
        }
    }
}
