/*
 * Renders the configuration step of server setup as a form over a SetupConfigDraft. The form keeps
 * no state of its own. Every field edit builds a copy of the draft with one field changed and
 * hands it to onFieldChanged, while the mode switch, the WireGuard config source and port rolls go
 * to their own callbacks. VPN mode shows the WireGuard port and config source; proxy mode shows
 * the backend port and protocol. Choice draws an index-based segmented selector, and PortField
 * wraps SetupField with validation text and an optional roll button.
 */
package com.belrilix.app.ui.screens.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.belrilix.app.R
import com.belrilix.app.ui.components.UdpTcpSegmented
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.SetupConfigDraft

/** The server's name, mode, WireGuard, ports and obfuscation. */
@Composable
internal fun SetupConfigStep(
    state: SetupConfigDraft,
    wgDetectedPort: Int?,
    duplicateHost: Boolean,
    portsClash: Boolean,
    showErrors: Boolean,
    onFieldChanged: (SetupConfigDraft) -> Unit,
    onWireguardChange: (Boolean) -> Unit,
    onWgConfigChange: () -> Unit,
    onPickWgFile: () -> Unit,
    onRollListenPort: () -> Unit,
    onRollWgPort: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // duplicateHost only adds this warning line; the fields below are drawn the same either
        // way.
        if (duplicateHost) Text(stringResource(R.string.setup_duplicate_host), color = MaterialTheme.colorScheme.error)
        // The new draft goes back through onFieldChanged, so the shown value changes only once the
        // caller stores it and recomposes.
        SetupField(state.name, { onFieldChanged(state.copy(name = it)) }, R.string.setup_name_hint, false)

        Text(stringResource(R.string.setup_mode_section), style = MaterialTheme.typography.titleSmall)
        // Index 0 is VPN and maps to wireguard = true; choosing proxy sends false. Mode goes to
        // onWireguardChange rather than through a draft copy.
        Choice(listOf(R.string.mode_vpn, R.string.mode_proxy), if (state.wireguard) 0 else 1) { onWireguardChange(it == 0) }
        Text(stringResource(if (state.wireguard) R.string.setup_mode_vpn_desc else R.string.setup_mode_proxy_desc),
            style = MaterialTheme.typography.bodySmall)

        // The listen port is shown in both modes, with the clash flag and a roll button. Its
        // description shows whenever no error text takes precedence.
        PortField(state.listenPort, { onFieldChanged(state.copy(listenPort = it)) }, R.string.listen_port,
            showErrors, portsClash, onRollListenPort, stringResource(R.string.setup_listen_port_desc))
        // In VPN mode the port field is hidden when a WireGuard port was detected on the server;
        // otherwise the user enters wgPort.
        if (state.wireguard) {
            Text(stringResource(if (wgDetectedPort != null) R.string.setup_wg_found else R.string.setup_wg_missing),
                style = MaterialTheme.typography.titleSmall)
            Text(stringResource(if (wgDetectedPort != null) R.string.setup_wg_found_desc else R.string.setup_wg_missing_desc),
                style = MaterialTheme.typography.bodySmall)
            // Example: wgDetectedPort 51820 hides this field, while null shows it. The field has
            // no description, so its supporting text is an error, the clash text or nothing.
            if (wgDetectedPort == null) {
                PortField(state.wgPort, { onFieldChanged(state.copy(wgPort = it)) }, R.string.setup_wg_port_label,
                    showErrors, portsClash, onRollWgPort)
            }
            Text(stringResource(R.string.setup_wg_conf_label), style = MaterialTheme.typography.titleSmall)
            // Auto is selected while wgConfig is blank. Choosing Auto calls onWgConfigChange, and
            // choosing Custom opens the file picker, so Custom shows as selected only after a
            // picked file fills wgConfig.
            Choice(listOf(R.string.setup_wg_source_auto, R.string.setup_wg_source_custom), if (state.wgConfig.isBlank()) 0 else 1) {
                if (it == 0) onWgConfigChange() else onPickWgFile()
            }
            if (state.wgConfig.isNotBlank()) {
                Text(stringResource(R.string.setup_wg_custom_desc), style = MaterialTheme.typography.bodySmall)
                // A custom config is already loaded here, and this button lets the user pick a
                // different file.
                TextButton(onClick = onPickWgFile) { Text(stringResource(R.string.load_wg_conf)) }
            }
        } else {
            // In proxy mode the backend port gets null for onRoll, so no roll button is drawn
            // beside it.
            PortField(state.backendPort, { onFieldChanged(state.copy(backendPort = it)) }, R.string.setup_backend_port_label,
                showErrors, portsClash, null, stringResource(R.string.setup_backend_port_desc))
            // The protocol is stored as a string: "tcp" when the toggle is on, otherwise "udp".
            // Any other stored value shows as UDP.
            UdpTcpSegmented(
                tcp = state.backendProtocol == "tcp",
                onTcp = { onFieldChanged(state.copy(backendProtocol = if (it) "tcp" else "udp")) },
                label = stringResource(R.string.setup_backend_protocol_label),
            )
        }

        Text(stringResource(R.string.setup_turn_section), style = MaterialTheme.typography.titleSmall)
        Choice(listOf(R.string.setup_obf_off, R.string.obf_rtpopus), if (state.obfProfile == "none") 0 else 1) {
            onFieldChanged(state.copy(obfProfile = if (it == 0) "none" else "rtpopus"))
        }
        Text(stringResource(if (state.obfProfile == "none") R.string.setup_obf_hint_none else R.string.setup_obf_hint_rtpopus),
            style = MaterialTheme.typography.bodySmall)
        SetupField(state.callLink, { onFieldChanged(state.copy(callLink = it)) }, R.string.setup_call_link_hint, false)
    }
}

/**
 * selected is an index into labels. itemShape(i, size) rounds the outer corners of the first and
 * last buttons only.
 */
@Composable
private fun Choice(labels: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        labels.forEachIndexed { i, label ->
            SegmentedButton(
                selected = selected == i,
                onClick = { onSelect(i) },
                shape = SegmentedButtonDefaults.itemShape(i, labels.size),
            ) { Text(stringResource(label)) }
        }
    }
}

/** A port field with a roll button; an invalid port or one that clashes shows why. */
@Composable
private fun PortField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    showErrors: Boolean,
    clash: Boolean,
    onRoll: (() -> Unit)?,
    description: String? = null,
) {
    // toIntOrNull returns null for empty or non-numeric text, and null is not in the range. So "",
    // "abc", "0" and "70000" are invalid, while "443" is valid.
    val invalid = value.toIntOrNull() !in 1..65535
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            SetupField(
                value, onChange, label, false, KeyboardType.Number,
                supporting = when {
                    showErrors && invalid -> stringResource(R.string.setup_port_invalid)
                    clash -> stringResource(R.string.setup_ports_clash)
                    else -> description
                },
            )
        }
        // The field column is weighted to take the remaining width, so the roll button sits at its
        // natural size on the right.
        if (onRoll != null) TextButton(onClick = onRoll) { Text(stringResource(R.string.setup_port_roll)) }
    }
}
