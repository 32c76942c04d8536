package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** Клиент, которому выдан доступ к серверу. */
@Serializable
data class SharedClient(
    val name: String = "",
)
