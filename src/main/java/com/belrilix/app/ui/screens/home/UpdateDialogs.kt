/*
 * Maps the incoming UpdateState onto a remembered UpdatePrompt on each composition, then draws one
 * AlertDialog for whichever prompt is held. The sync step runs before the dialog is built, so the
 * dialog follows the latest phase, except Checking, which leaves the previous prompt untouched.
 * The offer dialog stores its version in a saveable dismissedVersion on cancel, outside tap or
 * download, so that version is not offered again. The downloading and verifying dialogs cannot be
 * dismissed, and the ready dialog hands control back through onInstall or onReset.
 */
package com.belrilix.app.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.domain.UpdateState
import com.belrilix.app.ui.components.BusyProgressIndicator

// Host for self-update dialogs. Prompts are "sticky": once a phase appears it
// stays until the flow goes Idle/NoUpdate/Error, so dialogs survive transient
// state flickers. All clickable text buttons use TextButton.
@Composable
fun UpdateDialogs(
    updateState: UpdateState,
    suppressAvailablePrompt: Boolean,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onReset: () -> Unit
) {
    // Read here because HapticUtil.perform runs inside click lambdas, where composition locals
    // cannot be read.
    val context = LocalContext.current

    // Track which version the user has explicitly dismissed the "Available" prompt for,
    // so the prompt does not re-open for that version.
    var dismissedVersion by rememberSaveable { mutableStateOf<String?>(null) }

    // Uses plain remember, unlike dismissedVersion, so it is lost when the activity is recreated
    // and rebuilt from updateState on the next composition.
    var stickyPrompt by remember {
        mutableStateOf<UpdatePrompt?>(null)
    }

    // Sync stickyPrompt with updateState.
    when (val state = updateState) {
        is UpdateState.Available -> {
            // Don't show if suppressed or the user already dismissed this version's prompt
            if (suppressAvailablePrompt) {
                // Suppression clears whatever prompt is held, whatever phase it came from.
                stickyPrompt = null
            } else if (dismissedVersion != state.version
                && stickyPrompt !is UpdatePrompt.Downloading
                && stickyPrompt !is UpdatePrompt.Verifying
                && stickyPrompt !is UpdatePrompt.ReadyToInstall) {
                // The guards stop a late Available emission from pulling an active download,
                // verify or install dialog back to the offer. If "2.1" was dismissed,
                // Available("2.1") changes nothing, but Available("2.2") opens again.
                stickyPrompt = UpdatePrompt.Available(state.version)
            }
        }
        is UpdateState.Downloading -> stickyPrompt = UpdatePrompt.Downloading(state.progress)
        is UpdateState.Checking -> { }
        is UpdateState.Verifying -> stickyPrompt = UpdatePrompt.Verifying
        is UpdateState.ReadyToInstall -> stickyPrompt = UpdatePrompt.ReadyToInstall
        is UpdateState.Idle, is UpdateState.NoUpdate, is UpdateState.Error -> {
            // Error clears the prompt as well, so a failure shows no dialog from this host.
            stickyPrompt = null
        }
    }

    // Alert dialog for the current update phase
    stickyPrompt?.let { prompt ->
        when (prompt) {
            is UpdatePrompt.Available -> {
                // Every exit marks the version as dismissed. The download button does not clear
                // stickyPrompt; it stays until the next state, such as Downloading, replaces it.
                AlertDialog(
                    onDismissRequest = {
                        dismissedVersion = prompt.version
                        stickyPrompt = null
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                                dismissedVersion = prompt.version
                                onDownload()
                            }
                        ) {
                            Text(stringResource(R.string.update_download))
                        }
                    },
                    title = { Text(stringResource(R.string.update_available_title)) },
                    text = { Text(stringResource(R.string.update_available, prompt.version)) },
                    dismissButton = {
                        TextButton(onClick = {
                            dismissedVersion = prompt.version
                            stickyPrompt = null
                        }) { Text(stringResource(R.string.cancel)) }
                    }
                )
            }
            is UpdatePrompt.Downloading -> {
                // Prefers live progress from updateState. It falls back to the value kept in the
                // prompt when the state is Checking, which leaves the prompt untouched.
                val progress = (updateState as? UpdateState.Downloading)?.progress
                    ?: prompt.progress
                // The empty onDismissRequest and confirmButton leave no way to close the dialog
                // while the download runs.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text(stringResource(R.string.update_downloading_title)) },
                    text = {
                        Column {
                            Text(stringResource(R.string.update_downloading, progress))
                            Spacer(Modifier.height(12.dp))
                            // Progress is treated as a percentage, so 45 is passed on as 0.45.
                            BusyProgressIndicator(progress = { progress / 100f })
                        }
                    }
                )
            }
            is UpdatePrompt.Verifying -> {
                // Like the download dialog, it cannot be dismissed. BusyProgressIndicator is
                // called here without a progress lambda.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text(stringResource(R.string.update_verifying_title)) },
                    text = {
                        Column {
                            Text(stringResource(R.string.update_verifying))
                            Spacer(Modifier.height(12.dp))
                            BusyProgressIndicator()
                        }
                    }
                )
            }
            is UpdatePrompt.ReadyToInstall -> {
                // Both outside dismissal and "Later" clear the prompt and call onReset. Install
                // leaves the prompt in place, so this dialog stays until updateState moves on.
                AlertDialog(
                    onDismissRequest = {
                        stickyPrompt = null
                        onReset()
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                                onInstall()
                            }
                        ) {
                            Text(stringResource(R.string.update_install))
                        }
                    },
                    title = { Text(stringResource(R.string.update_ready_title)) },
                    text = { Text(stringResource(R.string.update_ready_desc)) },
                    dismissButton = {
                        TextButton(onClick = {
                            stickyPrompt = null
                            onReset()
                        }) { Text(stringResource(R.string.dialog_later)) }
                    }
                )
            }
        }
    }
}
