package com.belrilix.app.viewmodel.settings

/**
 * Перезапускает сервер, если он запущен, затем proxy, если он запущен.
 */
suspend fun SettingsViewModel.restartServerAndProxy() {
    // Server restart fully completes before the proxy restart begins.
    orchestrator.restartServerIfRunning()
    orchestrator.restartProxyIfRunning()
}
