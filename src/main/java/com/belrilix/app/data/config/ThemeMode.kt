/*
 * Names the stored theme modes; normalize turns null or unknown values into system.
 */
package com.belrilix.app.data.config

object ThemeMode {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"
    val VALUES = listOf(SYSTEM, LIGHT, DARK)
    fun normalize(raw: String?): String = when (raw) {
        LIGHT, DARK -> raw
        else -> SYSTEM
    }
}
