/*
 * Forwards each emitted server's ClientConfig to the wrapped collector.
 */
package com.belrilix.app.data

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesClientFlowCollector(private val collector: FlowCollector<ClientConfig>) : FlowCollector<Server?> {
    override suspend fun emit(value: Server?) {
        // A null server or client setting falls back to ClientConfig().
        collector.emit(value?.client ?: ClientConfig())
    }
}
