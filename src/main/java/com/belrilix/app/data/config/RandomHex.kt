package com.belrilix.app.data.config

import java.security.SecureRandom

private val random = SecureRandom()

/** [byteCount] random bytes as lowercase hex. */
internal fun randomHex(byteCount: Int): String =
    ByteArray(byteCount).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** True when [value] is exactly [length] hex digits, in either case. */
internal fun isHex(value: String, length: Int): Boolean =
    value.length == length && value.all { it.digitToIntOrNull(16) != null }
