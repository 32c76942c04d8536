/*
 * Internal serializable singleton, usable as a type-safe navigation route.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data object Advanced
