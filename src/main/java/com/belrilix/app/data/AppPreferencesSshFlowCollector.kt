/*
 * Forwards each emitted server's SshConfig to the wrapped collector.
 */
package com.belrilix.app.data

import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesSshFlowCollector(private val collector: FlowCollector<SshConfig>) : FlowCollector<Server?> {
    override suspend fun emit(value: Server?) {
        // A null server or ssh setting falls back to SshConfig().
        collector.emit(value?.ssh ?: SshConfig())
    }
}
