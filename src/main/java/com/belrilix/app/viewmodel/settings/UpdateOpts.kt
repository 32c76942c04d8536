package com.belrilix.app.viewmodel.settings

import com.belrilix.app.data.server.ServerOpts
import kotlinx.coroutines.flow.first

/**
 * Обновляет [com.belrilix.app.data.server.ServerOpts] конкретного сервера
 * по [id] (или активного, если [id] null). Если изменили НЕ активный сервер —
 * sync не нужен.
 */
suspend fun SettingsViewModel.updateOpts(
    id: String?,
    transform: (ServerOpts) -> ServerOpts,
) {
    val changed = if (id == null) {
        prefs.updateActiveServer { it.copy(opts = transform(it.opts)) }
    } else {
        prefs.updateServer(id) { it.copy(opts = transform(it.opts)) }
    }
    // When the update reports no change, no sync is scheduled.
    if (!changed) return
    // A null id always edits the active server; an explicit id syncs only if it matches the active
    // id.
    if (id == null) scheduleServerSync()
    else prefs.serversSnapshot.first().activeId.let { activeId ->
        if (id == activeId) scheduleServerSync()
    }
}
