package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Список серверов пользователя
@Serializable
public data object ServersList
