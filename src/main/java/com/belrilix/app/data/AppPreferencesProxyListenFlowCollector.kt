/*
 * Forwards each emitted server's proxyListen address to the wrapped collector.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesProxyListenFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Server?> {
    override suspend fun emit(value: Server?) {
        // A null server or address emits this literal instead.
        collector.emit(value?.proxyListen ?: "0.0.0.0:56000")
    }
}
