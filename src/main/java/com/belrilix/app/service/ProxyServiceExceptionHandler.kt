package com.belrilix.app.service

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Переводит необработанный сбой корутины сессии в [ProxyService.fail],
 * если сервис в этот момент не останавливается.
 */
internal class ProxyServiceExceptionHandler(
    private val service: ProxyService,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Failures raised while stopping are expected cancellation noise and are not reported.
        if (service.stopping) return
        // Falls back to the exception class name when the message is null.
        service.fail("Сбой сессии: ${exception.message ?: exception.javaClass.simpleName}")
    }
}
