package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerJson

import kotlin.jvm.internal.Ref

/** Применяет правку к серверу с заданным id внутри updateServer. */
internal fun updateServerEdit(changed: Ref.BooleanRef, id: String, transform: (Server) -> Server): suspend MutablePreferences.() -> Unit = {
    val list = ServerJson.decodeList(this[AppPreferences.SERVERS_JSON])
    val updated = list.map { if (it.id == id) transform(it) else it }
    changed.element = updated != list
    if (changed.element) this[AppPreferences.SERVERS_JSON] = ServerJson.encodeList(updated)
}
