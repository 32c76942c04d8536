/*
 * Immutable snapshot of a support chat screen: the ticket and its messages, flags for loading,
 * sending and polling, an error text, the unsent draft and attachments queued to go out.
 */
package com.belrilix.app.viewmodel.support

import com.belrilix.app.data.support.SupportMessage
import com.belrilix.app.data.support.SupportTicket
import com.belrilix.app.domain.support.PendingAttachment

/**
 * Every field has a default, so the no-argument constructor gives the empty state, with ticketId
 * and ticket null until set.
 */
data class SupportChatUiState(
    val ticketId: Int? = null,
    val subject: String = "",
    val ticket: SupportTicket? = null,
    val messages: List<SupportMessage> = emptyList(),
    val loading: Boolean = false,
    /** true после первой успешной загрузки тикета. */
    val loaded: Boolean = false,
    val sending: Boolean = false,
    /** true пока идёт polling-запрос. */
    val polling: Boolean = false,
    val error: String? = null,
    val draft: String = "",
    val pendingAttachments: List<PendingAttachment> = emptyList(),
    /** UUID вложения, открытого на просмотре. */
    val previewAttachmentUuid: String? = null,
)
