/*
 * Renders the connection section of the client setup screen as a titled card with text fields for
 * the server address, an optional call link and the local listen address. The card keeps no state
 * of its own. Each field shows the value passed in and hands edits to its own callback. All three
 * fields use the URI keyboard type.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import com.belrilix.app.R
import com.belrilix.app.ui.components.LabeledTextField
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.util.redact

// In privacy mode the fields show redacted values and ignore edits.
@Composable
fun ConnectionCard(
    serverAddress: String,
    onServerAddress: (String) -> Unit,
    showVkLink: Boolean,
    vkLink: String,
    onVkLink: (String) -> Unit,
    localPort: String,
    onLocalPort: (String) -> Unit,
    privacyMode: Boolean,
) {
    SectionLabel(text = stringResource(R.string.connection_title))

    SettingsCard {
        SettingsFieldSlot {
            // Besides redacting the shown value and dropping edits here, privacyMode is also
            // passed to the field itself.
            LabeledTextField(
                value = redact(serverAddress, privacyMode),
                onValueChange = { if (!privacyMode) onServerAddress(it) },
                label = R.string.server_address_label,
                placeholder = R.string.server_address_placeholder,
                support = R.string.server_address_support,
                privacyMode = privacyMode,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }
        // The call-link field and its divider appear only when showVkLink is true. When it is
        // false, the local field follows the server field with a single divider between them.
        if (showVkLink) {
            // The divider comes before the field, so it separates the field from the one above
            // without leaving a trailing divider.
            SettingsRowDivider()
            SettingsFieldSlot {
                LabeledTextField(
                    value = redact(vkLink, privacyMode),
                    onValueChange = { if (!privacyMode) onVkLink(it) },
                    label = R.string.call_link_label,
                    placeholder = R.string.call_link_placeholder,
                    support = R.string.call_link_support,
                    privacyMode = privacyMode,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            }
        }
        // This divider is always drawn because at least the server field always comes before the
        // local field.
        SettingsRowDivider()
        SettingsFieldSlot {
            // Although the value is named localPort, this field is labeled as a local listen
            // address and uses the URI keyboard, so characters beyond digits can be typed.
            LabeledTextField(
                value = redact(localPort, privacyMode),
                onValueChange = { if (!privacyMode) onLocalPort(it) },
                label = R.string.local_listen_address,
                placeholder = R.string.local_listen_placeholder,
                support = R.string.local_listen_support,
                privacyMode = privacyMode,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }
    }
}
