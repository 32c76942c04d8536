/*
 * Serializable route object for the profile page, the start screen of ProfileGraph.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object Profile // Страница профиля
