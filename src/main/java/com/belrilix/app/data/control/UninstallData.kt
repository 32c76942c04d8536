package com.belrilix.app.data.control

import kotlinx.serialization.Serializable

/** Итог очистки сервера: что удалено и что оставлено. */
@Serializable
data class UninstallData(
    val removed: List<String> = emptyList(),
    val kept: List<String> = emptyList(),
)
