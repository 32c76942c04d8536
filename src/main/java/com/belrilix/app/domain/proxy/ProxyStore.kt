package com.belrilix.app.domain.proxy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Общее на весь процесс состояние прокси: его видят сервис, движок и экраны. */
object ProxyStore {
    private const val MAX_LOG_LINES = 2000

    private val _status = MutableStateFlow(ProxyStatus())
    val status: StateFlow<ProxyStatus> = _status.asStateFlow()

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    /** Строки лога ядра, старые первыми. */
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    @Volatile
    private var logsEnabled = true

    fun update(transform: (ProxyStatus) -> ProxyStatus) = _status.update(transform)

    /** Фаза Error с текстом [message]; ничего не запускает и не останавливает. */
    fun fail(message: String) {
        _status.value = ProxyStatus(phase = ProxyPhase.Error, error = message)
    }

    /** Выключенные логи не копятся; уже собранные строки остаются. */
    fun setLogsEnabled(enabled: Boolean) {
        logsEnabled = enabled
    }

    fun appendLog(line: String) {
        if (logsEnabled) _logs.update { (it + line).takeLast(MAX_LOG_LINES) }
    }

    fun clearLogs() {
        _logs.value = emptyList()
    }
}
