package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Start destination of SettingsGraph; it takes no arguments, so a data object is enough.
 */
@Serializable
data object Settings
