/*
 * Shows the Support tab and holds helpers that the chat screen shares: the ticket list, the
 * loading state, pending-attachment chips and the file picker. The tab reads both the list state
 * and the chat state of one SupportViewModel. Without a session it returns early with a login
 * prompt. When a ticket is created, the dialog's create sets awaitingCreated and calls
 * createTicket. An effect then waits for the chat state to carry a ticket id and navigates to that
 * chat. Files are turned into PendingAttachment values by reading the name and size from the
 * content resolver.
 */
package com.belrilix.app.ui.screens.support

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.support.SupportTicket
import com.belrilix.app.data.support.displayStatusRes
import com.belrilix.app.data.support.formatSupportTimestamp
import com.belrilix.app.domain.support.PendingAttachment
import com.belrilix.app.ui.components.EmptyState
import com.belrilix.app.ui.components.InlineErrorCard
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Support tab: without a session, a prompt that leads to the Profile tab; with one, the open
 * tickets, the archive entry and the new-ticket dialog. A created ticket opens its chat.
 */
@Composable
fun SupportScreen(
    onOpenProfile: () -> Unit,
    onOpenArchive: () -> Unit,
    onOpenChat: (Int, String) -> Unit,
    viewModel: SupportViewModel = koinViewModel(),
) {
    // Both flows come from the same view model instance, which ties list changes and chat changes
    // together.
    val state by viewModel.listState.collectAsStateWithLifecycle()
    val chat by viewModel.chatState.collectAsStateWithLifecycle()
    // The early return happens before any effect or remember below, so none of them exist without
    // a session, and awaitingCreated starts over once a session appears.
    if (state.session == null) {
        SupportLoginGate(onOpenProfile)
        return
    }
    // Runs again whenever the session value changes, including right after login.
    LaunchedEffect(state.session) { viewModel.ensureTicketsLoaded() }
    // Set by the dialog's create: the view model opens the chat of the ticket it creates, and this screen then shows it.
    var awaitingCreated by remember { mutableStateOf(false) }
    // Restarts when the flag is set or when the chat's ticket id changes, so either order of the
    // two events leads to navigation.
    LaunchedEffect(awaitingCreated, chat.ticketId) {
        val id = chat.ticketId
        if (awaitingCreated && id != null) {
            // The flag is cleared before navigating, so later changes to the chat id do not open a
            // chat again.
            awaitingCreated = false
            onOpenChat(id, chat.subject)
        }
    }
    // Archived tickets are left out here; they are reached through the archive action.
    val openTickets = state.tickets.filterNot { it.isArchived }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_support)) },
                actions = {
                    IconButton(onClick = onOpenArchive) {
                        Icon(painterResource(R.drawable.archive_24px), stringResource(R.string.support_archive))
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.support_new_ticket)) },
                icon = { Icon(painterResource(R.drawable.add_24px), null) },
                onClick = { viewModel.showCreateDialog(true) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While the dialog is open it shows the same error itself, so the error is not shown
            // twice.
            if (!state.showCreateDialog) state.error?.let { InlineErrorCard(it) }
            when {
                // The spinner covers both the time before the first load finishes and any later
                // reload, replacing the list meanwhile.
                !state.listLoadedOnce || state.loading -> SupportLoadingState()
                // An empty list after loading shows the empty state with its description.
                openTickets.isEmpty() -> {
                    EmptyState(R.drawable.support_agent_outlined_24px, stringResource(R.string.support_empty_title))
                    Text(stringResource(R.string.support_empty_desc), textAlign = TextAlign.Center)
                }
                else -> SupportTicketList(openTickets, onTicketClick = { onOpenChat(it.id, it.subject) })
            }
        }
    }
    if (state.showCreateDialog) {
        NewTicketDialog(
            creating = state.creating,
            error = state.error,
            onDismiss = { awaitingCreated = false; viewModel.showCreateDialog(false) },
            onCreate = { subject, message, files -> awaitingCreated = true; viewModel.createTicket(subject, message, files) },
        )
    }
}

@Composable
private fun SupportLoginGate(onOpenProfile: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 64 dp icon uses the primary color as its tint and has no content description.
        Icon(painterResource(R.drawable.support_agent_outlined_24px), null, Modifier.size(64.dp), MaterialTheme.colorScheme.primary)
        Text(stringResource(R.string.support_login_required), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.support_login_desc), textAlign = TextAlign.Center)
        Button(onClick = onOpenProfile) { Text(stringResource(R.string.support_go_profile)) }
    }
}

