package com.belrilix.app.data.control

import kotlinx.serialization.Serializable

/**
 * Сведения о WG: present — есть ли он, port — его порт, если известен.
 */
@Serializable
data class WgInfo(
    val present: Boolean = false,
    val port: Int? = null,
)
