package com.belrilix.app.domain.proxy

/** Состояние прокси, как его видят шторка и экраны. */
data class ProxyStatus(
    val phase: ProxyPhase = ProxyPhase.Idle,
    /** Активные потоки. */
    val active: Long = 0,
    /** Потоков всего за время работы ядра. */
    val total: Long = 0,
    /** Скорость приёма, байт/с. */
    val rxRate: Long = 0,
    /** Скорость передачи, байт/с. */
    val txRate: Long = 0,
    /** Текст ошибки в фазе [ProxyPhase.Error]. */
    val error: String? = null,
    /** Когда установлено соединение (epoch ms), пока оно есть. */
    val connectedSince: Long? = null,
) {
    /** Прокси подключается, работает или ждёт капчу: переключатель его останавливает. */
    val busy: Boolean
        get() = phase == ProxyPhase.Connecting || phase == ProxyPhase.Connected || phase == ProxyPhase.Captcha
}
