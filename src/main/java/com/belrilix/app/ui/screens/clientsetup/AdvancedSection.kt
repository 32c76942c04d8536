/*
 * Renders the advanced client options as a stateless form: each control shows a value passed in
 * and reports edits only through its matching callback, so the caller owns all of the state. The
 * transport control is phrased in terms of TCP, so it receives the negation of useUdp and negates
 * the choice back on change. The TURN address field is composed only while magicSwitch is on, and
 * privacyMode changes both how that field displays its value and whether it accepts input.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.ui.components.UdpTcpSegmented
import com.belrilix.app.ui.theme.Spacing

/** Advanced client options: transport, manual captcha, captcha browser and the magic switch with its TURN address. */
@Composable
fun AdvancedSection(
    useUdp: Boolean,
    onUseUdpChange: (Boolean) -> Unit,
    manualCaptcha: Boolean,
    onManualCaptchaChange: (Boolean) -> Unit,
    browser: String,
    onBrowserChange: (String) -> Unit,
    magicSwitch: Boolean,
    onMagicSwitchChange: (Boolean) -> Unit,
    magicTurn: String,
    onMagicTurnChange: (String) -> Unit,
    privacyMode: Boolean,
) {
    SectionLabel(stringResource(R.string.client_section_advanced))
    SettingsCard {
        SettingsFieldSlot {
            // UdpTcpSegmented works in terms of tcp: useUdp=true shows tcp=false, and picking TCP
            // (it=true) sends onUseUdpChange(false).
            UdpTcpSegmented(tcp = !useUdp, onTcp = { onUseUdpChange(!it) }, label = stringResource(R.string.transport_protocol))
        }
        SettingsSwitchRow(
            stringResource(R.string.manual_captcha),
            manualCaptcha,
            onManualCaptchaChange,
            stringResource(R.string.manual_captcha_desc),
        )
        SettingsFieldSlot {
            SettingsControlLabel(stringResource(R.string.client_browser_title), stringResource(R.string.captcha_browser_hint))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The stored browser value is the lowercase key, not the label. A chip is selected
                // only when browser equals its key exactly, so a value outside these three leaves
                // no chip selected. Tapping the chip that is already selected still calls
                // onBrowserChange with the same key.
                listOf("safari" to R.string.browser_safari, "chrome" to R.string.browser_chrome, "firefox" to R.string.browser_firefox)
                    .forEach { (value, label) ->
                        FilterChip(selected = browser == value, onClick = { onBrowserChange(value) }, label = { Text(stringResource(label)) })
                    }
            }
        }
        SettingsSwitchRow(stringResource(R.string.magic_switch), magicSwitch, onMagicSwitchChange, stringResource(R.string.magic_switch_desc))
        // Turning the switch off only removes the address field from the screen; magicTurn itself
        // is not cleared here.
        if (magicSwitch) {
            // With privacyMode on but a blank magicTurn, the real blank value is shown, so the
            // placeholder stays visible. Besides readOnly, onValueChange also drops every edit
            // while privacyMode is on.
            SettingsFieldSlot {
                // In privacy mode a set address is masked and the field takes no edits.
                OutlinedTextField(
                    value = if (privacyMode && magicTurn.isNotBlank()) "••••••••" else magicTurn,
                    onValueChange = { if (!privacyMode) onMagicTurnChange(it) },
                    readOnly = privacyMode,
                    label = { Text(stringResource(R.string.magic_switch_address_label)) },
                    placeholder = { Text(stringResource(R.string.magic_switch_address_placeholder)) },
                    supportingText = { Text(stringResource(R.string.magic_switch_address_support)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
