/*
 * Maps a stream of server snapshots to their active server, which may be null.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServersSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesActiveServerFlow(
    private val source: Flow<ServersSnapshot>,
) : Flow<Server?> {
    override suspend fun collect(collector: FlowCollector<Server?>) {
        // Each collect call collects source again, relaying every snapshot's active server
        // downstream.
        source.collect(AppPreferencesActiveServerFlowCollector(collector))
    }
}
