/*
 * Maps the active-server flow to the address string the server's proxy connects to.
 */
package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Адрес, к которому подключается прокси сервера. По умолчанию: `127.0.0.1:40537`. */
class AppPreferencesProxyConnectFlow(private val flow: Flow<Server?>) : Flow<String> {
    /**
     * Each collect wraps the downstream collector and collects the source again.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AppPreferencesProxyConnectFlowCollector(collector))
    }
}
