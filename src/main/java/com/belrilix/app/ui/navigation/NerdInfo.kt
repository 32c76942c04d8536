/*
 * Serializable route whose only argument is the id of one server.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class NerdInfo(val serverId: String)
