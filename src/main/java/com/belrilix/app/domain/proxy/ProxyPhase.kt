package com.belrilix.app.domain.proxy

/** Фаза прокси; повторяет состояния ядра (idle, connecting, connected, captcha, error). */
enum class ProxyPhase { Idle, Connecting, Connected, Captcha, Error }
