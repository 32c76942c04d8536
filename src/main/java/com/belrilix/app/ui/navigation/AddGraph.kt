/*
 * Serializable singleton used as the route of the nested add-server graph.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddGraph
