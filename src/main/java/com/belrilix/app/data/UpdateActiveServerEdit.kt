/*
 * Builds a preferences edit that transforms only the server whose id matches the stored, non-blank
 * active id, and reports through the shared flag whether the list changed.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerJson

import kotlin.jvm.internal.Ref

/** Применяет правку к активному серверу внутри updateActiveServer. */
internal fun updateActiveServerEdit(changed: Ref.BooleanRef, transform: (Server) -> Server): suspend MutablePreferences.() -> Unit = {
    val activeId = this[AppPreferences.ACTIVE_SERVER_ID]?.takeIf { it.isNotBlank() }
    if (activeId != null) {
        val list = ServerJson.decodeList(this[AppPreferences.SERVERS_JSON])
        val updated = list.map { if (it.id == activeId) transform(it) else it }
        // List equality sets the flag, so if the transform returns equal servers, nothing is
        // written back.
        changed.element = updated != list
        if (changed.element) this[AppPreferences.SERVERS_JSON] = ServerJson.encodeList(updated)
    }
}
