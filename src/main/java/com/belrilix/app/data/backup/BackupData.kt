package com.belrilix.app.data.backup

import com.belrilix.app.data.config.ThemeMode
import com.belrilix.app.data.server.Server
import kotlinx.serialization.Serializable

/** Содержимое резервной копии: серверы, свой ID клиента и настройки приложения. */
@Serializable
data class BackupData(
    val servers: List<Server>,
    val activeId: String? = null,
    val ownClientId: String,
    val dynamicTheme: Boolean = false,
    val themeMode: String = ThemeMode.SYSTEM,
    val nerdMode: Boolean = false,
    val privacyMode: Boolean = true,
    val seasonalDecor: Boolean = false,
    val restartServerOnSwitch: Boolean = false,
    val hotspotProxy: Boolean = false,
    val suppressUpdatePrompt: Boolean = false,
    val suppressTgPrompt: Boolean = false,
)
