package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Детали конкретного сервера
@Serializable
public data class ServerDetail(public val serverId: String)
