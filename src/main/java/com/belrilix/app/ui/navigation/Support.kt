/*
 * Serializable route key with no arguments for a support destination.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object Support
