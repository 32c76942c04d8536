/*
 * Immutable snapshot of the support ticket list screen: client session, tickets, load and refresh
 * flags, error text and create-dialog state.
 */
package com.belrilix.app.viewmodel.support

import com.belrilix.app.data.client.ClientSession
import com.belrilix.app.data.support.SupportTicket

/**
 * All fields have defaults, so the no-argument constructor gives an empty list with no session.
 */
data class SupportListUiState(
    val session: ClientSession? = null,
    val tickets: List<SupportTicket> = emptyList(),
    val loading: Boolean = false,
    /** true после первой успешной загрузки списка. */
    val listLoadedOnce: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val showCreateDialog: Boolean = false,
    val creating: Boolean = false,
)
