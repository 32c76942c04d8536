package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Настройка self-hosted сервера
@Serializable
public data object SelfHostedSetup
