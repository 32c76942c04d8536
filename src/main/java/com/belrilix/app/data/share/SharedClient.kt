package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** Клиент, которому выдан доступ к серверу через прокси, по ID из его приложения. */
@Serializable
data class SharedClient(
    val name: String = "",
    val clientId: String = "",
)
