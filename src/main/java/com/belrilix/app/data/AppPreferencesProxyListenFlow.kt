/*
 * Presents a Server stream as proxy listen addresses by wrapping each downstream collector in a
 * mapping collector.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Sunucunun proxy dinleme adresi. Varsayılan: `0.0.0.0:56000`. */
class AppPreferencesProxyListenFlow(private val flow: Flow<Server?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each call to collect collects the upstream flow again.
        flow.collect(AppPreferencesProxyListenFlowCollector(collector))
    }
}
