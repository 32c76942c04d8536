/*
 * Renders server settings as stateless cards: every value comes in from the caller together with
 * its change callback, and edits go straight back through those callbacks, so saving, drafts and
 * validation beyond display all belong to the caller. Both public cards place their rows inside
 * the private ServerSection surface, which adds the title and shared spacing. ServerConfigCard
 * builds its three inputs through ServerField. ServerSyncCard adds the transport toggle and the
 * profile picker, and for any profile other than "none" it also shows the key field, the key
 * buttons and the timing slider.
 */
package com.belrilix.app.ui.screens.servermanagement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.belrilix.app.R
import com.belrilix.app.data.config.ObfProfile
import com.belrilix.app.ui.components.UdpTcpSegmented
import com.belrilix.app.ui.theme.Spacing

/** The server's listen address and the address it forwards to. */
@Composable
internal fun ServerConfigCard(
    listenIp: String,
    onListenIpChange: (String) -> Unit,
    listenPort: String,
    onListenPortChange: (String) -> Unit,
    connect: String,
    onConnectChange: (String) -> Unit,
) {
    ServerSection(R.string.server_settings_section) {
        ServerField(listenIp, onListenIpChange, R.string.listen_ip, R.string.listen_ip_desc)
        // Only the port asks for a numeric keyboard; the value still travels as an unparsed
        // String, so the caller has to turn it into a number and reject bad input.
        ServerField(listenPort, onListenPortChange, R.string.listen_port, R.string.listen_port_desc, KeyboardType.Number)
        ServerField(connect, onConnectChange, R.string.turn_client_address, R.string.turn_client_desc)
    }
}

/** Transport and obfuscation shared by the server and the client: profile, key and timing. */
@Composable
internal fun ServerSyncCard(
    tcpMode: Boolean,
    onTcpModeChange: (Boolean) -> Unit,
    tcpDisabled: Boolean,
    obfProfile: String,
    onObfProfileChange: (String) -> Unit,
    obfKeyDraft: String,
    onObfKeyChange: (String) -> Unit,
    obfKeyActive: String,
    obfTimingDraft: Int,
    onObfTimingChange: (Int) -> Unit,
    privacyMode: Boolean,
    onCopyKey: () -> Unit,
    onGenKey: () -> Unit,
    onTcpDisabledClick: () -> Unit,
) {
    ServerSection(R.string.server_sync_section) {
        // While tcpDisabled is set, a tap never changes the mode: it goes to onTcpDisabledClick,
        // and the reason string is passed so the toggle can explain why. tcpMode is still shown
        // exactly as given.
        UdpTcpSegmented(
            tcp = tcpMode,
            onTcp = { if (tcpDisabled) onTcpDisabledClick() else onTcpModeChange(it) },
            label = stringResource(R.string.transport_protocol),
            tcpDisabledReason = if (tcpDisabled) stringResource(R.string.tcp_blocked_by_tunnel) else null,
        )
        Text(stringResource(R.string.obf_profile_title), style = MaterialTheme.typography.titleSmall)
        // Profiles are matched to obfProfile by plain string equality. A value that is not in this
        // list selects no segment but still shows the key block below, because only "none" hides
        // it.
        val profiles = listOf("none" to R.string.obf_none, "rtpopus" to R.string.obf_rtpopus,
            "rtpopus2" to R.string.obf_rtpopus2, "rtpopus3" to R.string.obf_rtpopus3)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The index and the list size give each segment its position shape, so adding a
            // profile to the list keeps the row's outer corners right without further changes.
            profiles.forEachIndexed { i, (id, label) ->
                SegmentedButton(
                    selected = obfProfile == id,
                    onClick = { onObfProfileChange(id) },
                    shape = SegmentedButtonDefaults.itemShape(i, profiles.size),
                ) { Text(stringResource(label)) }
            }
        }
        if (obfProfile != "none") {
            // A blank draft is not an error and shows the empty hint instead. Only non-blank text
            // that ObfProfile.isValidKey rejects turns the field red and swaps in the invalid
            // hint.
            val invalid = obfKeyDraft.isNotBlank() && !ObfProfile.isValidKey(obfKeyDraft)
            OutlinedTextField(
                value = obfKeyDraft,
                onValueChange = onObfKeyChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.server_obf_key_label)) },
                isError = invalid,
                supportingText = {
                    Text(stringResource(if (invalid) R.string.obf_key_invalid_hint else R.string.obf_key_empty_hint))
                },
                singleLine = true,
                visualTransformation = if (privacyMode) PasswordVisualTransformation() else VisualTransformation.None,
            )
            Row {
                // Copy is offered only when obfKeyActive is non-blank, so typing a draft alone
                // does not make it appear. Regenerate is shown whenever this block is visible.
                if (obfKeyActive.isNotBlank()) TextButton(onClick = onCopyKey) { Text(stringResource(R.string.copy)) }
                TextButton(onClick = onGenKey) { Text(stringResource(R.string.obf_key_regen)) }
            }
            // 0 shows the "off" text; any other value is formatted into obf_timing_format.
            Text(
                if (obfTimingDraft == 0) stringResource(R.string.obf_timing_off)
                else stringResource(R.string.obf_timing_format, obfTimingDraft),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The 9 steps between the ends split 0..100 into 10 intervals, giving 11 stops at 0,
            // 10, …, 100. The snapped float is truncated with toInt, so 30f becomes 30.
            Slider(
                value = obfTimingDraft.toFloat(),
                onValueChange = { onObfTimingChange(it.toInt()) },
                valueRange = 0f..100f,
                steps = 9,
            )
            Text(stringResource(R.string.obf_timing_hint), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A full-width card with a title: content runs in the same Column as the title, so every child
 * gets the lg padding and md spacing between rows.
 */
@Composable
private fun ServerSection(title: Int, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A single-line outlined field whose description is always shown as supporting text. The keyboard
 * defaults to Text and only sets the suggested input type.
 */
@Composable
private fun ServerField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    description: Int,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = { Text(stringResource(description)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}
