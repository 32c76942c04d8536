/*
 * Adapts a collector of id strings to accept server snapshots, forwarding each snapshot's
 * activeId; a null activeId is sent as an empty string.
 */
package com.belrilix.app.ui.navigation

import com.belrilix.app.data.server.ServersSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Пробрасывает только activeId из полного снимка. */
internal class ActiveIdCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<ServersSnapshot> {
    override suspend fun emit(value: ServersSnapshot) {
        collector.emit(value.activeId.orEmpty())
    }
}
