package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

// Граф экранов профиля
@Serializable
public data object ProfileGraph
