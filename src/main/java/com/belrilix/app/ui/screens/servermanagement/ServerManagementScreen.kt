/*
 * Renders the server management screen: it reads the server list snapshot, SSH state, server state
 * and applied options from two view models, keeps editable drafts of the link addresses and the
 * tcp/obf settings, and sends them only when the ✓ button is pressed. Each draft is seeded from
 * the saved value of the chosen server, falling back to the active profile, and is keyed on that
 * value, so a change coming from the view models replaces the draft. Comparing drafts with saved
 * values decides whether the button is shown, and a separate check decides why it is blocked.
 * Applying calls applyServerConfig for the active profile or updateServerConfig for another
 * server, then goes back. The body picks one of three layouts: a make-active card, a
 * connection-lost card or the editing cards.
 */
package com.belrilix.app.ui.screens.servermanagement

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.HostPort
import com.belrilix.app.data.config.ObfProfile
import com.belrilix.app.domain.ServerState
import com.belrilix.app.domain.SshConnectionState
import com.belrilix.app.ui.components.ApplyFab
import com.belrilix.app.ui.components.fabClearance
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.copyToClipboard
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.server.serverSettingsAvailable
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.delay

/**
 * Управление сервером: адреса связи ([ServerConfigCard], только при подключённом SSH) и
 * черновик «Сервер и клиент» ([ServerSyncCard]), который уходит на сервер по кнопке «✓».
 *
 * Кнопка «✓» видна только когда настройки сервера доступны и есть несохранённые правки.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ServerManagementScreen(
    serverViewModel: ServerViewModel,
    settingsViewModel: SettingsViewModel,
    onEditConnection: (() -> Unit)? = null,
    /** id сервера из списка; null — активный профиль. Для активного сохранение идёт через
     * applyServerConfig, для неактивного — через updateServerConfig. */
    serverId: String? = null,
    onBack: () -> Unit,
) {
    // The snapshot holds both the server list and the active id, so target and isLiveEdit are
    // recomputed together whenever either changes.
    val snapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
    // If serverId is given but is not in the list, target is null, and the code below falls back
    // to the active profile's values.
    val target = serverId?.let { id -> snapshot.list.firstOrNull { it.id == id } }
    // A serverId equal to the active id is edited live, exactly as if no id had been passed.
    val isLiveEdit = serverId == null || serverId == snapshot.activeId

    val sshState by serverViewModel.sshState.collectAsStateWithLifecycle()
    val serverState by serverViewModel.serverState.collectAsStateWithLifecycle()
    // Сохранённые адреса выбранного сервера; без своих — адреса профиля.
    val profListen by settingsViewModel.proxyListen.collectAsStateWithLifecycle()
    val profConnect by settingsViewModel.proxyConnect.collectAsStateWithLifecycle()
    // The target's own addresses win; if it has none, the profile's current proxyListen and
    // proxyConnect are used as the baseline for dirty checks.
    val savedListen = target?.proxyListen ?: profListen
    val savedConnect = target?.proxyConnect ?: profConnect
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()
    val activeCfg by settingsViewModel.clientConfig.collectAsStateWithLifecycle()

    // Активный профиль показывает текущие настройки, неактивный — свой снимок.
    val appliedServerOpts by serverViewModel.serverOpts.collectAsStateWithLifecycle()
    // The applied options are used for live editing or a missing target; otherwise the target's
    // stored opts are used, and the applied ones only if that server has no opts saved.
    val serverOpts = if (isLiveEdit || target == null) appliedServerOpts else target.opts ?: appliedServerOpts
    // The same choice is made for the client config, so syncServerSwitches and wireGuardActive
    // below come from the server being edited.
    val client = if (isLiveEdit || target == null) activeCfg else target.client ?: activeCfg

    // Черновик адресов связи; правки копятся тут и применяются кнопкой «✓».
    val proxyListenIp = rememberSaveable(savedListen) {
        mutableStateOf(savedListen.substringBeforeLast(":", "0.0.0.0").ifBlank { "0.0.0.0" })
    }
    val proxyListenPort = rememberSaveable(savedListen) {
        mutableStateOf(savedListen.substringAfterLast(":", "56000"))
    }
    // Keyed on savedConnect, so when a new saved value arrives, any unsaved edit of the connect
    // address is discarded.
    val proxyConnect = rememberSaveable(savedConnect) { mutableStateOf(savedConnect) }

    // Черновик «Сервер и клиент» — редактируется локально, уходит на сервер ТОЛЬКО по «✓».
    // rememberSaveable — переживает поворот.
    val tcpDraft = rememberSaveable(serverOpts.tcpMode) { mutableStateOf(serverOpts.tcpMode) }
    // Each draft is keyed on its own saved field, so an update to one saved field resets only that
    // draft and keeps edits in the others.
    val obfDraft = rememberSaveable(serverOpts.obfProfile) { mutableStateOf(serverOpts.obfProfile) }
    val keyDraft = rememberSaveable(serverOpts.obfKey) { mutableStateOf(serverOpts.obfKey) }
    // mutableIntStateOf holds the timing as a primitive int, and it is read and written through
    // intValue below.
    val timingDraft = rememberSaveable(serverOpts.obfTimingMs) { mutableIntStateOf(serverOpts.obfTimingMs) }

    // The context is passed to the haptic calls and to the clipboard copy in the callbacks.
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }

    // Saved across rotation, so an open overflow menu stays open.
    val menuExpanded = rememberSaveable { mutableStateOf(false) }
    // An inactive server never counts as connected, even when SSH is up, because the SSH session
    // belongs to the active profile.
    val isConnected = isLiveEdit && sshState is SshConnectionState.Connected
    val syncSwitches = client.syncServerSwitches
    // Both Working and Checking count as busy; busy only blocks the ✓ button and does not hide it.
    val serverWorking = serverState is ServerState.Working || serverState is ServerState.Checking
    // Заголовок схлопывается при прокрутке.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    val proxyListen = proxyListenIp.value.ifBlank { "0.0.0.0" } + ":" + proxyListenPort.value
    // Правки сравниваются с сохранённым для ЭТОГО сервера.
    val listenDraftChanged = proxyListen != savedListen ||
        proxyConnect.value != savedConnect

    // The screen is dirty if either address or any of the four tcp/obf drafts differs from the
    // baseline of the server being edited.
    val serverCfgDirty = listenDraftChanged ||
        tcpDraft.value != serverOpts.tcpMode ||
        obfDraft.value != serverOpts.obfProfile ||
        keyDraft.value != serverOpts.obfKey ||
        timingDraft.intValue != serverOpts.obfTimingMs
    // Пустой ключ не блокирует применение; непустой должен быть валидным.
    val serverKeyDraftOk = obfDraft.value == "none" ||
        keyDraft.value.isBlank() ||
        ObfProfile.isValidKey(keyDraft.value)
    // Both addresses must pass HostPort.isValid. The listen address is checked after the blank-IP
    // substitution above.
    val listenDraftValid = HostPort.isValid(proxyListen) && HostPort.isValid(proxyConnect.value)
    // The button appears only when there are unsaved edits and serverSettingsAvailable allows
    // server settings; validity does not affect visibility, only the blocked reason.
    val applyVisible = serverSettingsAvailable(isConnected, syncSwitches) &&
        serverCfgDirty
    // The first matching reason wins: while the server is busy, that message is shown even if the
    // address and key are also invalid, and an invalid address hides an invalid-key message. Null
    // means apply is allowed.
    val applyBlockedMessage = when {
        serverWorking -> stringResource(R.string.apply_blocked_busy)
        !listenDraftValid -> stringResource(R.string.apply_blocked_address)
        !serverKeyDraftOk -> stringResource(R.string.apply_blocked_key)
        else -> null
    }

    // On apply, the tcp flag is turned into "tcp" or "udp", and the timing is sent as 0 when the
    // obf profile is "none". onBack is then called right after the view model call returns, so the
    // screen closes with its drafts.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(stringResource(R.string.provider_server_settings)) },
                scrollBehavior = scrollBehavior,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                actions = {
                    // Меню только для активного профиля, когда задан переход к настройке связи.
                    if (isLiveEdit && onEditConnection != null) {
                        // The Box anchors the DropdownMenu to the overflow icon, so the menu opens
                        // next to it.
                        Box(contentAlignment = Alignment.TopStart) {
                            IconButton(onClick = { menuExpanded.value = true }) {
                                Icon(
                                    Icons.Outlined.MoreVert,
                                    contentDescription = stringResource(R.string.change_server),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Tapping outside the menu or pressing back only closes it, through
                            // onDismissRequest.
                            DropdownMenu(
                                expanded = menuExpanded.value,
                                onDismissRequest = { menuExpanded.value = false },
                            ) {
                                // The menu is closed before the haptic click and before
                                // onEditConnection, so it is not left open when navigation
                                // happens.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.change_server)) },
                                    leadingIcon = { Icon(Icons.Outlined.Devices, contentDescription = null) },
                                    onClick = {
                                        menuExpanded.value = false
                                        HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                                        onEditConnection()
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ApplyFab(
                visible = applyVisible,
                blockedReason = applyBlockedMessage,
                onApply = {
                    HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                    val finalTcp = if (tcpDraft.value) "tcp" else "udp"
                    val finalTiming = if (obfDraft.value == "none") 0 else timingDraft.intValue
                    if (isLiveEdit) {
                        // Активный профиль: применяется на сервере.
                        settingsViewModel.applyServerConfig(
                            proxyListen,
                            proxyConnect.value,
                            finalTcp,
                            obfDraft.value,
                            keyDraft.value,
                            finalTiming,
                        ) { it }
                    } else {
                        // Неактивный сервер: обновляется только сохранённый конфиг.
                        settingsViewModel.updateServerConfig(
                            serverId,
                            proxyListen,
                            proxyConnect.value,
                            finalTcp,
                            obfDraft.value,
                            keyDraft.value,
                            finalTiming,
                        ) { it }
                    }
                    onBack()
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Контент по центру с тем же потолком ширины, что и в настройках.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                // Неактивный сервер при включённой связке: вместо настроек — предложение
                // сделать его активным.
                if (!isLiveEdit && syncSwitches) {
                    // Shown in place of all editing cards. The action makes this server active
                    // through applyServer; the server then becomes live-editable once the
                    // snapshot's activeId changes.
                    HeroCard(
                        R.drawable.host_24px,
                        stringResource(R.string.server_inactive_title),
                        stringResource(R.string.server_inactive_desc),
                        stringResource(R.string.make_active),
                        onAction = {
                            HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                            settingsViewModel.applyServer(serverId)
                        },
                    )
                    // Bottom space for the hero layout; the ✓ button can still be visible here if
                    // drafts are dirty and server settings are available.
                    Spacer(Modifier.height(Spacing.xxl))
                } else {
                    // The flag is created only in this branch and is not saved, so it starts false
                    // each time this branch is entered.
                    val connectionLostVisible = remember { mutableStateOf(false) }
                    // The effect restarts on each change of isConnected, which cancels a pending
                    // delay. On disconnect the flag is set to true at once. On connect it is
                    // cleared only after 2000 ms, so a drop within that window keeps the card flag
                    // set without a gap.
                    LaunchedEffect(isConnected) {
                        if (isConnected) {
                            delay(2_000)
                            connectionLostVisible.value = false
                        } else {
                            connectionLostVisible.value = true
                        }
                    }

                    // Нет связи при включённой связке: карточка потери связи с переподключением.
                    // Error показывается сразу.
                    if (!isConnected && syncSwitches) {
                        // Until the effect has set the flag, a plain disconnect shows no card,
                        // while an Error state shows the card at once.
                        if (sshState is SshConnectionState.Error || connectionLostVisible.value) {
                            // The Error state switches the icon to error_24px and both tints to
                            // the theme's error colour. Any other disconnected state uses
                            // host_24px with the primary and onSurfaceVariant tints.
                            val sshFailed = sshState is SshConnectionState.Error
                            HeroCard(
                                if (sshFailed) R.drawable.error_24px else R.drawable.host_24px,
                                stringResource(R.string.server_connection_lost_title),
                                stringResource(R.string.server_connection_lost_desc),
                                stringResource(R.string.reconnect),
                                onAction = {
                                    HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                                    serverViewModel.reconnectSsh()
                                },
                                iconTint = if (sshFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                descTint = if (sshFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The spacer is added even when the card is hidden, so the layout height
                        // does not jump when the card appears.
                        Spacer(Modifier.height(Spacing.xxl))
                    } else {
                        // This branch is reached when SSH is connected or syncServerSwitches is
                        // off. The syncOffBanner content fades and expands in only in the second
                        // case.
                        AnimatedVisibility(
                            visible = !syncSwitches,
                            enter = fadeIn() + expandVertically(),
                            exit = fadeOut() + shrinkVertically(),
                            content = syncOffBanner,
                        )

                        // Адреса связи редактируются только при живом SSH.
                        if (isConnected) {
                            // The address fields only write the drafts; nothing is saved until ✓
                            // is pressed.
                            ServerConfigCard(
                                listenIp = proxyListenIp.value,
                                onListenIpChange = { proxyListenIp.value = it },
                                listenPort = proxyListenPort.value,
                                onListenPortChange = { proxyListenPort.value = it },
                                connect = proxyConnect.value,
                                onConnectChange = { proxyConnect.value = it },
                            )
                        }
                        // The same serverSettingsAvailable check that gates the ✓ button gates
                        // this card, so the button never shows edits the user cannot see.
                        if (serverSettingsAvailable(isConnected, syncSwitches)) {
                            // The tcp switch is marked disabled while the client has WireGuard
                            // active; tapping it then only gives a haptic. Copy takes
                            // serverOpts.obfKey, the saved key, not the draft. Generating a key
                            // replaces only the draft, which makes the screen dirty until it is
                            // applied.
                            ServerSyncCard(
                                tcpMode = tcpDraft.value,
                                onTcpModeChange = { tcpDraft.value = it },
                                tcpDisabled = client.wireGuardActive,
                                obfProfile = obfDraft.value,
                                onObfProfileChange = {
                                    HapticUtil.perform(ctx, HapticUtil.Pattern.TOGGLE_ON)
                                    obfDraft.value = it
                                },
                                obfKeyDraft = keyDraft.value,
                                onObfKeyChange = { keyDraft.value = it },
                                obfKeyActive = serverOpts.obfKey,
                                obfTimingDraft = timingDraft.intValue,
                                onObfTimingChange = { timingDraft.intValue = it },
                                privacyMode = privacyMode,
                                onCopyKey = {
                                    HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                                    copyToClipboard(ctx, "obf-key", serverOpts.obfKey, true)
                                },
                                onGenKey = {
                                    HapticUtil.perform(ctx, HapticUtil.Pattern.CLICK)
                                    keyDraft.value = ObfProfile.generateKey()
                                },
                                onTcpDisabledClick = {
                                    HapticUtil.perform(ctx, HapticUtil.Pattern.SELECTION)
                                },
                            )
                        }
                        // Запас снизу, чтобы кнопка «✓» не перекрывала последнюю карточку.
                        Spacer(Modifier.height(
                            if (applyVisible) fabClearance else Spacing.xxl))
                    }
                }
            }
        }
    }
}
