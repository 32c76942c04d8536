package com.belrilix.app.data.server

import kotlinx.serialization.json.Json

/** JSON-кодек списка серверов в настройках. */
object ServerJson {
    /** Unknown keys are skipped, so data written by a newer version still reads. */
    internal val json = Json { ignoreUnknownKeys = true }

    /** Null, blank or malformed input gives an empty list. */
    fun decodeList(raw: String?): List<Server> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString<List<Server>>(raw) }.getOrDefault(emptyList())
    }

    fun encodeList(list: List<Server>): String = json.encodeToString(list)
}
