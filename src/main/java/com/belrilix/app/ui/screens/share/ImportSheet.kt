/*
 * Shows the confirmation step for an imported link as a modal bottom sheet, driven entirely by the
 * uiState and privacyMode flows of ImportViewModel. A parse error short-circuits to an alert
 * dialog, a null link renders nothing, and otherwise the sheet shows either a success state or an
 * editable form. Field edits go back through setServerName and setVkLink, the confirm button calls
 * confirm with a localized fallback name, and dismiss together with the onImported callback ends
 * the flow. AddressChip and ImportWarning are private presentational helpers used only by the
 * form.
 */
package com.belrilix.app.ui.screens.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import com.belrilix.app.R
import com.belrilix.app.ui.components.EmptyState
import com.belrilix.app.ui.components.InlineErrorCard
import com.belrilix.app.ui.components.ProtocolPills
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.redact
import com.belrilix.app.viewmodel.share.ImportViewModel

/**
 * The checks run in a fixed order: parseError wins even when a link is present, and a null link
 * returns before the sheet state is remembered or any sheet is emitted.
 */
@Composable
fun ImportSheet(onImported: () -> Unit, viewModel: ImportViewModel = koinViewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the UI
    // follows these flows only while visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val privacyMode by viewModel.privacyMode.collectAsStateWithLifecycle()
    // Tapping outside and pressing OK both call dismiss, and the return that follows keeps the
    // dialog and the sheet from ever showing together.
    if (uiState.parseError) {
        AlertDialog(
            onDismissRequest = viewModel::dismiss,
            confirmButton = {
                TextButton(onClick = viewModel::dismiss) {
                    Text(stringResource(R.string.import_error_ok))
                }
            },
            title = { Text(stringResource(R.string.import_error_title)) },
            text = { Text(stringResource(R.string.import_error_desc)) },
        )
        return
    }
    // Without a parsed link there is nothing to import, so the composable emits nothing at all.
    val link = uiState.link ?: return
    // Resolved during composition because stringResource cannot be called inside the onClick
    // lambda; it reaches the view model as the fallbackName argument of confirm.
    val defaultServerName = stringResource(R.string.import_default_name)
    // Calls dismiss before onImported, so the view model is told first and the caller reacts
    // second.
    val afterSuccess: () -> Unit = {
        viewModel.dismiss()
        onImported()
    }
    // Only fully hidden or fully expanded, no partial state.
    val sheetState = rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded),
    )
    // The zero insets stop the sheet from padding its content, because the content applies
    // navigationBarsPadding itself.
    ModalBottomSheet(
        onDismissRequest = viewModel::dismiss,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Once saved, the form is replaced by a success state whose only action runs afterSuccess.
        // Swiping the sheet away calls dismiss alone and never triggers onImported.
        if (uiState.saved) {
            EmptyState(
                icon = R.drawable.check_circle_24px,
                illustrationDescription = stringResource(R.string.import_success_desc),
                title = stringResource(R.string.import_success_title),
                primaryActionLabel = stringResource(R.string.import_success_go_home),
                onPrimary = afterSuccess,
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(bottom = Spacing.lg),
            )
        } else {
            // verticalScroll keeps every field reachable when the available height shrinks.
            // Horizontal padding comes before navigationBarsPadding, and the bottom gap comes
            // after it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.xxl)
                    .navigationBarsPadding()
                    .padding(bottom = Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.import_title),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )

                ProtocolPills(
                    isWg = link.wgConf.isNotBlank(),
                    hasObfuscation = link.obfProfile.isNotEmpty() && link.obfProfile != "none",
                )

                // The peer passes through redact with privacyMode, so the chip may show a masked
                // address instead of the raw one.
                AddressChip(peer = redact(link.peer, privacyMode))

                // Both fields are disabled while saving, so their values cannot change while a
                // save is in flight.
                OutlinedTextField(
                    value = uiState.serverName,
                    onValueChange = viewModel::setServerName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.saving,
                    label = { Text(stringResource(R.string.server_name_label)) },
                    singleLine = true,
                )

                // The field edits uiState.vkLink, which can differ from link.vkLink. Only the
                // helper text looks at the link, switching to the from-owner wording when the link
                // carried a non-blank vkLink.
                OutlinedTextField(
                    value = uiState.vkLink,
                    onValueChange = viewModel::setVkLink,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.saving,
                    label = { Text(stringResource(R.string.import_vk_link_label)) },
                    supportingText = {
                        Text(
                            stringResource(
                                if (link.vkLink.isNotBlank()) R.string.import_vk_link_from_owner
                                else R.string.import_vk_link_helper,
                            ),
                        )
                    },
                    singleLine = true,
                )

                // duplicateConf takes precedence, so at most one duplicate warning appears even
                // when both flags are true.
                if (uiState.duplicateConf) {
                    ImportWarning(text = stringResource(R.string.import_duplicate_conf))
                } else if (uiState.duplicateAddress) {
                    ImportWarning(text = stringResource(R.string.import_duplicate_address))
                }

                // A save failure appears inline beneath the warnings instead of in a dialog, so
                // the entered values stay on screen.
                if (uiState.saveError) {
                    InlineErrorCard(text = stringResource(R.string.import_save_error))
                }

                // The button is enabled from canConfirm alone; the view model decides when a save
                // is allowed.
                Button(
                    onClick = { viewModel.confirm(fallbackName = defaultServerName) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = uiState.canConfirm,
                ) {
                    // While saving, the spinner replaces the button label.
                    if (uiState.saving) {
                        LoadingIndicator(modifier = Modifier.size(24.dp))
                    } else Text(stringResource(R.string.import_confirm))
                }
            }
        }
    }
}

/**
 * Shows the peer string in monospace beside a host icon. The icon has a null contentDescription,
 * so accessibility services announce only the address text.
 */
@Composable
private fun AddressChip(peer: String) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.host_24px),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = peer,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Draws a full-width banner in the tertiary container color with an info icon. Because the row
 * uses Arrangement.Start with no spacing, the Spacer alone supplies the gap between icon and text.
 */
@Composable
private fun ImportWarning(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.lg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.info_24px),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            Spacer(Modifier.width(Spacing.md))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
    }
}
