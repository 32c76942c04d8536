package com.belrilix.app.viewmodel.settings

/**
 * Обновляет список приложений для split-tunnel в активном сервере — значение
 * пишется в [com.belrilix.app.data.config.ClientConfig.splitTunnelApps].
 */
suspend fun SettingsViewModel.setSplitTunnelApps(value: String) {
    // Stored trimmed, so whitespace-only input is saved as empty.
    val trimmed = value.trim()
    prefs.updateActiveServer { it.copy(client = it.client.copy(splitTunnelApps = trimmed)) }
}
