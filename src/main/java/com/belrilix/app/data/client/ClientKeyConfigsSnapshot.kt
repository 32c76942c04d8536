/*
 * Converts a login's configuration strings, keyed by integer id, to and from JSON with login,
 * saved_at and configs fields. Parsing returns null on malformed text or a missing login.
 */
package com.belrilix.app.data.client

import org.json.JSONObject

data class ClientKeyConfigsSnapshot(
    val login: String,
    val savedAt: String,
    val configs: Map<Int, String>,
) {
    fun toJson(): String = JSONObject().apply {
        put("login", login)
        put("saved_at", savedAt)
        val configsObject = JSONObject()
        // JSON object keys must be strings, so ids are written as text and parsed back with
        // toIntOrNull when reading.
        configs.forEach { (keyId, config) -> configsObject.put(keyId.toString(), config) }
        put("configs", configsObject)
    }.toString()

    companion object {
        fun fromJson(raw: String): ClientKeyConfigsSnapshot? = runCatching {
            val root = JSONObject(raw)
            val configsObject = root.optJSONObject("configs") ?: JSONObject()
            val configs = buildMap {
                configsObject.keys().forEach { key ->
                    val value = configsObject.optString(key)
                    // Blank values and non-numeric keys are skipped one at a time, so
                    // {"7":"a","x":"b","8":""} yields only 7 mapped to "a".
                    if (value.isNotBlank()) {
                        put(key.toIntOrNull() ?: return@forEach, value)
                    }
                }
            }
            ClientKeyConfigsSnapshot(
                login = root.getString("login"),
                savedAt = root.optString("saved_at"),
                configs = configs,
            )
        }.getOrNull()
    }
}
