/*
 * Stores a client configuration on one server, then applies its logging flag to the proxy store if
 * that server is still active. The target is the expected id, or else the snapshot's current
 * active id.
 */
package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.domain.proxy.ProxyStore
import kotlinx.coroutines.flow.first

internal class ClientConfigSaver(
    private val viewModel: SettingsViewModel,
    private val config: ClientConfig,
    private val expectedActiveId: String?,
) {
    suspend operator fun invoke() {
        // With no expected id and no active server, nothing is saved.
        val targetId = expectedActiveId
            ?: viewModel.prefs.serversSnapshot.first().activeId
            ?: return
        val updated = viewModel.prefs.updateServer(targetId) { it.copy(client = config) }
        // When updateServer reports that nothing was stored, the logging flag stays unchanged.
        if (!updated) return
        // Only apply the logging switch if the saved server is still the active one.
        val snapshot = viewModel.prefs.serversSnapshot.first()
        if (targetId == snapshot.activeId) {
            ProxyStore.setLogsEnabled(config.logsEnabled)
        }
    }
}
