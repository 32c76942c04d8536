package com.belrilix.app.domain.support

/** Запрос открыть чат поддержки по тикету. */
data class SupportChatRequest(
    val ticketId: Int,
    val subject: String,
)
