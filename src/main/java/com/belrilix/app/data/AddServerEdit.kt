package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.ACTIVE_SERVER_ID
import com.belrilix.app.data.AppPreferences.Companion.SERVERS_JSON
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerJson

import kotlin.jvm.internal.Ref

// Добавляет сервер в список под уникальным именем;
// при `activate` (или пустом списке) делает его активным.
internal fun AppPreferences.addServerEdit(prefs: MutablePreferences, server: Server, activate: Boolean, addedId: Ref.ObjectRef<String?>) {
    val list = ServerJson.decodeList(prefs[SERVERS_JSON])
    // A blank or whitespace-only name falls back to the fixed default title.
    val base = server.name.trim().ifBlank {
        "\u0411\u0435\u0437 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f"
    }
    val toInsert = server.copy(name = uniqueServerName(base, list))
    prefs[SERVERS_JSON] = ServerJson.encodeList(list + toInsert)
    // The first server added always becomes active.
    if (activate || list.isEmpty()) prefs[ACTIVE_SERVER_ID] = toInsert.id
    addedId.element = toInsert.id
}
