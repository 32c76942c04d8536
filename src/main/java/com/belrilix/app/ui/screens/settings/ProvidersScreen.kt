/*
 * Renders the settings screen where the user picks which providers are active, sets their priority
 * order and chooses the multi mode. A local `ProvidersDraft` drives the UI. It is seeded from the
 * view model's saved config and rebuilt by two effects when the saved profile or the preset-driven
 * provider fields change. Each edit copies the draft and then persists it through
 * `setUserProviders`, except while the preset is followed. The reorderable list turns a vertical
 * drag on a card's handle into neighbour swaps, and each swap reports back through `onMove`, which
 * rewrites both `order` and `selected` in the draft.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.MultiMode
import com.belrilix.app.data.config.Provider
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsBackButton
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowIcon
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlin.math.min
import kotlinx.coroutines.launch

// Сохраняем выбор только в ручном режиме, пресет управляет провайдерами сам.
private fun ProvidersDraft.persist(vm: SettingsViewModel) {
    if (followPreset) return
    // Callers that change order or selection rebuild `selected` by filtering `order`, so the list
    // sent here is in displayed priority order; a multi-mode change passes `selected` through
    // unchanged.
    vm.setUserProviders(selected, multiMode)
}

/**
 * The saved config is only read to build drafts, and the draft is the single source for what every
 * control shows. So a control reflects an edit at once, without waiting for the config flow to
 * emit again.
 */
