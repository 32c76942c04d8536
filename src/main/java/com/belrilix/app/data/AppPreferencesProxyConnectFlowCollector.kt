/*
 * Forwards each emitted server's proxyConnect address to the wrapped collector as a string.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesProxyConnectFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Server?> {
    override suspend fun emit(value: Server?) {
        // A null server or address emits this literal instead.
        collector.emit(value?.proxyConnect ?: "127.0.0.1:40537")
    }
}
