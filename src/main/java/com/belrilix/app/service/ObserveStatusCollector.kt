package com.belrilix.app.service

import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStatus

import kotlinx.coroutines.flow.FlowCollector

// Следит за статусом ядра: обновляет шторку и обрабатывает фатальные падения.
internal class ObserveStatusCollector(
    private val service: ProxyService,
) : FlowCollector<ProxyStatus> {

    override suspend fun emit(value: ProxyStatus) {
        // Сервис уже останавливается — статус не обрабатываем.
        if (service.stopping) return
        // The notification is updated before the error check, so an Error phase is shown even if a
        // retry follows.
        service.notifier.update(value, service.tunnelMode)
        // При фатальной ошибке ядра пробуем перезапуск через [ProxyService.retryWithDoh];
        // не вышло — глушим сервис.
        if (value.phase == ProxyPhase.Error) {
            if (!service.retryWithDoh(value.error)) {
                service.shutdown("ошибка ядра: ${value.error}")
                // stopSelf with the last start id stops the service only if no newer start command
                // has arrived since.
                service.stopSelf(service.lastStartId)
            }
        }
    }
}