@Composable
fun ProvidersScreen(settingsViewModel: SettingsViewModel, onBack: () -> Unit) {
    val saved by settingsViewModel.clientConfig.collectAsStateWithLifecycle()
    // `remember` has no keys, so this seeds the draft only once; later resyncs happen only through
    // the two effects below.
    var draft by remember {
        mutableStateOf(ProvidersDraft(
            followPreset = saved.providersFollowPreset,
            selected = saved.effectiveProviders(),
            order = saved.providersDisplayOrder(),
            multiMode = MultiMode.normalize(saved.multiMode)
        ))
    }
    // Switching profile key or cloud service throws away any manual draft and rebuilds it from the
    // saved config. This also runs on first composition, producing the same draft the `remember`
    // block built.
    LaunchedEffect(saved.profileKeyId, saved.cloudServiceName) {
        draft = ProvidersDraft(
            followPreset = saved.providersFollowPreset,
            selected = saved.effectiveProviders(),
            order = saved.providersDisplayOrder(),
            multiMode = MultiMode.normalize(saved.multiMode)
        )
    }
    // Re-syncs only while the saved config follows the preset. In manual mode, the config updates
    // caused by this screen's own `persist` calls leave the draft alone, so an in-progress order
    // is not overwritten by the round trip.
    LaunchedEffect(saved.providersFollowPreset, saved.provider, saved.providers, saved.multiMode) {
        if (saved.providersFollowPreset) {
            draft = ProvidersDraft(
                followPreset = true,
                selected = saved.effectiveProviders(),
                order = saved.providersDisplayOrder(),
                multiMode = MultiMode.normalize(saved.multiMode)
            )
        }
    }
    // Taken from the draft rather than the saved config, so flipping the switch locks or unlocks
    // the manual controls in the same frame.
    val locked = draft.followPreset
    // Holds the kind whose info dialog is open; null means no dialog is shown.
    var infoProvider by remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved here because `stringResource` needs composition and cannot be called inside the
    // coroutine launched from the checked-change callback.
    val lastProviderMessage = stringResource(R.string.providers_last_required)

    // The behavior's nested-scroll connection is attached to the Scaffold, so scrolling the inner
    // column collapses the large top bar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // Content window insets are zeroed, so `innerPadding` only carries the app bar and snackbar
    // space and adds no system-bar padding.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(stringResource(R.string.settings_providers)) },
                navigationIcon = { SettingsBackButton(onBack) },
                scrollBehavior = scrollBehavior
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        // `widthIn` caps the width, then `fillMaxWidth` fills up to that cap, and the outer
        // column's centered alignment centers the result on wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = settingsContentMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg)
        ) {
            SettingsCard {
                // Updates the draft and the view model together. When turned on, the effect keyed
                // on `providersFollowPreset` later refills the draft from the preset. When turned
                // off, the current draft stays as the starting manual selection.
                SettingsSwitchRow(
                    title = stringResource(R.string.providers_follow_preset),
                    description = stringResource(R.string.providers_follow_preset_desc),
                    checked = draft.followPreset,
                    onCheckedChange = { v ->
                        draft = draft.copy(followPreset = v)
                        settingsViewModel.setProvidersFollowPreset(v)
                    }
                )
            }

            SectionLabel(stringResource(R.string.providers_manual_section))
            SettingsCard {
                SettingsFieldSlot(spacedBy = Spacing.sm) {
                    SettingsControlLabel(stringResource(R.string.multi_mode_title))
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // `index` and `count` let `itemShape` round only the outer corners of the
                        // first and last segments.
                        MultiMode.VALUES.forEachIndexed { index, raw ->
                            SegmentedButton(
                                selected = draft.multiMode == raw,
                                onClick = {
                                    if (!locked) {
                                        // `persist` is called on the copied draft, so it saves the
                                        // new multi mode; it would no-op anyway if the draft
                                        // followed the preset.
                                        draft = draft.copy(multiMode = raw).also { it.persist(settingsViewModel) }
                                    }
                                },
                                enabled = !locked,
                                shape = SegmentedButtonDefaults.itemShape(
                                    index = index,
                                    count = MultiMode.VALUES.size
                                ),
                                label = {
                                    Text(
                                        text = multiModeLabel(raw),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            )
                        }
                    }
                    Text(
                        text = stringResource(R.string.providers_priority_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // `onMove` moves one item and then refilters `selected` through the new order. For
            // example, order [a,b,c] with selected [c,a] and `onMove(0,1)` gives order [b,a,c] and
            // selected [a,c]. Unchecked providers keep their slot in `order`, so they can be
            // reordered too.
            ReorderableProviderList(
                order = draft.order,
                selected = draft.selected,
                enabled = !locked,
                onMove = { from, to ->
                    val order = draft.order.toMutableList()
                    val item = order.removeAt(from)
                    order.add(to, item)
                    val nextSelected = order.filter { it in draft.selected }
                    draft = draft.copy(order = order, selected = nextSelected).also { it.persist(settingsViewModel) }
                },
                onCheckedChange = { kind, checked ->
                    val nextSelected = if (checked) (draft.selected + kind).distinct() else draft.selected.filter { it != kind }
                    if (nextSelected.isEmpty()) {
                        // Unchecking the last selected provider is refused: the draft is
                        // unchanged, so the switch, whose state comes from `draft.selected`, stays
                        // on and a snackbar explains why.
                        scope.launch { showProviderMessage(snackbarHostState, lastProviderMessage) }
                    } else {
                        // Rebuilt from `order` so a newly checked provider takes its list position
                        // instead of going last. For example, order [a,b,c] with selected [c],
                        // checking a gives nextSelected [c,a], which is stored as [a,c].
                        draft = draft.copy(selected = draft.order.filter { it in nextSelected })
                            .also { it.persist(settingsViewModel) }
                    }
                },
                onInfo = { kind -> infoProvider = kind }
            )

        }
        }
    }

    // Shown outside the Scaffold content; both dismissing and the close button clear
    // `infoProvider`, which removes the dialog.
    infoProvider?.let { kind ->
        AlertDialog(
            onDismissRequest = { infoProvider = null },
            icon = { SettingsRowIcon(providerIcon(kind)) },
            title = { Text(providerLabel(kind)) },
            text = { Text(providerInfo(kind)) },
            confirmButton = { TextButton(onClick = { infoProvider = null }) { Text(stringResource(R.string.providers_info_close)) } }
        )
    }

}

/**
 * Lays out one card per entry of `order`, with 1-based priority labels, and turns handle drags
 * into single-step `onMove` calls. The parent recomposes with the new order after each move.
 */
@Composable
private fun ReorderableProviderList(
    order: List<String>,
    selected: List<String>,
    enabled: Boolean,
    onMove: (Int, Int) -> Unit,
    onCheckedChange: (String, Boolean) -> Unit,
    onInfo: (String) -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // This upper bound on the swap distance is converted to pixels once per composition for the
    // current density.
    val swapThresholdPx = with(density) { 28.dp.toPx() }
    // Each card reports its measured height here by kind; a drag does nothing until its card has a
    // height entry. Entries are never removed.
    val heights = remember { mutableStateMapOf<String, Float>() }

    // orderRef обновляется при каждой композиции, чтобы обработчик жеста
    // видел актуальный порядок без перезапуска pointerInput
    val orderRef = remember { mutableStateOf(order) }.apply { value = order }
    // The gesture coroutine survives recompositions because `pointerInput` is keyed only on kind
    // and enabled. Without this, it would keep calling the first `onMove`, whose closure reads an
    // old draft.
    val currentOnMove by rememberUpdatedState(onMove)

    // At most one kind is dragged at a time, and `dragOffset` is the distance accumulated since
    // the drag started or since the last swap.
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Keyed by kind, so a swap moves the card with its running drag handler.
        order.forEachIndexed { index, kind -> key(kind) {
            val isDragging = dragging == kind

            // When disabled, no pointer input is attached, so the handle ignores drags entirely.
            val dragModifier = if (enabled) {
                // Keys are kind and enabled, so toggling enabled restarts gesture detection, while
                // a reorder keeps the running detector because the card keeps its `key(kind)`
                // slot.
                Modifier.pointerInput(kind, enabled) {
                    detectVerticalDragGestures(
                        onDragStart = {
                            dragging = kind
                            dragOffset = 0f
                            HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
                        },
                        onDragEnd = {
                            dragging = null
                            dragOffset = 0f
                        },
                        onDragCancel = {
                            dragging = null
                            dragOffset = 0f
                        },
                        onVerticalDrag = { _, amount ->
                            val current = orderRef.value
                            if (dragging != kind) return@detectVerticalDragGestures
                            dragOffset += amount
                            val pos = current.indexOf(kind).takeIf { it >= 0 } ?: return@detectVerticalDragGestures
                            val height = heights[kind] ?: return@detectVerticalDragGestures
                            val threshold = min(swapThresholdPx, height * 0.22f)
                            when {
                                // The threshold is the smaller of 28dp in pixels and 22% of the
                                // card's height. For example, a 200px card at density 2 gives
                                // min(56, 44) = 44px. Passing 44px moves the card down one slot
                                // and resets the offset, so another 44px of drag moves it again.
                                // The last card cannot move down.
                                dragOffset > threshold && pos < current.lastIndex -> {
                                    currentOnMove(pos, pos + 1)
                                    dragOffset = 0f
                                    HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
                                }
                                // This is the mirror case: an upward drag past the threshold moves
                                // the card one slot up. The first card cannot move up.
                                dragOffset < -threshold && pos > 0 -> {
                                    currentOnMove(pos, pos - 1)
                                    dragOffset = 0f
                                    HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
                                }
                            }
                        }
                    )
                }
            } else Modifier

            // `priority` is 1-based from the current index, so labels update as soon as the parent
            // recomposes with a new order.
            ProviderPriorityCard(
                kind = kind,
                priority = index + 1,
                checked = kind in selected,
                enabled = enabled,
                dragging = isDragging,
                dragOffset = if (isDragging) dragOffset else 0f,
                onSize = { px -> heights[kind] = px },
                onCheckedChange = { checked -> onCheckedChange(kind, checked) },
                onInfo = { onInfo(kind) },
                dragModifier = dragModifier
            )
        } }
    }

}

/**
 * Draws one provider row, whose translation, scale, shadow and color show whether it is being
 * dragged. It reports its height back for the swap threshold.
 */
@Composable
private fun ProviderPriorityCard(
    kind: String,
    priority: Int,
    checked: Boolean,
    enabled: Boolean,
    dragging: Boolean,
    dragOffset: Float,
    onSize: (Float) -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    onInfo: () -> Unit,
    dragModifier: Modifier
) {
    val context = LocalContext.current
    val titleColor = if (enabled) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    // While dragging, `snap` makes the card follow the finger exactly, and a swap's reset to 0
    // happens in the same frame as the slot change. On release, the spring eases it back to 0.
    val animatedOffset by animateFloatAsState(
        targetValue = if (dragging) dragOffset else 0f,
        animationSpec = if (dragging) snap() else spring(stiffness = 800f),
        label = "provider_drag"
    )

    // The translation lives in `graphicsLayer`, so it does not change layout and neighbours stay
    // put until a swap. `zIndex` draws the dragged card above them.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { onSize(it.height.toFloat()) }
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer {
                translationY = animatedOffset
                scaleX = if (dragging) 1.02f else 1f
                scaleY = if (dragging) 1.02f else 1f
                shadowElevation = if (dragging) 10f else 0f
            },
        shape = MaterialTheme.shapes.large,
        color = if (dragging) {
            MaterialTheme.colorScheme.surfaceContainerHighest
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
        tonalElevation = if (checked) 1.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.sm, top = Spacing.md, end = Spacing.md, bottom = Spacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this 40dp handle gets `dragModifier`, so vertical drags elsewhere on the card
            // are not read as reordering.
            Icon(
                painter = painterResource(R.drawable.drag_handle_24px),
                contentDescription = stringResource(R.string.providers_drag_handle),
                modifier = Modifier
                    .size(40.dp)
                    .then(dragModifier)
                    .padding(Spacing.xs),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
                    .copy(alpha = if (enabled) 1f else 0.38f)
            )
            SettingsRowIcon(providerIcon(kind), rowActive = enabled)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = Spacing.md, end = Spacing.sm)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = providerLabel(kind),
                        style = MaterialTheme.typography.bodyLarge,
                        color = titleColor
                    )
                    // Removing the minimum interactive size keeps the info button at 22dp next to
                    // the title instead of expanding its touch target.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        IconButton(onClick = onInfo, modifier = Modifier.size(22.dp)) {
                            Icon(
                                painter = painterResource(R.drawable.info_24px),
                                contentDescription = providerLabel(kind),
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.providers_priority_n, priority),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The haptic plays on every toggle before the callback decides, including when the
            // parent refuses to uncheck the last provider.
            Switch(
                checked = checked,
                onCheckedChange = { target ->
                    HapticUtil.perform(
                        context,
                        if (target) HapticUtil.Pattern.TOGGLE_ON else HapticUtil.Pattern.TOGGLE_OFF
                    )
                    onCheckedChange(target)
                },
                enabled = enabled
            )
        }
    }
}

