/*
 * Collects the developer, nerd and privacy flags from SettingsViewModel with lifecycle awareness
 * and renders them as switch rows on one card, each row writing straight back through the matching
 * setter.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/**
 * Режимы разработчика, для гиков и приватности. Режим разработчика виден после пяти нажатий
 * на логотип в «О приложении»; приватность выключается только в режиме разработчика.
 */
@Composable
fun AdvancedScreen(settingsViewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, and the rows
    // show the last collected values.
    val developerModeRevealed by settingsViewModel.developerModeRevealed.collectAsStateWithLifecycle()
    val developerMode by settingsViewModel.developerMode.collectAsStateWithLifecycle()
    val nerdMode by settingsViewModel.nerdMode.collectAsStateWithLifecycle()
    val privacyMode by settingsViewModel.privacyMode.collectAsStateWithLifecycle()

    SettingsPage(title = stringResource(R.string.settings_advanced), onBack = onBack) {
        SettingsCard {
            // The developer row and its divider sit inside the same check, so when the row is
            // hidden the card does not start with a stray divider.
            if (developerModeRevealed) {
                SettingsSwitchRow(
                    title = stringResource(R.string.developer_mode),
                    description = stringResource(R.string.developer_mode_desc),
                    checked = developerMode,
                    onCheckedChange = settingsViewModel::setDeveloperMode,
                )
                SettingsRowDivider()
            }
            SettingsSwitchRow(
                title = stringResource(R.string.nerd_mode),
                description = stringResource(R.string.nerd_mode_desc),
                checked = nerdMode,
                onCheckedChange = settingsViewModel::setNerdMode,
            )
            SettingsRowDivider()
            // Being enabled follows developerMode, and so does the choice of description, which
            // switches to the locked text. checked still reflects the real privacyMode, so a
            // locked switch shows whether privacy is currently on.
            SettingsSwitchRow(
                title = stringResource(R.string.privacy_mode_title),
                description = stringResource(
                    if (developerMode) R.string.privacy_mode_desc else R.string.privacy_mode_locked_desc
                ),
                checked = privacyMode,
                onCheckedChange = settingsViewModel::setPrivacyMode,
                enabled = developerMode,
            )
        }
    }
}
