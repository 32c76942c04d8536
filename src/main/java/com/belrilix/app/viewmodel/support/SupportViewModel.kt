/*
 * Keeps the state of the support-ticket list and of one open ticket chat, loading both through
 * SupportRepository and raising new-message alerts through SupportNotifier. Private mutable flows
 * hold the state. The list flow is merged with the client session for the UI, and the chat flow is
 * exposed as it is. A collector on the session resets everything on logout, and on login it loads
 * the list and starts list polling. Two loops run every eight seconds: one refreshes the open
 * chat, the other refreshes the list while no chat is open. The lastSeenMessageId map is shared by
 * the chat, list and create paths so that each staff reply raises at most one alert.
 */
package com.belrilix.app.viewmodel.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.support.SupportMessage
import com.belrilix.app.data.support.SupportTicket
import com.belrilix.app.data.support.SupportTicketDetail
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.support.PendingAttachment
import com.belrilix.app.domain.support.SupportNotifier
import com.belrilix.app.domain.support.SupportRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SupportViewModel(
    private val supportRepository: SupportRepository,
    private val supportNotifier: SupportNotifier,
    private val clientRepository: ClientRepository,
) : ViewModel() {
    /**
     * Writable list state; its session field is overwritten by the combine in listState.
     */
    private val listLocal = MutableStateFlow(SupportListUiState())
    private val chatLocal = MutableStateFlow(SupportChatUiState())
    /**
     * Poll loop for the open chat; it is replaced on every openChat.
     */
    private var pollJob: Job? = null
    /**
     * Poll loop for the ticket list; at most one runs at a time.
     */
    private var listPollJob: Job? = null
    /**
     * Set only by setChatFocused. When true for the open ticket, new staff messages are marked
     * seen instead of raising an alert.
     */
    private var chatFocused: Boolean = false

    /**
     * Ticket id to the highest message id treated as seen or already alerted. A missing entry
     * counts as 0, and it is cleared on logout.
     */
    private val lastSeenMessageId = mutableMapOf<Int, Int>()

    /**
     * combine emits only after both sources have emitted. WhileSubscribed keeps the upstream alive
     * for 5 s after the last collector leaves.
     */
    val listState: StateFlow<SupportListUiState> = combine(
        listLocal,
        clientRepository.session,
    ) { state, session ->
        state.copy(session = session)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SupportListUiState(),
    )

    val chatState: StateFlow<SupportChatUiState> = chatLocal
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            SupportChatUiState(),
        )

    init {
        // The notification channel is created before any notifyNewMessage call can run.
        supportNotifier.createChannel()

        viewModelScope.launch {
            // Runs for every session emission, including repeats of a logged-in session.
            clientRepository.session.collect { session ->
                if (session == null) {
                    // Logout clears the list and sets listLoadedOnce back to false, so the next
                    // login triggers a full first load.
                    listLocal.update {
                        it.copy(
                            tickets = emptyList(),
                            loading = false,
                            listLoadedOnce = false,
                            error = null,
                        )
                    }
                    stopPolling()
                    stopListPolling()
                    chatLocal.value = SupportChatUiState()
                    // Dropping seen ids means earlier staff replies can raise alerts again after a
                    // new login.
                    lastSeenMessageId.clear()
                    return@collect
                }

                if (!listLocal.value.listLoadedOnce) {
                    listLocal.update { it.copy(loading = true) }
                    refreshTickets()
                } else if (listLocal.value.tickets.isEmpty() && !listLocal.value.loading) {
                    refreshTickets()
                }
                // Safe to call on each emission because startListPolling returns early while a
                // loop is active.
                startListPolling()
            }
        }
    }

    fun setChatFocused(focused: Boolean) {
        chatFocused = focused
        if (focused) {
            // Without an open chat there is nothing to mark as seen.
            val ticketId = chatLocal.value.ticketId ?: return
            markTicketSeen(ticketId, chatLocal.value.messages)
        }
    }

    fun ensureTicketsLoaded() {
        if (clientRepository.session.value == null || listLocal.value.listLoadedOnce) return
        // Skips a second request while the first load is still in flight.
        if (!listLocal.value.loading) {
            refreshTickets()
        }
    }

    fun refreshTickets(silent: Boolean = false) {
        // The session is read at its source: listState holds it only while the UI collects.
        if (clientRepository.session.value == null) return
        // Example: the first visible load gives loading=true and refreshing=false. A silent poll
        // after that gives loading=false and refreshing=true.
        listLocal.update {
            it.copy(
                loading = !silent && !it.listLoadedOnce,
                refreshing = silent,
                error = null,
            )
        }
        viewModelScope.launch {
            supportRepository.listTickets()
                .onSuccess { tickets ->
                    listLocal.update {
                        // Newest first, using updatedAt when lastMessageAt is null.
                        it.copy(
                            tickets = tickets.sortedByDescending { ticket -> ticket.lastMessageAt ?: ticket.updatedAt },
                            loading = false,
                            listLoadedOnce = true,
                            refreshing = false,
                            error = null,
                        )
                    }
                    // Gets the unsorted list; it only acts when silent is true.
                    checkTicketsForNewMessages(tickets, silent)
                }
                .onFailure { error ->
                    listLocal.update {
                        // A failed load still counts as loaded, so ensureTicketsLoaded will not
                        // retry it. The previous tickets are kept.
                        it.copy(
                            loading = false,
                            listLoadedOnce = true,
                            refreshing = false,
                            error = SupportRepository.errorMessage(error),
                        )
                    }
                }
        }
    }

    fun showCreateDialog(show: Boolean) {
        listLocal.update {
            it.copy(showCreateDialog = show, error = null)
        }
    }

    fun createTicket(subject: String, message: String, attachments: List<PendingAttachment>) {
        // Validation errors are shown through the list error field, and no request is sent.
        if (subject.isBlank()) {
            listLocal.update { it.copy(error = "Укажите тему") }
            return
        }
        if (message.isBlank() && attachments.isEmpty()) {
            listLocal.update { it.copy(error = "Напишите сообщение или прикрепите файл") }
            return
        }
        viewModelScope.launch {
            listLocal.update { it.copy(creating = true, error = null) }
            supportRepository.createTicket(subject, message, attachments)
                .onSuccess { detail ->
                    listLocal.update {
                        // The new ticket goes first, so distinctBy keeps it over any older copy
                        // with the same id. The list is then sorted again.
                        it.copy(
                            creating = false,
                            showCreateDialog = false,
                            error = null,
                            tickets = (listOf(detail.ticket) + it.tickets).distinctBy { ticket -> ticket.id }
                                .sortedByDescending { ticket -> ticket.lastMessageAt ?: ticket.updatedAt },
                        )
                    }
                    // The creator's own new ticket must not raise an alert for the messages it
                    // already holds.
                    markTicketSeen(detail.ticket.id, detail.messages)
                    // Passing the detail as prefetched skips a second fetch of the same ticket.
                    openChat(detail.ticket.id, detail.ticket.subject, detail)
                }
                .onFailure { error ->
                    listLocal.update { it.copy(creating = false, error = SupportRepository.errorMessage(error)) }
                }
        }
    }

    fun openChat(ticketId: Int, subject: String, prefetched: SupportTicketDetail? = null) {
        stopPolling()
        // Replaces the whole chat state, which discards the draft and attachments of any chat that
        // was open before.
        chatLocal.value = SupportChatUiState(
            ticketId = ticketId,
            subject = subject,
            ticket = prefetched?.ticket,
            messages = prefetched?.messages.orEmpty(),
            loading = prefetched == null,
        )
        // Prefetched messages are marked seen whatever the focus state.
        prefetched?.messages?.let { markTicketSeen(ticketId, it) }
        if (prefetched == null) {
            // Without prefetched data the messages are fetched now. Otherwise the first poll
            // brings them up to date after 8 s.
            refreshChat()
        }
        startPolling(ticketId)
    }

    fun closeChat() {
        stopPolling()
        // A null ticketId here also lets list polling resume its refreshes.
        chatLocal.value = SupportChatUiState()
    }

    fun setDraft(value: String) {
        chatLocal.update { it.copy(draft = value, error = null) }
    }

    fun setPendingAttachments(items: List<PendingAttachment>) {
        // Keeps only the first three attachments.
        chatLocal.update { it.copy(pendingAttachments = items.take(3)) }
    }

    fun showAttachmentPreview(uuid: String?) {
        chatLocal.update { it.copy(previewAttachmentUuid = uuid) }
    }

    fun sendMessage() {
        // Snapshot: the text and attachments sent are the ones present at tap time.
        val state = chatLocal.value
        val ticketId = state.ticketId ?: return
        val text = state.draft.trim()
        // There must be text or at least one attachment.
        if (text.isBlank() && state.pendingAttachments.isEmpty()) return
        viewModelScope.launch {
            chatLocal.update { it.copy(sending = true, error = null) }
            supportRepository.sendMessage(ticketId, text, state.pendingAttachments)
                .onSuccess { detail ->
                    applyChatDetail(detail, clearDraft = true)
                }
                .onFailure { error ->
                    chatLocal.update {
                        // A failure that arrives after the user switched chats leaves the new chat
                        // untouched.
                        if (it.ticketId != ticketId) it
                        else it.copy(sending = false, error = SupportRepository.errorMessage(error))
                    }
                }
        }
    }

    fun refreshChat(silent: Boolean = false) {
        val ticketId = chatLocal.value.ticketId ?: return
        viewModelScope.launch {
            if (!silent) {
                // The spinner shows only when no messages are on screen yet.
                chatLocal.update { it.copy(loading = it.messages.isEmpty()) }
            }
            supportRepository.getTicket(ticketId)
                .onSuccess { detail ->
                    applyChatDetail(detail, clearDraft = false)
                    listLocal.update { list ->
                        list.copy(
                            tickets = list.tickets.map {
                                // Only a ticket already in the list is replaced; a missing one is
                                // not added.
                                if (it.id == detail.ticket.id) detail.ticket else it
                            },
                        )
                    }
                }
                .onFailure { error ->
                    chatLocal.update {
                        // A silent failure keeps any current error instead of showing a poll
                        // error. loaded is reset either way.
                        if (it.ticketId != ticketId) it
                        else it.copy(
                            loading = false,
                            error = if (silent) it.error else SupportRepository.errorMessage(error),
                            loaded = false,
                        )
                    }
                }
        }
    }

    private fun applyChatDetail(detail: SupportTicketDetail, clearDraft: Boolean) {
        val ticketId = detail.ticket.id
        // Ids currently on screen, so messages the user already sees do not raise alerts.
        val previousIds = chatLocal.value.messages.map { it.id }.toSet()
        // Example: lastSeen=10 and ids 9 and 10 shown; the detail has staff messages 11 and 12.
        // newStaff is [11, 12] and the preview comes from 12.
        val newStaff = detail.messages.filter {
            it.isStaff &&
                it.id !in previousIds &&
                it.id > (lastSeenMessageId[ticketId] ?: 0)
        }
        // Alerts only when the chat is unfocused or shows a different ticket.
        if (newStaff.isNotEmpty() && (!chatFocused || chatLocal.value.ticketId != ticketId)) {
            val latest = newStaff.maxBy { it.id }
            supportNotifier.notifyNewMessage(
                ticketId = ticketId,
                subject = detail.ticket.subject,
                preview = latest.body.ifBlank { latest.attachments.firstOrNull()?.filename.orEmpty() },
            )
        }
        // When focused on this ticket, every message counts as seen. Otherwise only the new staff
        // ids move the mark forward.
        if (chatFocused && chatLocal.value.ticketId == ticketId) {
            markTicketSeen(ticketId, detail.messages)
        } else {
            // Same result as taking the largest new staff id; the mark never decreases.
            newStaff.forEach {
                lastSeenMessageId[ticketId] = maxOf(lastSeenMessageId[ticketId] ?: 0, it.id)
            }
        }

        // A late reply for a ticket whose chat is no longer open leaves the open chat alone.
        chatLocal.update {
            if (it.ticketId != ticketId) it
            else it.copy(
                ticket = detail.ticket,
                subject = detail.ticket.subject,
                messages = detail.messages,
                loading = false,
                loaded = true,
                error = null,
                sending = false,
                draft = if (clearDraft) "" else it.draft,
                pendingAttachments = if (clearDraft) emptyList() else it.pendingAttachments,
            )
        }
    }

    // Only background list polls notify; tickets open in the focused chat are skipped.
    private suspend fun checkTicketsForNewMessages(
        tickets: List<SupportTicket>,
        fromListPoll: Boolean,
    ) {
        if (!fromListPoll) return
        val activeChatId = chatLocal.value.ticketId
        for (ticket in tickets) {
            // Only tickets flagged awaitingClient are fetched, one request each and in sequence,
            // inside the refresh coroutine.
            if (!ticket.awaitingClient) continue
            if (chatFocused && ticket.id == activeChatId) continue
            // A failed fetch is ignored; the next poll tries again.
            supportRepository.getTicket(ticket.id).onSuccess { detail ->
                val newStaff = detail.messages.filter {
                    // Unlike applyChatDetail, there is no on-screen id check here; only the seen
                    // mark filters.
                    it.isStaff &&
                        it.id > (lastSeenMessageId[ticket.id] ?: 0)
                }
                if (newStaff.isNotEmpty()) {
                    val latest = newStaff.maxBy { it.id }
                    supportNotifier.notifyNewMessage(
                        ticketId = ticket.id,
                        subject = detail.ticket.subject,
                        preview = latest.body.ifBlank {
                            latest.attachments.firstOrNull()?.filename.orEmpty()
                        },
                    )
                    // Recording the latest id stops the next poll from alerting on the same reply.
                    lastSeenMessageId[ticket.id] = latest.id
                }
            }
        }
    }

    private fun markTicketSeen(ticketId: Int, messages: List<SupportMessage>) {
        // An empty message list leaves the mark unchanged.
        val maxId = messages.maxOfOrNull { it.id } ?: return
        lastSeenMessageId[ticketId] = maxOf(lastSeenMessageId[ticketId] ?: 0, maxId)
    }

    private fun startPolling(ticketId: Int) {
        // Cancels any earlier loop so only one chat poller runs.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The loop also ends on its own once the chat is closed or switched, checked after
            // each wait.
            while (isActive && chatLocal.value.ticketId == ticketId) {
                delay(8_000)
                // Skips a refresh while a send is in flight. The send's own result updates the
                // chat.
                if (chatLocal.value.ticketId == ticketId && !chatLocal.value.sending) {
                    // refreshChat launches its own coroutine, so the loop does not wait for the
                    // request.
                    refreshChat(silent = true)
                }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private fun startListPolling() {
        // Makes repeated calls from the session collector harmless.
        if (listPollJob?.isActive == true) return
        listPollJob = viewModelScope.launch {
            while (isActive) {
                delay(8_000)
                // The list is not refreshed while a chat is open, so background alerts pause too.
                if (chatLocal.value.ticketId == null) {
                    // A silent refresh is the only path that runs checkTicketsForNewMessages.
                    refreshTickets(silent = true)
                }
            }
        }
    }

    private fun stopListPolling() {
        listPollJob?.cancel()
        listPollJob = null
    }

    override fun onCleared() {
        // Both loops are cancelled and their references cleared before the ViewModel is torn down.
        stopPolling()
        stopListPolling()
        super.onCleared()
    }
}
