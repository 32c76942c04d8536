/*
 * Shows a read-only diagnostics page for one server. The server is looked up by id in the settings
 * snapshot. The core's version and state are read from Mobile, and the client launch arguments are
 * built by passing engine.coreConfig for the server to Mobile.configToArgs. The journal comes from
 * ServerViewModel and is refreshed only by the button at the bottom, with the view kept scrolled
 * to its end.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.domain.proxy.ProxyEngine
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.core.mobile.Mobile
import org.koin.compose.koinInject

/** Technical info: the core's state and version, the server's launch parameters and its journal. */
@Composable
fun NerdScreen(
    serverId: String,
    settingsViewModel: SettingsViewModel,
    serverViewModel: ServerViewModel,
    onBack: () -> Unit,
) {
    val snapshot by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
    val journal by serverViewModel.journal.collectAsStateWithLifecycle()
    val engine = koinInject<ProxyEngine>()
    // Null when no server in the snapshot has this id; the launch parameters then show as empty.
    val server = snapshot.list.find { it.id == serverId }
    // Not keyed, so the core state is read once when the page enters composition and does not
    // update while it stays open.
    val core = remember { Mobile.getState() }
    // Recomputed only when the server object changes. An exception from either call becomes null
    // and is shown as an empty string.
    val args = remember(server) { server?.let { runCatching { Mobile.configToArgs(engine.coreConfig(it.client)) }.getOrNull() } }
    SettingsSubPage(stringResource(R.string.nerd_section_title), onBack) {
        SettingsCard {
            SettingsControlLabel(stringResource(R.string.nerd_version_label), Mobile.version())
            SettingsControlLabel(stringResource(R.string.nerd_core_state), core.state.orEmpty())
        }
        SectionLabel(stringResource(R.string.nerd_launch_params))
        SettingsCard {
            SettingsControlLabel(stringResource(R.string.nerd_launch_client), args.orEmpty())
        }
        SectionLabel(stringResource(R.string.ssh_log_title))
        val logScroll = rememberScrollState()
        // Keyed on journal, so it runs again whenever new journal text arrives.
        LaunchedEffect(journal) { scrollLogToEnd(logScroll) }
        SettingsCard {
            // A null journal shows the placeholder, while an empty string is shown as is. The
            // horizontal scroll gives the text unbounded width, so long lines scroll instead of
            // wrapping. Height is capped at 320 dp, beyond which the log scrolls vertically.
            Text(
                journal ?: stringResource(R.string.ssh_log_empty),
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.heightIn(max = 320.dp).verticalScroll(logScroll)
                    .horizontalScroll(rememberScrollState()).padding(Spacing.lg),
            )
            // The journal is fetched only on demand; this page never fetches it by itself.
            TextButton(onClick = serverViewModel::fetchJournal) { Text(stringResource(R.string.ssh_log_fetch_journal)) }
        }
    }
}
