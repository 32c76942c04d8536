package com.belrilix.app.data

import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Sunucunun SSH konfigürasyonu. Sunucu ya da SSH ayarı yoksa varsayılan [SshConfig] döner. */
class AppPreferencesSshFlow(private val flow: Flow<Server?>) : Flow<SshConfig> {
    /**
     * Each collect starts a fresh upstream collection, so every collector receives its own mapped
     * sequence.
     */
    override suspend fun collect(collector: FlowCollector<SshConfig>) {
        flow.collect(AppPreferencesSshFlowCollector(collector))
    }
}
