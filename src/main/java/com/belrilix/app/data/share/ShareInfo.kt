package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** Сведения сервера для выдачи доступа: профиль обфускации (`none` — без неё) и есть ли WireGuard. */
@Serializable
data class ShareInfo(
    val obfProfile: String = "none",
    val wireGuard: Boolean = false,
)