@Composable
private fun NewTicketDialog(
    creating: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onCreate: (String, String, List<PendingAttachment>) -> Unit,
) {
    // Subject and message use rememberSaveable and survive configuration changes. The picked
    // attachments use plain remember and are kept only while the dialog stays in composition.
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var attachments by remember { mutableStateOf(emptyList<PendingAttachment>()) }
    // take(3) caps the total. For example, with two files attached and two more picked, the first
    // three are kept and the last one picked is dropped.
    val pick = rememberAttachmentPicker { attachments = (attachments + it).take(3) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.support_new_ticket)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                OutlinedTextField(subject, { subject = it }, label = { Text(stringResource(R.string.support_subject)) }, singleLine = true)
                OutlinedTextField(message, { message = it }, label = { Text(stringResource(R.string.support_message_hint)) }, minLines = 3)
                PendingAttachmentChips(attachments, onRemove = { gone -> attachments = attachments - gone })
                // The attach row disappears once three files are attached, and removing a chip
                // brings it back.
                if (attachments.size < 3) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = pick, content = chatAttachIcon)
                        Text(stringResource(R.string.support_attach_hint), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The error text appears inside the dialog and stays until the view model clears
                // it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !creating, onClick = { onCreate(subject, message, attachments) }) {
                // Confirm passes the current subject, message and attachments as they are and is
                // disabled while a ticket is being created.
                Text(stringResource(R.string.support_create))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Spinner with its caption while the ticket list loads. */
@Composable
internal fun SupportLoadingState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(stringResource(R.string.support_loading_tickets), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Ticket cards: subject, status, message count and the last activity. */
@Composable
internal fun SupportTicketList(tickets: List<SupportTicket>, onTicketClick: (SupportTicket) -> Unit) {
    LazyColumn(
        modifier = Modifier.widthIn(max = settingsContentMaxWidth).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Ticket ids serve as stable item keys.
        items(tickets, key = { it.id }) { ticket ->
            Card(onClick = { onTicketClick(ticket) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    // A blank subject falls back to a placeholder string.
                    Text(ticket.subject.ifBlank { stringResource(R.string.support_no_subject) }, style = MaterialTheme.typography.titleMedium)
                    // The status text and the message count are joined with a middle dot.
                    Text(
                        stringResource(ticket.displayStatusRes()) + " · " +
                            stringResource(R.string.support_message_count, ticket.messageCount),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Falls back to updatedAt when the ticket has no lastMessageAt.
                    Text(
                        formatSupportTimestamp(ticket.lastMessageAt ?: ticket.updatedAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Attachments picked but not sent yet, each with its remove button. */
@Composable
internal fun PendingAttachmentChips(items: List<PendingAttachment>, onRemove: (PendingAttachment) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Tapping anywhere on a chip removes it, not just its close icon.
        items.forEach { item ->
            InputChip(
                selected = false,
                onClick = { onRemove(item) },
                label = { Text(item.displayName) },
                trailingIcon = { Icon(painterResource(R.drawable.close_24px), stringResource(R.string.support_remove), Modifier.size(18.dp)) },
            )
        }
    }
}

/** Opens the system file picker; the picked files come back as attachments. */
@Composable
internal fun rememberAttachmentPicker(onPicked: (List<PendingAttachment>) -> Unit): () -> Unit {
    val context = LocalContext.current
    // GetMultipleContents returns an empty list when the user cancels, so appending the result
    // then changes nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        onPicked(uris.map { context.pendingAttachment(it) })
    }
    return { launcher.launch("*/*") }
}

private fun Context.pendingAttachment(uri: Uri): PendingAttachment {
    // Indexes 0 and 1 follow the order of the projection, name then size. If the query returns no
    // cursor or no row, the name falls back to the URI's last path segment, or "file", and the
    // size to 0.
    val (name, size) = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null }
        ?: ((uri.lastPathSegment ?: "file") to 0L)
    // A URI whose type the resolver cannot report is sent as application/octet-stream.
    return PendingAttachment(uri, name, contentResolver.getType(uri) ?: "application/octet-stream", size)
}
