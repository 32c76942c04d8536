package com.belrilix.app.domain.support

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow

/**
 * Шина «открыть чат поддержки» по тикету.
 * Неограниченный Channel хранит все запросы до их получения подписчиком.
 */
class SupportOpenBus {
    private val channel = Channel<SupportChatRequest>(capacity = Channel.UNLIMITED)
    /**
     * Each request reaches only one collector, even when there are several subscribers.
     */
    val requests: Flow<SupportChatRequest> = channel.receiveAsFlow()

    fun offer(ticketId: Int, subject: String) {
        // With UNLIMITED capacity, trySend never drops a request while the channel is open.
        channel.trySend(SupportChatRequest(ticketId, subject))
    }
}
