package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.ACTIVE_SERVER_ID
import com.belrilix.app.data.AppPreferences.Companion.SERVERS_JSON
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerJson

import kotlin.jvm.internal.Ref

// Добавляет сервер по умолчанию в пустой список под уникальным именем;
// при `activate` (или пустом списке) делает его активным.
internal fun AppPreferences.addServerEdit(prefs: MutablePreferences, server: Server, activate: Boolean, addedId: Ref.ObjectRef<String?>) {
    // Decoded before the check because the insert only happens into an empty saved list.
    val list = ServerJson.decodeList(prefs[SERVERS_JSON])
    // Запись выполняется только для сервера по умолчанию при пустом сохранённом списке.
    if (list.isEmpty() && server.id == "x-grk-default-server") {
        // A blank or whitespace-only name falls back to the fixed default title.
        val base = server.name.trim().ifBlank {
            "\u0411\u0435\u0437 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f"
        }
        val toInsert = server.copy(name = uniqueServerName(base, list))
        prefs[SERVERS_JSON] = ServerJson.encodeList(list + toInsert)
        // Inside this branch the list is always empty, so the inserted server always becomes
        // active.
        if (activate || list.isEmpty()) prefs[ACTIVE_SERVER_ID] = toInsert.id
        // Set only on insert; otherwise the ref keeps whatever the caller put there.
        addedId.element = toInsert.id
    }
}
