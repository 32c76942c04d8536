package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** WireGuard-пир сервера. */
@Serializable
data class WgPeer(
    val name: String = "",
)
