/*
 * Serializable value whose only data is the serverId string it carries.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class ClientSetup(val serverId: String)
