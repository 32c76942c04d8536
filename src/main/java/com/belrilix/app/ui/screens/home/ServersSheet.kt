/*
 * Builds the body of the server sheet: a header with the active server's name and masked peer
 * address, a provider chip, and a scrollable list of saved servers. ServersSheetContent reads
 * everything from one ServersSnapshot and sends user actions out through callbacks. Each list row
 * reports a tap through onApplyServer and a gear tap through onOpenServerSettings, always with the
 * server's id. When the chip is editable, tapping it raises a saveable flag that shows
 * CallLinkDialog, and saving passes the trimmed link to onSaveCallLink. Provider strings pass
 * through Provider.normalize and then to three helpers that pick the icon, colours and label, with
 * vk as the fallback.
 */
package com.belrilix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.Provider
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServersSnapshot
import com.belrilix.app.ui.components.ServerRow
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.maskedPeerAddress
import com.belrilix.app.ui.util.pasteFromClipboard

/**
 * Every callback has a no-op default, so a caller can leave out the actions it does not handle.
 * The dialog's open flag is owned here, not by the caller.
 */
@Composable
fun ServersSheetContent(
    snapshot: ServersSnapshot,
    privacyMode: Boolean = false,
    callLink: String = "",
    callLinkLocked: Boolean = false,
    onApplyServer: (String) -> Unit = {},
    onOpenServerSettings: (String) -> Unit = {},
    onSaveCallLink: (String) -> Unit = {},
) {
    val active = snapshot.active
    // The chip can be edited only when a server is active and the link is not locked. With no
    // active server it stays display-only even if callLinkLocked is false.
    val callLinkEditable = active != null && !callLinkLocked
    // rememberSaveable keeps the dialog open across configuration changes and saved-state restore,
    // so a rotation does not close it.
    var showCallLinkDialog by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xxl, vertical = Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same name value feeds both the tooltip and the title, so the tooltip always
            // shows the full text that the one-line title may cut off with an ellipsis.
            val name = active?.name ?: stringResource(R.string.server_unsaved_label)
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                tooltip = { PlainTooltip { Text(name) } },
                state = rememberTooltipState(),
                // Сервер не выбран — показывать нечего, тултип отключён
                enableUserInput = active != null,
            ) {
                Text(
                    name,
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Адрес сервера в primary.
            val peerDisplay = active?.client?.let { maskedPeerAddress(it) }
            // The spacer is always drawn, even when there is no address, so the header layout does
            // not change between servers.
            Spacer(Modifier.height(4.dp))
            // Пересоздаётся при смене сервера, ключа профиля или адреса.
            key(active?.id, active?.client?.profileKeyId, active?.client?.serverAddress) {
                // When there is no active server, or masking returns null, an empty string is
                // shown instead of removing the Text. This keeps the header structure the same.
                Text(
                    text = peerDisplay ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // When there is no active server, or its client has no provider, the chip shows "vk". In
        // the first case the chip is also not editable, because callLinkEditable needs an active
        // server.
        val provider = active?.client?.provider ?: "vk"
        ProviderChip(
            current = provider,
            editable = callLinkEditable,
            onClick = { showCallLinkDialog = true },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(20.dp))

        Text(
            stringResource(R.string.servers_sheet_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = Spacing.xxl, end = Spacing.lg, bottom = Spacing.sm),
        )

        // weight(1f) gives the list whatever height is left in the full-height column. The header,
        // chip and title stay fixed while only the list scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
        ) {
            // Rows are keyed by server id, so they keep their state when the list reorders. Two
            // servers with the same id would make LazyColumn throw on duplicate keys. The
            // highlight compares with snapshot.activeId rather than active.
            itemsIndexed(snapshot.list, key = { _, p -> p.id }) { _, server ->
                ServerRow(server, onApplyServer, onOpenServerSettings, isActive = server.id == snapshot.activeId)
            }
        }
    }

    // The dialog is composed outside the Column because it opens in its own window, so its place
    // in the layout does not matter. Save closes the dialog first and then reports the link.
    if (showCallLinkDialog) {
        CallLinkDialog(
            initial = callLink,
            onSave = { link ->
                showCallLinkDialog = false
                onSaveCallLink(link)
            },
            onDismiss = { showCallLinkDialog = false },
        )
    }
}

/** Строка сервера в шите: нажатие делает его активным, шестерёнка открывает его настройки. */
@Composable
private fun ServerRow(
    server: Server,
    onApply: (String) -> Unit,
    onOpenSettings: (String) -> Unit,
    isActive: Boolean,
) {
    // Wraps the shared ServerRow component for one Server. The subtitle becomes an empty string
    // when masking returns null, and both the row tap and the gear report server.id rather than
    // the Server object.
    ServerRow(
        name = server.name,
        subtitle = maskedPeerAddress(server.client).orEmpty(),
        isActive = isActive,
        shape = MaterialTheme.shapes.large,
        onClick = { onApply(server.id) },
        trailing = {
            IconButton(onClick = { onOpenSettings(server.id) }) {
                Icon(
                    painterResource(R.drawable.settings_24px),
                    contentDescription = stringResource(R.string.provider_server_settings),
                )
            }
        },
    )
}

/**
 * Chooses between two looks for the same content. A tonal Button with a pencil is used when
 * editable, and a plain pill Surface otherwise.
 */
@Composable
private fun ProviderChip(
    current: String,
    editable: Boolean = false,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both variants share this padding, so the chip keeps the same inner spacing when it switches
    // between clickable and static. The start padding is the smaller one, so the icon sits closer
    // to the left edge.
    val chipPadding = PaddingValues(start = Spacing.sm, end = Spacing.lg, top = Spacing.sm, bottom = Spacing.sm)
    if (editable) {
        // Кликабельная плашка — конфигурируемая, поэтому M3 Expressive Button с edit-сигналом.
        Button(
            onClick = onClick,
            shapes = ButtonDefaults.shapes(),
            colors = ButtonDefaults.filledTonalButtonColors(),
            contentPadding = chipPadding,
            modifier = modifier,
        ) { ProviderChipContent(current = current, showEdit = true) }
    } else {
        // Некликабельная плашка: secondaryContainer + pill.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = modifier,
        ) {
            Row(
                modifier = Modifier.padding(chipPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) { ProviderChipContent(current = current, showEdit = false) }
        }
    }
}

@Composable
private fun RowScope.ProviderChipContent(current: String, showEdit: Boolean) {
    // The background and tint come as a pair from one normalized provider value, so the icon
    // always matches its backing shape.
    val (iconBg, iconTint) = providerIconColors(current)
    // A 24dp Sunny-shaped backdrop sits behind a 16dp icon. This leaves a 4dp margin on each side.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(24.dp)
            .background(iconBg, MaterialShapes.Sunny.toShape()),
    ) {
        Icon(
            painterResource(providerIcon(current)),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = iconTint,
        )
    }
    // Текст провайдера сразу, без ярлыка-префикса.
    Text(
        providerLabel(current),
        modifier = Modifier.padding(start = Spacing.sm),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelLarge,
    )
    // showEdit is true only in the Button branch of ProviderChip, so the pencil never appears on
    // the static pill.
    if (showEdit) {
        // Иконка карандаша сигналит, что плашку можно кликнуть и отредактировать.
        Icon(
            painterResource(R.drawable.edit_24px),
            contentDescription = stringResource(R.string.call_link_edit),
            modifier = Modifier
                .padding(start = Spacing.sm)
                .size(18.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/**
 * Диалог ввода ссылки на звонок.
 */
@Composable
private fun CallLinkDialog(
    initial: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is read during composition because the paste and save click lambdas need it for
    // the clipboard and haptics, and LocalContext cannot be read inside those lambdas.
    val context = LocalContext.current
    // initial is read only when the dialog first enters composition. If callLink changes while the
    // dialog is open, the edited value is kept and the new value is ignored.
    var link by rememberSaveable { mutableStateOf(initial) }
    // Save is enabled only for non-blank text and passes the trimmed text, so "  abc " is saved as
    // "abc". Whitespace-only input shows the error text and disables Save. Cancel and an outside
    // tap both call onDismiss, which closes the dialog without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(painterResource(R.drawable.edit_24px), contentDescription = null) },
        title = { Text(stringResource(R.string.call_link_edit)) },
        text = {
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                label = { Text(stringResource(R.string.call_link_label)) },
                // Пустая ссылка не сохраняется: вместо подсказки — сообщение об этом.
                supportingText = {
                    Text(stringResource(if (link.isBlank()) R.string.call_link_empty_error else R.string.call_link_placeholder))
                },
                isError = link.isBlank(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                trailingIcon = {
                    IconButton(onClick = {
                        val clip = pasteFromClipboard(context)
                        if (!clip.isNullOrBlank()) {
                            // A pasted value replaces the field rather than being appended, and it
                            // is trimmed. A blank or empty clipboard changes nothing and gives no
                            // haptic feedback.
                            link = clip.trim()
                            HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                        }
                    }) {
                        Icon(
                            painterResource(R.drawable.content_paste_24px),
                            contentDescription = stringResource(R.string.paste),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    HapticUtil.perform(context, HapticUtil.Pattern.SUCCESS)
                    onSave(link.trim())
                },
                enabled = link.isNotBlank(),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Every normalized value other than wb or yandex uses the vk drawable, and that includes multi.
 */
private fun providerIcon(current: String): Int = when (Provider.normalize(current)) {
    "wb" -> R.drawable.ic_provider_wb
    "yandex" -> R.drawable.ic_provider_yandex
    else -> R.drawable.ic_provider_vk
}

@Composable
private fun providerIconColors(current: String): Pair<Color, Color> {
    val scheme = MaterialTheme.colorScheme
    // Colours are taken from the theme's colour scheme, so they follow light, dark and dynamic
    // themes. Any unmatched value, vk included, uses the primary container pair.
    return when (Provider.normalize(current)) {
        "yandex" -> scheme.errorContainer to scheme.onErrorContainer
        "wb" -> scheme.tertiaryContainer to scheme.onTertiaryContainer
        "multi" -> scheme.secondaryContainer to scheme.onSecondaryContainer
        else -> scheme.primaryContainer to scheme.onPrimaryContainer
    }
}

/**
 * The label follows the same normalization as the colours. Unknown values are labelled as vk.
 */
@Composable
private fun providerLabel(current: String): String = when (Provider.normalize(current)) {
    "wb" -> stringResource(R.string.provider_wb)
    "yandex" -> stringResource(R.string.provider_yandex)
    "multi" -> stringResource(R.string.provider_multi)
    else -> stringResource(R.string.provider_vk)
}
