package com.belrilix.app.ui.screens.connectionmode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.TunnelTransport
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.screens.splittunnel.SplitTunnelModal
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.delay

/**
 * Settings for **WireGuard mode**: the WireGuard configuration (tunnel name, MTU)
 * and the split-tunnel app picker.
 *
 * Screens are stateless: the caller hoists [settingsViewModel] and [proxyViewModel].
 * When [serverId] is set it targets that profile, otherwise the active one. On entry
 * the transport of the edited profile is coerced to WireGuard once.
 */
@Composable
fun ConnectionModeScreen(
    settingsViewModel: SettingsViewModel,
    proxyViewModel: ProxyViewModel,
    serverId: String? = null,
    onBack: (() -> Unit)? = null,
) {
    val snapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
    val activeClient by settingsViewModel.clientConfig.collectAsStateWithLifecycle()
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()
    val status by proxyViewModel.status.collectAsStateWithLifecycle()
    // The editable profile: the targeted one, or the active one when serverId is null.
    val server = serverId?.let { id -> snapshot.list.firstOrNull { it.id == id } }
    // If serverId names no profile in the list, this falls back to the active config.
    val saved: ClientConfig = server?.client ?: activeClient
    // True when no serverId is given or it matches the active profile. Split-tunnel editing is
    // allowed only then.
    val isTargetActive = serverId == null || serverId == snapshot.activeId

    /**
     * Apply a [ClientConfig] transform to the targeted profile — the editable server when
     * [serverId] is set, otherwise the active profile.
     */
    fun clientEdit(transform: (ClientConfig) -> ClientConfig) {
        if (serverId != null) {
            settingsViewModel.updateServerClient(serverId, transform)
        } else {
            // Reads the view model's current value instead of the collected activeClient, so the
            // transform applies to the latest stored config.
            settingsViewModel.saveClientConfig(
                config = transform(settingsViewModel.clientConfig.value),
                activeServerId = snapshot.activeId,
            )
        }
    }

    // Keyed on the stored value, so a change from outside, or a trimmed name saved back, replaces
    // the field text.
    var wireGuardTunnelName by remember(saved.wireGuardTunnelName) {
        mutableStateOf(saved.wireGuardTunnelName)
    }
    var wireGuardMtuText by remember(saved.wireGuardMtu) {
        mutableStateOf(saved.wireGuardMtu.toString())
    }

    // Saves the current tunnel name and MTU, falling back to defaults for blank or invalid input.
    fun persistWg() {
        clientEdit { current ->
            val cleanName = wireGuardTunnelName.trim().ifBlank { TunnelTransport.DEFAULT_TUNNEL_NAME }
            current.copy(
                tunnelTransport = TunnelTransport.WIREGUARD,
                wireGuardTunnelName = cleanName,
                wireGuardMtu = (wireGuardMtuText.toIntOrNull() ?: ClientConfig.WG_MTU).coerceIn(ClientConfig.MIN_WG_MTU, ClientConfig.MAX_WG_MTU),
            )
        }
    }

    // The transport is always WireGuard — coerce and persist it once if the profile
    // still says otherwise.
    LaunchedEffect(serverId) {
        // Runs on entry and on each serverId change, checking the config loaded at that moment.
        if (saved.tunnelTransport != TunnelTransport.WIREGUARD) {
            clientEdit { it.copy(tunnelTransport = TunnelTransport.WIREGUARD) }
        }
    }

    // Split-tunnel picker is host-owned so it survives recompositions while open.
    var showSplitSheet by rememberSaveable { mutableStateOf(false) }

    // Close the picker when the edited profile isn't the active one.
    LaunchedEffect(isTargetActive) { if (!isTargetActive) showSplitSheet = false }

    // WireGuard tunnel-name / MTU save-on-change (debounced). Re-keyed by serverId so
    // switching which profile is edited doesn't fire a stray save of stale text.
    var initialized by remember(serverId) { mutableStateOf(false) }
    var wgDirty by remember(serverId) { mutableStateOf(false) }
    LaunchedEffect(wireGuardTunnelName, wireGuardMtuText) {
        // The first run happens on entry, or when serverId changes, with the loaded values, so it
        // is skipped to avoid saving text the user never edited.
        if (!initialized) { initialized = true; return@LaunchedEffect }
        wgDirty = true
        // Each keystroke changes a key and cancels this run, so only an edit followed by 600 ms of
        // no typing saves. A cancelled run leaves wgDirty true, which the dispose handler below
        // relies on.
        delay(600)
        // For example, "abc" or "" becomes 1280, "9000" becomes 1500, and "1400" stays 1400.
        val coercedMtu = (wireGuardMtuText.toIntOrNull() ?: ClientConfig.WG_MTU).coerceIn(ClientConfig.MIN_WG_MTU, ClientConfig.MAX_WG_MTU)
        val coercedMtuText = coercedMtu.toString()
        // Rewriting the field changes a key, so this effect runs once more and saves the same
        // values again after another 600 ms.
        if (wireGuardMtuText != coercedMtuText) wireGuardMtuText = coercedMtuText
        persistWg()
        wgDirty = false
    }
    // Flush a pending debounced edit if the screen is left before the save fires.
    val flushWg by rememberUpdatedState<() -> Unit> { persistWg() }
    DisposableEffect(Unit) {
        onDispose {
            // wgDirty is true only while a debounced save is pending or was cancelled, so leaving
            // the screen after a completed save writes nothing extra.
            if (wgDirty) {
                flushWg()
            }
        }
    }

    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = {
                    Text(text = stringResource(R.string.connection_mode_title))
                },
                // Back arrow only when an onBack handler is given.
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector  = com.belrilix.app.ui.components.AppIcons.ArrowBack,
                                contentDescription = stringResource(R.string.back),
                            )
                        }
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Adjust for the soft keyboard so a focused field stays visible instead
                // of being pushed off-screen.
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                WireGuardConfigCard(
                    wgName = wireGuardTunnelName,
                    onWgName = { wireGuardTunnelName = it },
                    mtu = wireGuardMtuText,
                    onMtu = { wireGuardMtuText = it },
                    privacyMode = privacyMode,
                )

                SectionLabel(text = stringResource(R.string.split_tunnel_title))
                SettingsCard {
                    SettingsEntryRow(
                        icon = R.drawable.mobile_24px,
                        title = stringResource(R.string.split_tunnel_title),
                        trailing = R.drawable.unfold_more_24px,
                        enabled = isTargetActive,
                        onClick = { showSplitSheet = true },
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // isTargetActive is checked here too, so the modal is not shown in the frame before the
    // LaunchedEffect above clears showSplitSheet.
    if (showSplitSheet && isTargetActive) {
        SplitTunnelModal(
            mode  = saved.splitTunnelMode,
            apps  = saved.splitTunnelApps,
            busy     = status.busy,
            onModeChange  = settingsViewModel::setSplitTunnelMode,
            onAppsChange  = settingsViewModel::setSplitTunnelApps,
            onDismiss     = { showSplitSheet = false },
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }
}
