/*
 * Serializable route object for the logs screen, the start destination of LogsGraph.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object Logs
