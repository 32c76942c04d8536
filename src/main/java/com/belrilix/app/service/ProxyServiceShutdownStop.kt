/*
 * Stops an engine session by suspending the caller, unlike stopEngineForDestroy, which blocks the
 * thread.
 */
package com.belrilix.app.service

internal suspend fun ProxyService.stopEngineForShutdown(session: Long) {
    engine.stop(session)
}
