package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Экран настроек провайдеров
@Serializable
public data object ProvidersSettings
