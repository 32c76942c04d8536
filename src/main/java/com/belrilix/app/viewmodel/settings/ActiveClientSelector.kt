/*
 * Picks the active server's client configuration from a snapshot, or the given fallback when no
 * server is active.
 */
package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.ServersSnapshot

internal class ActiveClientSelector {
    suspend operator fun invoke(
        snapshot: ServersSnapshot,
        fallback: ClientConfig,
        singBoxProxyMode: Boolean,
    ): ClientConfig = snapshot.active?.client ?: fallback
}
