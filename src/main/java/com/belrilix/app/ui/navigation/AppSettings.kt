/*
 * Serializable singleton with no arguments, usable as a navigation route key.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object AppSettings
