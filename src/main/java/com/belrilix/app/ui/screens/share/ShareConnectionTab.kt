/*
 * Renders the connection tab of a sharing screen as a stateless Compose form. Every value is read
 * from a ShareUiState, and every edit or tap goes back through a callback, so the caller owns the
 * state and must supply an updated one before a change appears. The public composable stacks the
 * user name, the server picker, an optional client ID field, the access-type choice, an optional
 * call-link section and error texts, disabling inputs while state.creating is true. A private card
 * under the access choice shows loading, a retryable error, or a description of the selected
 * protocol.
 */
package com.belrilix.app.ui.screens.share

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.config.ClientId
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.ui.theme.LocalReducedMotion
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.share.ShareUiState

/**
 * Holds no state of its own. Each callback receives the raw new value or the chosen flag, and the
 * caller decides what to store.
 */
@Composable
fun ShareConnectionTab(
    state: ShareUiState,
    onSelectServer: (String?) -> Unit,
    onUserNameChange: (String) -> Unit,
    onClientIdChange: (String) -> Unit,
    onSetMode: (Boolean) -> Unit,
    onSetShareVkLink: (Boolean) -> Unit,
    onVkLinkChange: (String) -> Unit,
    onRetryInfo: () -> Unit
) {
    // Needed only so the segmented buttons can trigger haptic feedback.
    val ctx = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.share_connection_desc),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The counter shows the current length against 32, but nothing here trims the input.
        // Whatever onUserNameChange stores is shown as is; 40 characters would display "40/32".
        OutlinedTextField(
            value = state.userName,
            onValueChange = onUserNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.share_user_name_label)) },
            enabled = !state.creating,
            singleLine = true,
            supportingText = {
                Text(
                    "${state.userName.length}/32", Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End
                )
            }
        )

        // Passes the server list, the current pick and the callback straight through. The callback
        // takes a nullable String, so a null selection can be reported.
        ServerSelector(state.servers, state.selectedServer, onSelectServer)

        // Shown only in local-only mode. Otherwise no client ID field is composed.
        if (state.localOnly) {
            // An empty or whitespace-only ID is not flagged, so the hint stays visible. Only
            // non-blank text that ClientId.isValid rejects turns the field red and swaps in the
            // invalid message.
            val invalid = state.manualClientId.isNotBlank() && !ClientId.isValid(state.manualClientId)
            OutlinedTextField(
                value = state.manualClientId,
                onValueChange = onClientIdChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.share_client_id_label)) },
                singleLine = true,
                enabled = !state.creating,
                isError = invalid,
                supportingText = {
                    Text(
                        stringResource(
                            if (invalid) R.string.share_client_id_invalid
                            else R.string.share_client_id_hint
                        )
                    )
                }
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel(stringResource(R.string.share_access_type))
            // Has one branch and no else. While info is loading, failed or absent, or when
            // canChooseMode is false, only the label and the card below are shown, not the switch.
            when {
                state.canChooseMode && state.shareInfo != null && !state.infoLoading && state.infoError == null -> {
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // The WireGuard segment is selected when useWg is true and reports false
                        // to onSetMode. The proxy segment reports true, so onSetMode's argument is
                        // true for proxy.
                        SegmentedButton(
                            selected = state.useWg,
                            onClick = {
                                HapticUtil.perform(ctx, HapticUtil.Pattern.TOGGLE_ON)
                                onSetMode(false)
                            },
                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                            label = { Text(stringResource(R.string.share_protocol_wg)) }
                        )
                        // itemShape takes the segment's index and the segment count (1 of 2 here),
                        // which gives the outer segments their rounded ends.
                        SegmentedButton(
                            selected = !state.useWg,
                            onClick = {
                                HapticUtil.perform(ctx, HapticUtil.Pattern.TOGGLE_ON)
                                onSetMode(true)
                            },
                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                            label = { Text(stringResource(R.string.share_protocol_proxy)) }
                        )
                    }
                }
            }

            // Always composed, so the user sees loading and error feedback even while the mode
            // switch above is hidden.
            ShareProtocolCard(state = state, onRetryInfo = onRetryInfo)
        }

        // The call-link toggle appears only when the owner has a non-blank link to offer.
        if (state.ownerVkLink.isNotBlank()) {
            SettingsCard {
                SettingsSwitchRow(
                    title = stringResource(R.string.share_include_vk_link),
                    checked = state.shareVkLink,
                    onCheckedChange = onSetShareVkLink,
                    iconRes = R.drawable.link_24px,
                    description = stringResource(R.string.share_include_vk_link_desc),
                    enabled = !state.creating
                )
                // The editable link field is shown only while sharing is switched on. Turning the
                // toggle off hides the field, but this composable does not clear vkLinkToShare.
                if (state.shareVkLink) {
                    SettingsRowDivider()
                    SettingsFieldSlot {
                        OutlinedTextField(
                            value = state.vkLinkToShare,
                            onValueChange = onVkLinkChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.call_link_label)) },
                            placeholder = { Text(stringResource(R.string.call_link_placeholder)) },
                            singleLine = true,
                            enabled = !state.creating
                        )
                    }
                }
            }
        }

        // A fixed error message driven by a flag in the state.
        if (state.missingAddress) {
            Text(
                text = stringResource(R.string.share_no_address),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )
        }

        // Shows the creation error text exactly as given. Nothing is shown when it is null.
        state.createError?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )
        }

    }
}

/**
 * Picks one of three contents by checking conditions in order. Loading wins over an error, and the
 * description is shown only when neither applies.
 */
@Composable
private fun ShareProtocolCard(
    state: ShareUiState,
    onRetryInfo: () -> Unit
) {
    // Read once here so the crossfade duration follows the reduced-motion setting.
    val reducedMotion = LocalReducedMotion.current
    SettingsCard {
        when {
            state.infoLoading -> Row(
                modifier = Modifier.padding(Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md)
            ) {
                LoadingIndicator(modifier = Modifier.size(28.dp))
                Text(
                    text = stringResource(R.string.share_info_loading),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The null check in this branch condition is what lets infoError be passed below as
            // plain text.
            state.infoError != null -> SettingsFieldSlot {
                Text(
                    stringResource(R.string.share_info_error),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.error
                )
                Text(
                    state.infoError,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Only calls onRetryInfo. The caller must set infoLoading or clear infoError for
                // the card to change.
                TextButton(onClick = onRetryInfo) {
                    Text(stringResource(R.string.share_info_retry))
                }
            }

            else -> state.shareInfo?.let {
                // With shareInfo null and no loading or error, the card is composed with nothing
                // inside. Otherwise the fade runs over 250 ms, or 0 ms with reduced motion, making
                // it an instant swap.
                Crossfade(
                    targetState = state.useWg,
                    animationSpec = tween(if (reducedMotion) 0 else 250),
                    label = "protocol_mode"
                ) { isWg ->
                    if (!isWg) {
                        Text(
                            stringResource(R.string.share_protocol_proxy_desc),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Text(
                            stringResource(R.string.share_protocol_wg_desc),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