/**
 * Any normalized value other than "wb" or "yandex" gets the vk label.
 */
@Composable
private fun providerLabel(value: String): String = when (Provider.normalize(value)) {
    "wb" -> stringResource(R.string.provider_wb)
    "yandex" -> stringResource(R.string.provider_yandex)
    else -> stringResource(R.string.provider_vk)
}

/**
 * The info text uses the same fallback: anything not "wb" or "yandex" gets the vk text.
 */
@Composable
private fun providerInfo(value: String): String = when (Provider.normalize(value)) {
    "wb" -> stringResource(R.string.provider_wb_info)
    "yandex" -> stringResource(R.string.provider_yandex_info)
    else -> stringResource(R.string.provider_vk_info)
}

/**
 * It returns a drawable resource id rather than a painter, so it needs no composition, and unknown
 * values fall back to the vk icon.
 */
private fun providerIcon(value: String): Int = when (Provider.normalize(value)) {
    "wb" -> R.drawable.ic_provider_wb
    "yandex" -> R.drawable.ic_provider_yandex
    else -> R.drawable.ic_provider_vk
}

/**
 * Only the normalized value "fallback" gets its own label; every other value is labeled as mix.
 */
@Composable
private fun multiModeLabel(value: String): String = when (MultiMode.normalize(value)) {
    "fallback" -> stringResource(R.string.multi_mode_fallback)
    else -> stringResource(R.string.multi_mode_mix)
}
