package com.belrilix.app.data.config

/** Идентификатор клиента: 32 шестнадцатеричных символа (128 случайных бит). */
object ClientId {
    private const val BYTES = 16

    fun generate(): String = randomHex(BYTES)

    fun isValid(id: String): Boolean = isHex(id, BYTES * 2)
}
