/*
 * Edits one client connection config in a scrollable settings screen, either the config of the
 * server whose id is passed or, when no id is given or it matches no server, the active client
 * config. View-model state flows are collected into `saved`, and local mirrors hold text-field and
 * slider values so the UI can move ahead of storage. Every change goes back through clientEdit
 * (written at once) or clientEditDebounced (for counts and sliders that fire often). The two text
 * fields wait 600 ms after the last keystroke before writing. A performance-preset dialog is shown
 * over the screen when its entry row is tapped.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.ProviderLinks
import com.belrilix.app.data.config.VkLinkSelection
import com.belrilix.app.data.server.ServersSnapshot
import com.belrilix.app.domain.config.CloudConfigRepository
import com.belrilix.app.ui.components.CloudConfigSyncHint
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.koin.compose.koinInject

/**
 * With a serverId, edits are applied to that server's own client config; without one, they go to
 * the active client config and are saved against the snapshot's active server id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Suppress("ktlint:standard:function-naming")
@Composable
fun ClientSetupScreen(
    settingsViewModel: SettingsViewModel,
    serverViewModel: ServerViewModel,
    serverId: String? = null,
    onBack: (() -> Unit)? = null,
) {
    val snapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
    val activeClient by settingsViewModel.clientConfig.collectAsStateWithLifecycle()
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()
    val presets by settingsViewModel.performancePresetsList.collectAsStateWithLifecycle()
    val cloudConfigLastSyncAt by settingsViewModel.cloudConfigLastSyncAt.collectAsStateWithLifecycle()

    // A serverId with no match in the snapshot gives a null server, so `saved` falls back to the
    // active client config, and edits still go through the serverId branch of the edit helpers.
    val server = if (serverId != null) {
        snapshot.list.find { it.id == serverId }
    } else {
        null
    }
    val saved: ClientConfig = server?.client ?: activeClient

    val context = LocalContext.current
    val developerMode by settingsViewModel.developerMode.collectAsStateWithLifecycle()

    // Spare VK call links for the link-count pool: the cached config of the current
    // cloud service first, then the cached or fallback config, then the saved pool.
    val cloudConfigRepo = koinInject<CloudConfigRepository>()
    // Starts empty and is filled only by the effect below, so on the first frames poolSize is
    // computed as if no cloud links were known.
    var cloudVkLinks by remember { mutableStateOf<List<String>>(emptyList()) }
    val cloudServiceName = saved.cloudServiceName
    val configPool = saved.vkCallLinkPool
    // Keyed on the service name and the saved pool, so it reruns when either changes. Blank
    // entries are dropped before each ifEmpty check, so a source holding only blanks, such as ["",
    // " "], counts as empty and the next source is tried.
    LaunchedEffect(cloudServiceName, configPool) {
        cloudVkLinks = (
            cloudServiceName
                ?.takeIf { it.isNotBlank() }
                ?.let { cloudConfigRepo.cachedForService(it)?.vkCallLinks }
                .orEmpty()
        )
            .filter { it.isNotBlank() }.ifEmpty {
                cloudConfigRepo.cachedOrFallback().vkCallLinks.filter { it.isNotBlank() }
            }.ifEmpty {
                saved.vkCallLinkPool.filter { it.isNotBlank() }
            }
    }
    // Passed to the connection card as the upper bound for the VK link count.
    val poolSize = VkLinkSelection.poolSize(saved, cloudVkLinks)

    // Keying remember on the stored value resets the field whenever the saved value changes, for
    // example after another server is chosen or a preset is applied.
    var customDnsInput by remember(saved.customDns) { mutableStateOf(saved.customDns) }
    var vkInput by remember(saved.vkLink) { mutableStateOf(saved.vkLink) }

    // Sliders work on floats, while the config stores ints; each mirror is reset when its stored
    // value changes, so a debounced write that lands later pulls the slider to the stored number.
    var threadsSliderValue by remember(saved.threads) {
        mutableFloatStateOf(saved.threads.toFloat())
    }
    var streamsSliderValue by remember(saved.streamsPerCred) {
        mutableFloatStateOf(saved.streamsPerCred.toFloat())
    }
    var connectTimeoutSliderValue by remember(saved.connectTimeoutSec) {
        mutableFloatStateOf(saved.connectTimeoutSec.toFloat())
    }

    // WB threads slider, 0..18.
    var wbThreadsSliderValue by remember(saved.threadsWb) { mutableFloatStateOf(saved.threadsWb.toFloat()) }

    // This re-syncs the VK field when the stored link changes, in addition to the reset that the
    // remember key on the line above already gives.
    LaunchedEffect(saved.vkLink) { vkInput = saved.vkLink }
    LaunchedEffect(saved.threads) { threadsSliderValue = saved.threads.toFloat() }
    LaunchedEffect(saved.streamsPerCred) { streamsSliderValue = saved.streamsPerCred.toFloat() }
    LaunchedEffect(saved.connectTimeoutSec) { connectTimeoutSliderValue = saved.connectTimeoutSec.toFloat() }
    LaunchedEffect(saved.threadsWb) { wbThreadsSliderValue = saved.threadsWb.toFloat() }

    // Each change to the input cancels the running effect and starts a new one, so only a value
    // left unchanged for 600 ms is written. The effect also runs on first composition, so the
    // trimmed current value is written once after 600 ms even without an edit.
    LaunchedEffect(customDnsInput) {
        delay(600)
        clientEdit(serverId, settingsViewModel, snapshot) { cfg ->
            cfg.copy(customDns = customDnsInput.trim())
        }
    }
    LaunchedEffect(vkInput) {
        delay(600)
        clientEdit(serverId, settingsViewModel, snapshot) { cfg ->
            cfg.copy(vkLink = vkInput.trim())
        }
    }

    // The large top bar collapses as the content scrolls up and stays collapsed until the content
    // is scrolled back to the top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    var showPerformancePresetDialog by remember { mutableStateOf(false) }
    // The lock flag is passed to both cards so they can react to a config that is tied to a
    // performance preset.
    val performancePresetsLocked = settingsViewModel.isPerformancePresetLocked(saved, presets)

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = {
                    Text(
                        stringResource(R.string.provider_connection_settings)
                    )
                },
                navigationIcon = {
                    if (onBack != null) {
                        // The back button is only shown when the caller supplies onBack.
                        IconButton(onClick = onBack) {
                            Icon(
                                painterResource(R.drawable.arrow_back_24px),
                                null
                            )
                        }
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = if (onBack != null) {
            // With a back callback the scaffold adds no window insets; without one, it pads the
            // content for the navigation bar.
            WindowInsets(0, 0, 0, 0)
        } else {
            WindowInsets.navigationBars
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content width on wide screens; the outer column's horizontal alignment
            // keeps the capped column centred.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                // The VK field shows the local vkInput, so typing is not held back by the 600 ms
                // write. A VK count change applies the count to the cloud links, or to the
                // config's own pool when none are loaded. maxWbLinks is never below 1, so an empty
                // WB pool still gives a range of 1.
                CloudConnectionCard(
                    serverAddress = saved.serverAddress,
                    vkLink = vkInput,
                    onVkLinkChange = { vkInput = it },
                    localPort = saved.localPort,
                    vkLinkCount = saved.vkLinkCount,
                    maxVkLinks = poolSize,
                    onVkLinkCountChange = { n ->
                        clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                            VkLinkSelection.applyToConfig(
                                cfg,
                                cloudVkLinks.ifEmpty { cfg.vkCallLinkPool },
                                n,
                            )
                        }
                    },
                    wbLinkCount = saved.wbLinkCount,
                    maxWbLinks = saved.wbLinkPool.size.coerceAtLeast(1),
                    onWbLinkCountChange = { n ->
                        clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                            val picked = ProviderLinks
                                .pick(cfg.wbLinkPool, n, randomize = false)
                            // randomize = false makes the pick deterministic for a given pool and
                            // count, so repeated changes give the same set. The pool stays whole;
                            // the picked links and the count are stored beside it.
                            cfg.copy(wbLinks = picked, wbLinkCount = n)
                        }
                    },
                    showLinkCounts = developerMode,
                    onTick = {
                        HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
                    },
                    performanceLocked = performancePresetsLocked,
                )

                // The performance sliders are only shown in developer mode.
                if (developerMode) {
                    // Each slider sets its local value first, so the thumb moves at once while the
                    // write is debounced. Threads are rounded and clamped to 1..128, and streams
                    // per credential are capped at the new thread count: 10.6 becomes 11 threads,
                    // and a stored 20 streams drops to 11. Streams are clamped to 1..50 and to at
                    // most the thread count, so 30 with 8 threads is stored as 8. WB threads are
                    // stored in 0..18 and shown only when the core providers include "wb".
                    PerformanceCard(
                        threads = threadsSliderValue,
                        onThreads = { v ->
                            threadsSliderValue = v
                            val newThreads = v.roundToInt().coerceIn(1, 128)
                            clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                                cfg.copy(
                                    threads = newThreads,
                                    streamsPerCred = cfg.streamsPerCred.coerceAtMost(newThreads),
                                )
                            }
                        },
                        streamsPerCred = streamsSliderValue,
                        onStreamsPerCred = { v ->
                            streamsSliderValue = v
                            val newStreams = v.roundToInt().coerceIn(1, 50)
                            clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                                cfg.copy(
                                    streamsPerCred = newStreams.coerceAtMost(cfg.threads.coerceAtLeast(1)),
                                )
                            }
                        },
                        onTick = { HapticUtil.perform(context, HapticUtil.Pattern.SELECTION) },
                        performanceLocked = performancePresetsLocked,
                        connectTimeoutSec = connectTimeoutSliderValue.roundToInt(),
                        autoConnectTimeoutSec = saved.autoConnectTimeoutSec(),
                        onConnectTimeout = { sec ->
                            connectTimeoutSliderValue = sec.toFloat()
                            clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                                cfg.copy(connectTimeoutSec = sec)
                            }
                        },
                        threadsWb = wbThreadsSliderValue.roundToInt(),
                        onThreadsWb = { v ->
                            wbThreadsSliderValue = v.toFloat()
                            clientEditDebounced(serverId, settingsViewModel, snapshot) { cfg ->
                                cfg.copy(threadsWb = v.coerceIn(0, 18))
                            }
                        },
                        showThreadsWb = saved.providersForCore().contains("wb"),
                    )
                }

                // Entry that opens the performance presets dialog.
                SettingsGroup {
                    // The group holds a single item, so index 0 of count 1 marks it as both first
                    // and last.
                    SettingsGroupItem(index = 0, count = 1) {
                        SettingsEntryRow(
                            icon = R.drawable.local_fire_24px,
                            title = stringResource(R.string.performance_presets_button),
                            subtitle = stringResource(R.string.performance_presets_settings_desc),
                            onClick = {
                                HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
                                showPerformancePresetDialog = true
                            },
                        )
                    }
                }

                // A DNS mode change is written at once; the custom DNS text goes through
                // customDnsInput and its 600 ms delay.
                DnsCard(
                    dnsMode = saved.dnsMode,
                    onDnsMode = { mode ->
                        HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_ON)
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(dnsMode = mode) }
                    },
                    customDns = customDnsInput,
                    onCustomDns = { customDnsInput = it },
                    useCarrierDns = saved.useCarrierDns,
                    onUseCarrierDns = { v ->
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(useCarrierDns = v) }
                    },
                )

                // Each toggle here is written immediately with clientEdit; the magicTurn value is
                // trimmed before it is stored.
                AdvancedSection(
                    useUdp = saved.useUdp,
                    onUseUdpChange = { v ->
                        HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_ON)
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(useUdp = v) }
                    },
                    manualCaptcha = saved.manualCaptcha,
                    onManualCaptchaChange = { v ->
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(manualCaptcha = v) }
                    },
                    browser = saved.browser,
                    onBrowserChange = { v ->
                        HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_ON)
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(browser = v) }
                    },
                    magicSwitch = saved.magicSwitch,
                    onMagicSwitchChange = { v ->
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(magicSwitch = v) }
                    },
                    magicTurn = saved.magicTurn,
                    onMagicTurnChange = { v ->
                        clientEdit(serverId, settingsViewModel, snapshot) { it.copy(magicTurn = v.trim()) }
                    },
                    privacyMode = privacyMode,
                )

                // Shows when the cloud config was last synced, as collected from the view model.
                CloudConfigSyncHint(
                    lastSyncAt = cloudConfigLastSyncAt,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Leaves extra room below the last card at the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The preset list is collected again here, so the dialog shows the newest list while it is
    // open. The current preset is worked out from `saved`, and choosing one applies it to
    // serverId, which is null for the active config, before the dialog closes.
    if (showPerformancePresetDialog) {
        val latestPresets by settingsViewModel.performancePresetsList.collectAsStateWithLifecycle()
        PerformancePresetDialog(
            presets = latestPresets,
            currentPreset = settingsViewModel.currentPerformancePreset(saved, latestPresets),
            showProviderWarning = false,
            onSelect = { preset ->
                settingsViewModel.applyPerformancePresetToServer(serverId, preset)
                showPerformancePresetDialog = false
            },
            onDismiss = { showPerformancePresetDialog = false },
        )
    }
}

/**
 * Writes one edit at once. With a serverId the view model applies the transform to that server's
 * client. Without one, the transform runs here on clientConfig.value read at call time rather than
 * on the composed `saved`, and the result is saved for the active id of the snapshot captured when
 * the calling lambda was built.
 */
private fun clientEdit(
    serverId: String?,
    settingsViewModel: SettingsViewModel,
    snapshot: ServersSnapshot,
    transform: (ClientConfig) -> ClientConfig,
) {
    if (serverId != null) {
        settingsViewModel.updateServerClient(serverId, transform = transform)
    } else {
        val base = settingsViewModel.clientConfig.value
        settingsViewModel.saveClientConfig(transform(base), snapshot.activeId)
    }
}

/**
 * Used for counts and sliders that fire many times during a drag. Unlike clientEdit, both branches
 * pass the transform itself to the view model's debounced calls instead of applying it here, and
 * the null-serverId branch targets the snapshot's active id.
 */
private fun clientEditDebounced(
    serverId: String?,
    settingsViewModel: SettingsViewModel,
    snapshot: ServersSnapshot,
    transform: (ClientConfig) -> ClientConfig,
) {
    if (serverId != null) {
        settingsViewModel.updateServerClientDebounced(serverId, transform = transform)
    } else {
        settingsViewModel.saveClientConfigDebounced(
            serverId = snapshot.activeId,
            transform = transform,
        )
    }
}
