/*
 * Shows one support ticket's chat, driven by the chatState of SupportViewModel. Effects keyed on
 * ticketId open the chat, mark it focused while the screen is resumed, and close it on leave.
 * Draft text, pending attachments and the previewed attachment all live in the view model, and the
 * screen only forwards input to it. Attachment bytes come from SupportRepository, which
 * MessageBubble hands to ChatAttachmentContent and which AttachmentPreview uses to download the
 * tapped file.
 */
package com.belrilix.app.ui.screens.support

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.support.SupportAttachment
import com.belrilix.app.data.support.SupportMessage
import com.belrilix.app.data.support.formatSupportTimestamp
import com.belrilix.app.domain.support.SupportRepository
import com.belrilix.app.ui.components.InlineErrorCard
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * One ticket's conversation: messages with their attachments, the draft with up to three files,
 * and a full-screen preview of a tapped attachment. An archived ticket is read-only.
 */
@Composable
fun SupportChatScreen(
    ticketId: Int,
    subject: String,
    onBack: () -> Unit,
    viewModel: SupportViewModel = koinViewModel(),
    repository: SupportRepository = koinInject(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates stop while the screen is hidden.
    val state by viewModel.chatState.collectAsStateWithLifecycle()
    // A chat the view model already holds (a ticket just created) is kept as it is.
    LaunchedEffect(ticketId) { if (state.ticketId != ticketId) viewModel.openChat(ticketId, subject) }
    // This reads chatState.value at dispose time rather than the captured state, so it sees the
    // current ticket. A chat that has meanwhile switched to a different ticket is not closed.
    DisposableEffect(ticketId) { onDispose { if (viewModel.chatState.value.ticketId == ticketId) viewModel.closeChat() } }
    // While the chat is on screen its new messages are seen; in the background they notify.
    LifecycleResumeEffect(ticketId) {
        // Focus is set on every resume and cleared on pause, on leaving composition, or when
        // ticketId changes and the effect restarts.
        viewModel.setChatFocused(true)
        onPauseOrDispose { viewModel.setChatFocused(false) }
    }
    // Picked files are appended to what is already pending; the count is limited only by the
    // attach button below.
    val pick = rememberAttachmentPicker { viewModel.setPendingAttachments(state.pendingAttachments + it) }
    // The uuid is matched against the attachments of every loaded message. If none matches,
    // preview stays null and no overlay is drawn.
    val preview = state.previewAttachmentUuid?.let { uuid -> state.messages.flatMap { it.attachments }.firstOrNull { it.uuid == uuid } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.subject.ifBlank { subject }.ifBlank { stringResource(R.string.support_no_subject) }) },
                navigationIcon = { IconButton(onClick = onBack, content = chatBackIcon) },
            )
        },
        bottomBar = {
            if (state.ticket?.isArchived == true) {
                // For an archived ticket this notice replaces the whole composer, so sending and
                // attaching are unreachable.
                Text(
                    stringResource(R.string.support_read_only),
                    modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Column(Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xs)) {
                    // Removing a chip hands the view model the pending list minus that item.
                    PendingAttachmentChips(state.pendingAttachments) { gone ->
                        viewModel.setPendingAttachments(state.pendingAttachments - gone)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Attaching is disabled once three files are pending.
                        IconButton(onClick = pick, enabled = state.pendingAttachments.size < 3, content = chatAttachIcon)
                        OutlinedTextField(
                            value = state.draft,
                            onValueChange = viewModel::setDraft,
                            placeholder = { Text(stringResource(R.string.support_message_hint)) },
                            modifier = Modifier.weight(1f),
                        )
                        // Sending needs text or at least one attachment, and is blocked while a
                        // send is in progress, which prevents double sends.
                        TextButton(
                            onClick = viewModel::sendMessage,
                            enabled = !state.sending && (state.draft.isNotBlank() || state.pendingAttachments.isNotEmpty()),
                        ) { Text(stringResource(R.string.support_send)) }
                    }
                }
            }
        },
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = Spacing.lg)) {
            state.error?.let { InlineErrorCard(it) }
            // The spinner shows only on a first load with no messages; later reloads keep the
            // existing messages on screen.
            if (state.loading && state.messages.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(Spacing.xl))
            }
            // Laid out from the bottom; a newly arrived message is scrolled into view.
            val listState = rememberLazyListState()
            // Keyed on the last message's id, so this runs when a message is appended. With a
            // reversed list and reverseLayout, index 0 is the newest message, shown at the bottom.
            LaunchedEffect(state.messages.lastOrNull()?.id) { listState.scrollToItem(0) }
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(Spacing.sm), reverseLayout = true, modifier = Modifier.fillMaxSize()) {
                // asReversed gives a reversed view of the list without copying it, and message ids
                // serve as stable item keys.
                items(state.messages.asReversed(), key = { it.id }) { message ->
                    MessageBubble(message, repository, onPreview = viewModel::showAttachmentPreview)
                }
            }
        }
    }
    // The overlay is composed after the Scaffold, so it is drawn on top of it.
    if (preview != null) {
        // BackHandler exists only while a preview is open, so Back closes the preview instead of
        // leaving the chat.
        BackHandler { viewModel.showAttachmentPreview(null) }
        AttachmentPreview(preview, repository, onClose = { viewModel.showAttachmentPreview(null) })
    }
}

