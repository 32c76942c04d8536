/*
 * Serializable route key with no arguments for a support archive destination.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object SupportArchive
