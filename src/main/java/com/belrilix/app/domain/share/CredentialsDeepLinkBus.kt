/*
 * Relays credentials deep links from offer to whoever collects links.
 */
package com.belrilix.app.domain.share

import com.belrilix.app.data.share.CredentialsDeepLink
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class CredentialsDeepLinkBus {
    /**
     * Conflated: a newer link replaces an unread one, so trySend succeeds without suspending.
     */
    private val channel = Channel<CredentialsDeepLink>(capacity = Channel.CONFLATED)
    val links: Flow<CredentialsDeepLink> = channel.receiveAsFlow()
    fun offer(link: CredentialsDeepLink) {
        channel.trySend(link)
    }
}
