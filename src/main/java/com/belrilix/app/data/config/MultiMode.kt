package com.belrilix.app.data.config

/** Стратегия режима Multi: `mix` — все провайдеры сразу, `fallback` — по очереди. */
object MultiMode {
    val VALUES = listOf("mix", "fallback")

    fun normalize(value: String): String = if (value.trim().lowercase() == "fallback") "fallback" else "mix"
}
