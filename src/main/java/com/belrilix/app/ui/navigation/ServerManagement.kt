package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Управление сервером
@Serializable
public data class ServerManagement(public val serverId: String)
