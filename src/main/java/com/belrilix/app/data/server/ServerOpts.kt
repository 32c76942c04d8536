package com.belrilix.app.data.server

import kotlinx.serialization.Serializable

/** Опции запуска сервера: TCP вместо UDP и профиль обфускации с ключом и таймингом. */
@Serializable
data class ServerOpts(
    val tcpMode: Boolean = false,
    val obfProfile: String = "none",
    val obfKey: String = "",
    val obfTimingMs: Int = 0,
)
