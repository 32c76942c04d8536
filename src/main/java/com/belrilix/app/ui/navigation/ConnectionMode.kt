/*
 * Serializable value holding just a serverId; equality compares only that id.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class ConnectionMode(val serverId: String)
