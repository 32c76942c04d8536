/*
 * Shows the user's archived support tickets in a screen with a collapsing large top bar and
 * pull-to-refresh. The view model's list state supplies every ticket, and the screen keeps only
 * those with isArchived set. Once a session exists the screen asks the view model to load tickets,
 * and the body then shows a loading indicator, an empty message or the ticket list. Tapping a
 * ticket passes its id and subject to onOpenChat.
 */
package com.belrilix.app.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.compose.viewmodel.koinViewModel

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SupportArchiveScreen(
    onBack: () -> Unit,
    onOpenChat: (Int, String) -> Unit,
    viewModel: SupportViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // pauses while the screen is in the background.
    val state by viewModel.listState.collectAsStateWithLifecycle()
    // The filter runs again on each recomposition over the view model's full ticket list, so
    // archiving or restoring a ticket there updates this screen with no separate list to keep in
    // sync.
    val archivedTickets = state.tickets.filter { it.isArchived }
    // This behavior only reacts to scrolling because the Scaffold below attaches its
    // nestedScrollConnection.
    val topBarScroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // Keyed on session, the effect runs again whenever the session changes: a null session
    // requests nothing, and a later non-null one triggers the load.
    LaunchedEffect(state.session) {
        if (state.session != null) viewModel.ensureTicketsLoaded()
    }

    Scaffold(
        modifier = Modifier.nestedScroll(topBarScroll.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = archiveTitle,
                navigationIcon = { IconButton(onClick = onBack, content = archiveBackIcon) },
                scrollBehavior = topBarScroll,
            )
        },
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { viewModel.refreshTickets(silent = true) },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The width cap plus TopCenter alignment keeps content as a centered column on wide
            // screens instead of stretching edge to edge.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxSize()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.support_archive_desc),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Branch order matters: before the first load finishes, tickets is not yet
                // meaningful, so checking listLoadedOnce first keeps the empty message from
                // appearing before data arrives.
                when {
                    !state.listLoadedOnce || state.loading -> SupportLoadingState()
                    // Reached only after loading, this also covers users who have active tickets
                    // but none archived.
                    archivedTickets.isEmpty() -> archiveEmptyContent()
                    else -> SupportTicketList(
                        tickets = archivedTickets,
                        onTicketClick = { ticket -> onOpenChat(ticket.id, ticket.subject) },
                    )
                }
            }
        }
    }
}

/**
 * Draws the empty-archive message inside a rounded, low-contrast card that fills the available
 * width.
 */
@Composable
private fun SupportArchiveEmptyState() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Text(
            text = stringResource(R.string.support_archive_empty),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(Spacing.lg),
        )
    }
}
