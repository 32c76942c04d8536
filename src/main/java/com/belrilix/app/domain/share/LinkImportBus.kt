/*
 * Relays raw link strings from offer to a collector of links, keeping only the newest unread one.
 */
package com.belrilix.app.domain.share

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class LinkImportBus {
    private val channel = Channel<String>(capacity = Channel.CONFLATED)
    val links: Flow<String> = channel.receiveAsFlow()
    fun offer(raw: String) {
        channel.trySend(raw)
    }
}