@Composable
private fun MessageBubble(message: SupportMessage, repository: SupportRepository, onPreview: (String) -> Unit) {
    // Staff messages align to the start and the user's own messages to the end.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.isStaff) Alignment.Start else Alignment.End,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.isStaff) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                Text(
                    stringResource(if (message.isStaff) R.string.support_staff else R.string.support_you),
                    style = MaterialTheme.typography.labelMedium,
                )
                // A message with only attachments shows no empty body line.
                if (message.body.isNotBlank()) Text(message.body)
                message.attachments.forEach { ChatAttachmentContent(it, repository, onPreview) }
                Text(formatSupportTimestamp(message.createdAt), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Full-screen view of one attachment: a picture, a text file's text, else its name. */
@Composable
private fun AttachmentPreview(attachment: SupportAttachment, repository: SupportRepository, onClose: () -> Unit) {
    // Keying on uuid resets the result when a different attachment is shown; null means the
    // download has not finished.
    var result by remember(attachment.uuid) { mutableStateOf<Result<ByteArray>?>(null) }
    LaunchedEffect(attachment.uuid) { result = repository.downloadAttachment(attachment.uuid) }
    // A failed download gives null bytes, so the view falls through to showing the filename.
    val bytes = result?.getOrNull()
    // Decoding happens only for attachments marked as images, and only again when the bytes
    // change. BitmapFactory returns null for data it cannot decode, which then falls through to
    // the text or filename branches.
    val bitmap = remember(bytes) {
        bytes?.takeIf { attachment.isImage }?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)), contentAlignment = Alignment.Center) {
        when {
            result == null -> CircularProgressIndicator()
            bitmap != null -> Image(bitmap, attachment.filename, Modifier.fillMaxSize().padding(Spacing.lg))
            // decodeToString reads the bytes as UTF-8.
            bytes != null && attachment.mime.startsWith("text/") -> Text(bytes.decodeToString(), color = Color.White, modifier = Modifier.padding(Spacing.lg))
            else -> Text(attachment.filename, color = Color.White)
        }
        // Declared after the content, so the close button sits above even a full-screen image.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(Spacing.lg), content = chatCloseIcon)
    }
}

@Composable
internal fun AttachFileIcon(description: String, tint: Color) {
    // Draws the attach-file drawable with the given description and tint.
    Icon(painterResource(R.drawable.attach_file_24px), contentDescription = description, tint = tint)
}
