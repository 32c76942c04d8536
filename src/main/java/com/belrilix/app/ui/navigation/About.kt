/*
 * Field-less serializable singleton, usable as a type-safe navigation route.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object About
