/*
 * Exposes a snapshot flow as a flow of active ids; each collect call collects the source anew, and
 * repeated ids are not dropped.
 */
package com.belrilix.app.ui.navigation

import com.belrilix.app.data.server.ServersSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveIdFlow(
    private val source: Flow<ServersSnapshot>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ActiveIdCollector(collector))
    }
}
