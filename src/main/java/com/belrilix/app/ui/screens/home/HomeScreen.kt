/*
 * Draws the main proxy screen and decides how its start/stop toggle launches the proxy. HomeScreen
 * collects state from both view models and picks one of three layouts from the servers snapshot:
 * not loaded, empty, or populated. In the populated layout, the server list sits in a bottom sheet
 * above a scrolling connection hero. Toggling while status.busy stops the proxy. Otherwise
 * startProxyWithTunnel checks for a selected key and, when WireGuard is active, for VPN consent
 * before calling start. When consent is requested, the activity-result callback finishes that
 * start. The split-tunnel modal sits outside all branches and is driven by a saveable flag.
 */
package com.belrilix.app.ui.screens.home

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.ui.components.EmptyState
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.app.ui.screens.splittunnel.SplitTunnelModal
import kotlinx.coroutines.launch

// Главный экран: статус подключения, аптайм, старт/стоп прокси и список серверов в нижнем шите.
@Composable
fun HomeScreen(
    settingsViewModel: SettingsViewModel,
    proxyViewModel: ProxyViewModel,
    onOpenServerSettings: (String) -> Unit,
    onAddServer: () -> Unit = {},
) {
    val context = LocalContext.current
    val status by proxyViewModel.status.collectAsStateWithLifecycle()
    // The uptime text is derived from status.connectedSince, so it follows each new status value
    // collected above.
    val uptimeText = rememberProxyUptime(status.connectedSince)
    val clientConfig by settingsViewModel.clientConfig.collectAsStateWithLifecycle()
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()
    val seasonalDecor by settingsViewModel.seasonalDecor.collectAsStateWithLifecycle()
    val serversSnapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()

    // This call comes before the layout branches, so it runs whether or not the server snapshot
    // has loaded.
    RequestStartupPermissions(settingsViewModel)

    // rememberSaveable keeps the split-tunnel modal open across configuration changes such as
    // rotation, which plain remember would not.
    var showSplitSheet by rememberSaveable { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope lets click callbacks call the suspending partialExpand, since those callbacks are
    // not coroutines themselves.
    val scope = rememberCoroutineScope()
    // Список серверов — в нижнем шите. По умолчанию полусвёрнут.
    val sheetScaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberBottomSheetState(
            initialValue = SheetValue.PartiallyExpanded,
            enabledValues = setOf(SheetValue.PartiallyExpanded, SheetValue.Expanded),
        ),
    )

    // После выдачи VPN-разрешения запускаем прокси.
    val wireGuardPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { _ ->
            if (VpnService.prepare(context) == null) {
                // The result code is ignored, and consent is checked again instead.
                // VpnService.prepare returns null only when consent is now held. If the user
                // declined, it returns an intent again and the proxy is not started.
                proxyViewModel.start()
            }
        },
    )

    // The colour is read once so that the servers sheet and the split-tunnel modal share the same
    // container colour.
    val sheetColor = MaterialTheme.colorScheme.surfaceContainerLow

    // The loaded flag is checked before list emptiness. Without that order, a snapshot that has
    // not loaded yet would briefly show the empty-state screen with its add-server action.
    if (!serversSnapshot.loaded) {
        // Снимок серверов ещё не загружен — показываем пустой экран.
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { }
    } else if (serversSnapshot.list.isEmpty()) {
        // Нет серверов — hero и список не показываем.
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            EmptyState(
                icon = R.drawable.database_outlined_24px,
                title = stringResource(R.string.home_empty_title),
                illustrationDescription = stringResource(R.string.home_empty_desc),
                primaryActionLabel = stringResource(R.string.home_add_server),
                onPrimary = onAddServer,
                modifier = Modifier.fillMaxSize().padding(padding),
            )
        }
    } else {
        // Applying a server applies it first and then collapses the sheet. Opening settings
        // collapses the sheet and then navigates. In both cases partialExpand is launched rather
        // than awaited, so the navigation does not wait for the animation. Editing the call link
        // is locked while status.busy is true.
        BottomSheetScaffold(
            sheetContent = {
                ServersSheetContent(
                    snapshot = serversSnapshot,
                    privacyMode = privacyMode,
                    callLink = clientConfig.vkLink,
                    callLinkLocked = status.busy,
                    onApplyServer = { id ->
                        settingsViewModel.applyServer(id)
                        scope.launch { sheetScaffoldState.bottomSheetState.partialExpand() }
                    },
                    onOpenServerSettings = { id ->
                        scope.launch { sheetScaffoldState.bottomSheetState.partialExpand() }
                        onOpenServerSettings(id)
                    },
                    onSaveCallLink = { settingsViewModel.setActiveVkLink(it) },
                )
            },
            scaffoldState = sheetScaffoldState,
            sheetPeekHeight = 112.dp,
            sheetContainerColor = sheetColor,
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                // Filling the height with a Center arrangement keeps the hero vertically centred.
                // verticalScroll keeps it reachable when the height is short, and widthIn caps its
                // width on wide screens.
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = settingsContentMaxWidth)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // status.busy is treated as running, so the toggle stops the proxy. A haptic
                    // pattern matching the direction plays before the action.
                    ConnectionHero(
                        status = status,
                        uptimeText = uptimeText,
                        seasonalDecor = seasonalDecor,
                        onToggle = {
                            if (status.busy) {
                                HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_OFF)
                                proxyViewModel.stop()
                            } else {
                                HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_ON)
                                // This passes the clientConfig value captured at the last
                                // composition, which is also what the key and WireGuard checks
                                // read.
                                startProxyWithTunnel(
                                    context, wireGuardPermissionLauncher,
                                    proxyViewModel, clientConfig,
                                )
                            }
                        },
                    )
                }
                // Чип split-туннеля — только при активном WireGuard.
                if (clientConfig.wireGuardActive) {
                    // The chip shows as selected for any split-tunnel mode other than "all", so
                    // the default mode leaves it unhighlighted.
                    SplitTunnelChip(
                        selected = clientConfig.splitTunnelMode != "all",
                        onClick = {
                            HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                            showSplitSheet = true
                        },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = Spacing.md),
                    )
                }
            }
        }
    }

    // Bottom-sheet split-туннеля.
    if (showSplitSheet) {
        // Mode and app changes go straight to settingsViewModel, and status.busy is passed through
        // as busy. Dismissing the modal only clears the saveable flag.
        SplitTunnelModal(
            mode = clientConfig.splitTunnelMode,
            apps = clientConfig.splitTunnelApps,
            busy = status.busy,
            onModeChange = settingsViewModel::setSplitTunnelMode,
            onAppsChange = settingsViewModel::setSplitTunnelApps,
            onDismiss = { showSplitSheet = false },
            containerColor = sheetColor,
        )
    }
}

/**
 * The checks run in order: selected key, then VPN consent, then start. Each one returns early, so
 * start runs at most once per toggle. When consent is launched, start runs later from the launcher
 * callback.
 */
private fun startProxyWithTunnel(
    context: Context,
    wireGuardPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    proxyViewModel: ProxyViewModel,
    clientConfig: ClientConfig,
) {
    // Without a selected key, the error string is reported through ProxyStore.fail and nothing is
    // started, whether or not WireGuard is active.
    if (!clientConfig.hasSelectedKey) {
        ProxyStore.fail(context.getString(R.string.error_no_wireguard_key))
        return
    }
    // VPN consent is only checked when WireGuard is active. Otherwise the proxy starts without any
    // system dialog.
    if (clientConfig.wireGuardActive) {
        val intent = VpnService.prepare(context)
        // A non-null intent means consent is missing. The consent activity is launched, and the
        // start is left to the launcher's onResult.
        if (intent != null) {
            wireGuardPermissionLauncher.launch(intent)
            return
        }
    }
    // This line is reached only when a key is selected and either WireGuard is inactive or consent
    // is already held.
    proxyViewModel.start()
}
