/*
 * Serializable route object naming the nested graph that holds the logs tab.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object LogsGraph
