package com.belrilix.app.data

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Sunucunun istemci konfigürasyonu. Sunucu ya da istemci ayarı yoksa varsayılan [ClientConfig] döner. */
class AppPreferencesClientFlow(private val flow: Flow<Server?>) : Flow<ClientConfig> {
    /**
     * Every collection re-collects the upstream flow and emits one ClientConfig per upstream
     * value, including null.
     */
    override suspend fun collect(collector: FlowCollector<ClientConfig>) {
        flow.collect(AppPreferencesClientFlowCollector(collector))
    }
}
