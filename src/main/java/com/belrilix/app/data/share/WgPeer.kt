package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** WireGuard-пир сервера: адрес в туннеле; у выданных приложением — имя и свой закрытый ключ. */
@Serializable
data class WgPeer(
    val name: String = "",
    val publicKey: String = "",
    val address: String = "",
    val privateKey: String = "",
)
