package com.belrilix.app.service

import com.belrilix.app.domain.proxy.ProxyStatus

/**
 * То, что видно в шторке: фаза, активные и всего потоков, скорость (Кбайт/с).
 */
private fun ProxyStatus.visible() = listOf(phase, active, total, rxRate / 1024, txRate / 1024)
