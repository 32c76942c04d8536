package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Граф настроек приложения
@Serializable
public data object SettingsGraph
