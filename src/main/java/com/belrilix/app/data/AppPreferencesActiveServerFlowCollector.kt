/*
 * Passes on only the active server of each incoming snapshot to the wrapped collector, in order.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServersSnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Проекция [ServersSnapshot] в активный сервер.
 */
class AppPreferencesActiveServerFlowCollector(
    private val collector: FlowCollector<Server?>,
) : FlowCollector<ServersSnapshot> {
    override suspend fun emit(value: ServersSnapshot) {
        // One value goes out per snapshot, with no filtering of repeated actives.
        collector.emit(value.active)
    }
}
