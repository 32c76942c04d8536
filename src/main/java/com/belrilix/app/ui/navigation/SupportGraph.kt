/*
 * Serializable route key with no arguments that names a support navigation graph.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object SupportGraph
