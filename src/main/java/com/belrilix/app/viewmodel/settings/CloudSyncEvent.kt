package com.belrilix.app.viewmodel.settings

/** Итог синхронизации облачного конфига; ошибка несёт свой текст. */
sealed interface CloudSyncEvent {
    data object Success : CloudSyncEvent
    data class Error(val message: String) : CloudSyncEvent
}
