/*
 * Converts a login's list of ClientKey entries to and from JSON with login, saved_at and keys
 * fields. Each entry is handed to ClientKey's own JSON conversion, and list order is kept in the
 * array.
 */
package com.belrilix.app.data.client

import org.json.JSONArray
import org.json.JSONObject

data class ClientKeysSnapshot(
    val login: String,
    val savedAt: String,
    val keys: List<ClientKey>,
) {
    fun toJson(): String = JSONObject().apply {
        put("login", login)
        put("saved_at", savedAt)
        val keysArray = JSONArray()
        keys.forEach { key -> keysArray.put(key.toJsonObject()) }
        put("keys", keysArray)
    }.toString()

    companion object {
        // Invalid JSON, a missing keys array or a missing login makes the result null, while a
        // missing saved_at becomes an empty string.
        fun fromJson(raw: String): ClientKeysSnapshot? = runCatching {
            val root = JSONObject(raw)
            val keysArray = root.getJSONArray("keys")
            ClientKeysSnapshot(
                login = root.getString("login"),
                savedAt = root.optString("saved_at"),
                keys = (0 until keysArray.length()).map { index ->
                    ClientKey.fromJson(keysArray.getJSONObject(index))
                },
            )
        }.getOrNull()
    }
}
