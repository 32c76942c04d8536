/*
 * Shows a confirmation dialog before a shared peer is revoked. The caller owns the revoking flag
 * and both callbacks, and the dialog only renders that state.
 */
package com.belrilix.app.ui.screens.share

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belrilix.app.R

/** Диалог подтверждения отзыва пира. Пока [revoking] – кнопка не даёт повторных нажатий. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun RevokeDialog(
    userName: String,
    revoking: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty name falls back to the unnamed label, so "" shows the share_peer_unnamed text while
    // "phone" is shown as is. The result fills the placeholder in the description below.
    val display = userName.ifEmpty { stringResource(R.string.share_peer_unnamed) }
    // onDismissRequest is wired directly to onDismiss, separately from the enabled state of the
    // buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !revoking) {
                // While revoking, the confirm slot replaces its label with a loading indicator, so
                // the button stays visible but disabled.
                if (revoking) {
                    // The fixed 22.dp size keeps the indicator within the button.
                    LoadingIndicator(modifier = Modifier.size(22.dp))
                } else {
                    // The error colour marks the confirm action as destructive.
                    Text(
                        stringResource(R.string.share_revoke_confirm),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !revoking) {
                // Cancel is also disabled while revoking, so neither button can fire during the
                // operation.
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.share_revoke_title)) },
        text = { Text(stringResource(R.string.share_revoke_desc, display)) },
    )
}
