/*
 * Serializable route that carries a required ticketId and an optional subject string.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class SupportChat(val ticketId: Int, val subject: String = "")
