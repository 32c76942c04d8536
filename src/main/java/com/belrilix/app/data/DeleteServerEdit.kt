/*
 * Deletes a server by id from the JSON-encoded server list inside a preferences edit, and keeps
 * the active-server key pointing at a server that remains.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.ACTIVE_SERVER_ID
import com.belrilix.app.data.AppPreferences.Companion.SERVERS_JSON
import com.belrilix.app.data.server.ServerJson

internal fun MutablePreferences.deleteServerEdit(id: String) {
    val list = ServerJson.decodeList(this[SERVERS_JSON])
    val newList = list.filterNot { it.id == id }
    // No entry matched the id, so the list and the active id are left untouched.
    if (newList.size == list.size) return
    this[SERVERS_JSON] = ServerJson.encodeList(newList)
    // Удалялся активный — переключаемся на первый оставшийся, либо сбрасываем.
    if (this[ACTIVE_SERVER_ID] == id) {
        val first = newList.firstOrNull()
        if (first == null) this.remove(ACTIVE_SERVER_ID)
        else this[ACTIVE_SERVER_ID] = first.id
    }
}
