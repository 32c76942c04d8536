package com.belrilix.app.data.config

/** Провайдеры TURN: одиночные и `multi` (несколько сразу). */
object Provider {
    val SINGLE = listOf("vk", "wb", "yandex")
    val VALUES = SINGLE + "multi"
    /** Набор для `multi`, когда свой не задан. */
    val DEFAULT_MULTI = listOf("vk", "wb")

    /** Trimmed and lower-cased; anything unknown or blank becomes `vk`. */
    fun normalize(value: String): String = value.trim().lowercase().takeIf { it in VALUES } ?: "vk"

    /** Single providers only, in order, without repeats; unknown, blank and `multi` are dropped. */
    fun normalizeList(values: List<String>): List<String> =
        values.map { it.trim().lowercase() }.filter { it in SINGLE }.distinct()
}
