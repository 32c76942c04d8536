package com.belrilix.app.service

import kotlinx.coroutines.runBlocking

/**
 * Синхронно останавливает сессию ядра [sid] при уничтожении сервиса.
 */
internal fun ProxyService.stopEngineForDestroy(sid: Long) {
    // Blocks the calling thread until the engine has stopped this session.
    runBlocking { engine.stop(sid) }
}
