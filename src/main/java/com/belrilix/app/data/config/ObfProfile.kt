package com.belrilix.app.data.config

/** Профиль обфускации сервера; `none` — без обфускации. Ключ — 256 бит в hex. */
object ObfProfile {
    const val NONE = "none"
    private const val KEY_BYTES = 32

    fun generateKey(): String = randomHex(KEY_BYTES)

    fun isValidKey(key: String): Boolean = isHex(key, KEY_BYTES * 2)
}
