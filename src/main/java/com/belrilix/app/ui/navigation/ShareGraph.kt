/*
 * Serializable route key naming the nested navigation graph that contains Share.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object ShareGraph
