/*
 * For each collected client configuration, publishes its resolved performance presets, then
 * reconciles the active server's preset against them.
 */
package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.config.ClientConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class PresetReconciler(
    private val viewModel: SettingsViewModel,
) : FlowCollector<ClientConfig> {
    override suspend fun emit(value: ClientConfig) {
        val presets = viewModel.resolvePresetsFor(value)
        viewModel._performancePresets.value = presets
        // The snapshot is read again for each emitted config, so the active id is current.
        val snap = viewModel.prefs.serversSnapshot.first()
        // Presets are still published when no server is active; only reconciliation is skipped.
        val targetId = snap.activeId ?: return
        viewModel.reconcilePerformancePreset(targetId, value, presets)
    }
}
