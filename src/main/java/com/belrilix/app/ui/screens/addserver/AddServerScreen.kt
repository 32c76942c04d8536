/*
 * Builds the add-server page: a paste field on top and four method rows below, inside a
 * SettingsPage with its own snackbar host. Pasted text that passes ShareLink.isLink is offered to
 * LinkImportBus, and anything else shows a snackbar. The rows hand off to the caller's callbacks
 * or to the backup restore. The manual row opens a local dialog whose name goes to onManualSubmit.
 */
package com.belrilix.app.ui.screens.addserver

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.data.share.ShareLink
import com.belrilix.app.domain.share.LinkImportBus
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.screens.settings.BackupEventsSnackbar
import com.belrilix.app.ui.screens.settings.SettingsPage
import com.belrilix.app.ui.screens.settings.rememberRestoreBackup
import com.belrilix.app.ui.util.pasteFromClipboard
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Вкладка «Добавить»: ссылка из буфера открывает импорт, остальные способы — строки списка:
 * QR-код, сервер вручную по имени, свой сервер по SSH, восстановление из резервной копии.
 */
@Composable
fun AddServerScreen(
    viewModel: SettingsViewModel,
    onAddSelfHosted: () -> Unit,
    onManualSubmit: (String) -> Unit,
    onScanQr: () -> Unit,
    linkImportBus: LinkImportBus = koinInject(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The host is remembered so it persists across recompositions. Both the paste error and
    // BackupEventsSnackbar show through it.
    val snackbarHostState = remember { SnackbarHostState() }
    // This uses plain remember rather than saved state, so an open dialog does not survive
    // recreation of the screen.
    var askManualName by remember { mutableStateOf(false) }
    val restoreBackup = rememberRestoreBackup(viewModel)
    BackupEventsSnackbar(viewModel, snackbarHostState)

    SettingsPage(
        title = stringResource(R.string.add_server_title),
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) {
        PasteLinkField(onPaste = {
            val text = pasteFromClipboard(context)
            if (text != null && ShareLink.isLink(text)) {
                // The check runs on the untrimmed text, but the bus receives the trimmed form. A
                // null clipboard falls to the snackbar branch.
                linkImportBus.offer(text.trim())
            } else {
                // showSnackbar suspends until the message is dismissed, so it runs in the
                // remembered scope rather than in the click handler.
                scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.add_paste_not_link)) }
            }
        })
        SectionLabel(stringResource(R.string.add_methods_section))
        SettingsGroup {
            // The index and count arguments set the corner rounding, with items 0 and 3 getting
            // the outer corners. Adding or removing a row means updating every count, which is
            // currently 4.
            SettingsGroupItem(0, 4) {
                MethodRow(R.drawable.qr_code_scanner_24px, R.string.add_from_qr_title, R.string.add_from_qr_desc, onScanQr)
            }
            SettingsGroupItem(1, 4) {
                MethodRow(R.drawable.edit_24px, R.string.add_manual_title, R.string.add_manual_desc) { askManualName = true }
            }
            SettingsGroupItem(2, 4) {
                MethodRow(R.drawable.host_24px, R.string.add_self_hosted_title, R.string.add_self_hosted_desc, onAddSelfHosted)
            }
            SettingsGroupItem(3, 4) {
                MethodRow(R.drawable.archive_24px, R.string.add_restore_title, R.string.add_restore_desc, restoreBackup)
            }
        }
    }

    // The dialog is composed only while the flag is set. It clears the flag before calling
    // onManualSubmit, so it is gone when navigation starts.
    if (askManualName) {
        ManualServerDialog(
            onDismiss = { askManualName = false },
            onCreate = { name ->
                askManualName = false
                onManualSubmit(name)
            },
        )
    }
}

/**
 * Resolves the title and description resources and keeps SettingsEntryRow's default icon tint.
 */
@Composable
private fun MethodRow(icon: Int, title: Int, desc: Int, onClick: () -> Unit) =
    SettingsEntryRow(icon = icon, title = stringResource(title), subtitle = stringResource(desc), onClick = onClick)

/** Имя нового сервера; без имени создать нельзя. */
@Composable
private fun ManualServerDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The name starts empty each time the dialog opens, because closing the dialog removes it from
    // composition.
    var name by remember { mutableStateOf("") }
    // Confirm is enabled only for non-blank input and passes the trimmed name, so onCreate never
    // receives an empty string. Cancel and outside dismissal both just call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_manual_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.server_name_label)) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.add_manual_create))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
