/*
 * Serializable singleton with no fields; its one shared instance is the key.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object HomeGraph
