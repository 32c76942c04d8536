package com.belrilix.app.ui.screens.connectionmode

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import com.belrilix.app.R
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.util.redact

/**
 * Card with WireGuard tunnel settings — tunnel name and MTU.
 *
 * The tunnel name is shown through [redact] when privacy mode is on. While
 * privacy mode is on both fields are read-only and edits are ignored. MTU
 * additionally keeps only digits so the typed value stays numeric.
 */
@Composable
fun WireGuardConfigCard(
    wgName: String,
    onWgName: (String) -> Unit,
    mtu: String,
    onMtu: (String) -> Unit,
    privacyMode: Boolean
) {
    SectionLabel(stringResource(R.string.connection_config_section))
    SettingsCard {
        SettingsFieldSlot {
            // The shown value may be the redact() form, so the guard keeps that text from ever
            // reaching onWgName, even if an edit gets past readOnly. The lambda is remembered with
            // privacyMode and onWgName as keys, so toggling privacy mode or passing a new callback
            // rebuilds it rather than keeping a stale captured flag that would let edits through
            // or block them.
            OutlinedTextField(
                value = redact(wgName, privacyMode),
                onValueChange = remember(privacyMode, onWgName) {
                    { if (!privacyMode) onWgName(it) }
                },
                modifier = Modifier.fillMaxWidth(),
                readOnly = privacyMode,
                label = { Text(stringResource(R.string.wireguard_tunnel_name)) },
                singleLine = true
            )
            // Drop any non-digit input on the way in — MTU is a small Int.
            // Empty is allowed so the user can clear the field while editing.
            OutlinedTextField(
                value = mtu,
                onValueChange = remember(privacyMode, onMtu) {
                    { v ->
                        if (!privacyMode) onMtu(v.filter { it.isDigit() })
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                readOnly = privacyMode,
                label = { Text(stringResource(R.string.wireguard_mtu)) },
                supportingText = { Text(stringResource(R.string.wireguard_mtu_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
    }
}
