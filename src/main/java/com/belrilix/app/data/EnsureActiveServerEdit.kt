package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.ACTIVE_SERVER_ID
import com.belrilix.app.data.AppPreferences.Companion.SERVERS_JSON
import com.belrilix.app.data.server.ServerJson

// Гарантирует целостность активного сервера: если ACTIVE_SERVER_ID пуст или
// указывает на несуществующий id, откатываем на первый сервер списка либо
// убираем ключ полностью.
internal fun MutablePreferences.ensureActiveServerEdit() {
    // A blank stored id counts the same as a missing one.
    val currentActive = this[ACTIVE_SERVER_ID]?.takeIf { it.isNotBlank() }
    val servers = ServerJson.decodeList(this[SERVERS_JSON])
    // A valid active id means no write at all.
    if (currentActive != null && servers.any { it.id == currentActive }) return
    val first = servers.firstOrNull()
    // With an empty list the key is removed rather than left dangling.
    if (first != null) this[ACTIVE_SERVER_ID] = first.id
    else this.remove(ACTIVE_SERVER_ID)
}
