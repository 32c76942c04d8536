/*
 * Shows the saved servers as a list inside a shared settings sub-page frame. The list and the
 * active id come from one snapshot StateFlow on SettingsViewModel, so rows redraw when servers
 * change. A tap only reports the server id to the caller, which decides where to navigate.
 * SettingsSubPage supplies the frame: a collapsing large top bar with back, optional actions and
 * snackbar host, and a scrolling column of capped width for the content.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.ui.components.EmptyServersState
import com.belrilix.app.ui.components.ServerRow
import com.belrilix.app.ui.components.SettingsBackButton
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/** The saved servers; a tap opens that server's detail. */
@Composable
fun ServersListScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onServerClick: (String) -> Unit,
) {
    // Collection pauses while the screen is below STARTED and resumes with the latest snapshot.
    val snapshot by viewModel.serversSnapshot.collectAsStateWithLifecycle()
    SettingsSubPage(stringResource(R.string.settings_servers), onBack) {
        // There is no else branch: with an empty list the empty state is drawn and the loop below
        // adds nothing.
        if (snapshot.list.isEmpty()) EmptyServersState()
        // Each row shows the server's client address as subtitle and is marked active when its id
        // equals snapshot.activeId.
        snapshot.list.forEach { server ->
            ServerRow(
                name = server.name,
                subtitle = server.client.serverAddress,
                isActive = server.id == snapshot.activeId,
                shape = RoundedCornerShape(Spacing.lg),
                onClick = { onServerClick(server.id) },
            )
        }
    }
}

/** Settings sub-page: large top bar with back, scrolling column of [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSubPage(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The exitUntilCollapsed behavior, wired to the Scaffold through nestedScroll, shrinks the
    // large bar as the column scrolls up. The bar grows back only when the content returns to the
    // top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // With contentWindowInsets set to zero, innerPadding carries only the bar sizes; system insets
    // are left to the enclosing layout. The default snackbarHostState is a fresh remembered one,
    // so a caller that shows messages must pass its own state and call showSnackbar on it.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(title) },
                navigationIcon = { SettingsBackButton(onBack) },
                actions = actions,
                scrollBehavior = scrollBehavior,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer column is full width and centres this inner one, which is capped at
            // settingsContentMaxWidth. On narrow screens fillMaxWidth fills the space; on wide
            // ones the column stops at the cap, in the middle.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}
