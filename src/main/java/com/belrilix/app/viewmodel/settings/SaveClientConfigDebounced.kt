package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.config.ClientConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Дебаунсит сохранение [ClientConfig] на время [delayMs] мс. Запись уходит на
 * сервер [expectedActiveId] (или на активный, если он null), даже если активный
 * сервер за это время сменился: [saveClientConfig] адресуется по id.
 *
 * Если сервер не найден в списке или у него нет клиентского конфига, за основу
 * берётся значение из `clientConfigFlow`.
 */
suspend fun SettingsViewModel.saveClientConfigDebounced(
    delayMs: Long,
    expectedActiveId: String?,
    transform: (ClientConfig) -> ClientConfig,
) {
    delay(delayMs)
    // Resolved after the delay, so a null expectedActiveId targets whichever server is active when
    // the save fires.
    val targetId = expectedActiveId ?: prefs.serversSnapshot.first().activeId
    // With no active server the edit is dropped.
    if (targetId == null) return
    val state = prefs.serversSnapshot.first()
    // Null when the server is missing or has no client config.
    val current = state.list.firstOrNull { it.id == targetId }?.client
    if (current != null) saveClientConfig(transform(current), targetId)
    else saveClientConfig(transform(prefs.clientConfigFlow.first()), targetId)
}
