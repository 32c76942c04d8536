/*
 * Waits delayMs milliseconds, then passes transform to updateServerClient for the server with the
 * given id.
 */
package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.config.ClientConfig
import kotlinx.coroutines.delay

suspend fun SettingsViewModel.updateServerClientDebounced(
    delayMs: Long,
    id: String,
    transform: (ClientConfig) -> ClientConfig,
) {
    // If the calling coroutine is cancelled during this delay, the update is skipped entirely.
    delay(delayMs)
    updateServerClient(id, transform)
}
