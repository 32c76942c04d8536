package com.belrilix.app.viewmodel.proxy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.domain.proxy.ProxyEngine
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyServiceLauncher
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.domain.proxy.ProxyStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Прокси для экранов: состояние и журнал ядра из [ProxyStore], запуск и остановка сервиса. */
class ProxyViewModel(
    private val launcher: ProxyServiceLauncher,
    private val engine: ProxyEngine,
    private val prefs: AppPreferences,
) : ViewModel() {
    val status: StateFlow<ProxyStatus> = ProxyStore.status

    /** Строки журнала ядра, старые первыми. */
    val logs: StateFlow<List<String>> = ProxyStore.logs

    /** Запоминает, что прокси должен работать, и запускает сервис. */
    fun start() {
        viewModelScope.launch { prefs.setProxyDesired(true) }
        launcher.start()
    }

    fun stop() {
        viewModelScope.launch { prefs.setProxyDesired(false) }
        launcher.stop()
    }

    /**
     * Приложение снова на экране: прокси, который должен работать, но остановлен (например, процесс
     * был убит), запускается снова — в режиме WireGuard, только пока VPN разрешён.
     */
    fun onForeground(hasVpnPermission: () -> Boolean) {
        viewModelScope.launch {
            if (status.value.phase != ProxyPhase.Idle || !prefs.proxyDesiredFlow.first()) return@launch
            if (prefs.clientConfigFlow.first().wireGuardActive && !hasVpnPermission()) return@launch
            launcher.start()
        }
    }

    fun setMetricsVisible(visible: Boolean) = engine.setMetricsVisible(visible)

    fun clearLogs() = engine.clearLogs()

    /** Журнал ядра для файла; null — журнал пуст. */
    fun exportLogs(): String? = engine.exportLogs()
}
