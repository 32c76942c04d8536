package com.belrilix.app.data.share

import kotlinx.serialization.Serializable

/** Сведения сервера для выдачи доступа: профиль обфускации (`none` — без неё). */
@Serializable
data class ShareInfo(
    val obfProfile: String = "none",
)
