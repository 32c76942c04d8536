/*
 * Renders the DNS settings card as a stateless composable: the caller holds dnsMode, customDns and
 * useCarrierDns and gets each change back through the matching callback. The custom server text is
 * parsed by DnsList on every recomposition. That parse sets the text field's error state and
 * decides whether the carrier DNS switch can be toggled. Three segmented buttons map to the stored
 * strings "auto", "plain" and "doh".
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.belrilix.app.R
import com.belrilix.app.data.DnsList
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.components.SettingsSwitchRow

@Composable
fun DnsCard(
    dnsMode: String,
    onDnsMode: (String) -> Unit,
    customDns: String,
    onCustomDns: (String) -> Unit,
    useCarrierDns: Boolean,
    onUseCarrierDns: (Boolean) -> Unit,
) {
    // Only the emptiness of this normalized value is read here, to pick the carrier switch's
    // description and enabled state.
    val dnsEffective = DnsList.normalize(customDns)
    // Checked on its own rather than derived from dnsEffective, so the error flag does not depend
    // on what normalize returns.
    val dnsHasInvalid = DnsList.hasInvalidTokens(customDns)

    SectionLabel(text = stringResource(R.string.client_section_dns))
    SettingsCard {
        SettingsFieldSlot {
            SettingsControlLabel(
                label = stringResource(R.string.dns_mode_title),
                description = stringResource(R.string.dns_mode_desc),
            )
            // The first element of each pair is both the value sent to onDnsMode and the value
            // compared with dnsMode, so a dnsMode matching none of them leaves no button selected.
            val dnsOptions = listOf(
                "auto" to stringResource(R.string.dns_mode_auto),
                "plain" to stringResource(R.string.dns_mode_udp),
                "doh" to stringResource(R.string.dns_mode_doh),
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // index and dnsOptions.size let itemShape shape each segment by its position in
                // the row. remember keyed on onDnsMode and value keeps one click lambda per option
                // across recompositions.
                dnsOptions.forEachIndexed { index, (value, label) ->
                    SegmentedButton(
                        selected = dnsMode == value,
                        onClick = remember(onDnsMode, value) { { onDnsMode(value) } },
                        shape = SegmentedButtonDefaults.itemShape(
                            index = index,
                            count = dnsOptions.size,
                        ),
                        label = { Text(label) },
                    )
                }
            }
        }

        SettingsRowDivider()

        SettingsFieldSlot {
            // Controlled field: each edit goes straight to onCustomDns, and the shown text changes
            // only when the caller passes the new customDns back in.
            OutlinedTextField(
                value = customDns,
                onValueChange = onCustomDns,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.dns_custom_label)) },
                placeholder = { Text(stringResource(R.string.dns_custom_placeholder)) },
                supportingText = {
                    val hintId = if (dnsHasInvalid) {
                        R.string.dns_custom_invalid
                    } else {
                        R.string.dns_custom_hint
                    }
                    Text(stringResource(hintId))
                },
                isError = dnsHasInvalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
            )
        }

        SettingsRowDivider()

        // Carrier DNS only applies while no custom servers are set
        SettingsSwitchRow(title = stringResource(R.string.use_carrier_dns),
            checked = useCarrierDns,
            onCheckedChange = onUseCarrierDns,
            description = if (dnsEffective.isEmpty()) {
                stringResource(R.string.use_carrier_dns_desc)
            } else {
                // The switch is disabled here but still shows the stored useCarrierDns, so the
                // setting is kept rather than cleared while custom servers exist.
                stringResource(R.string.use_carrier_dns_overridden)
            },
            enabled = dnsEffective.isEmpty())
    }
}
