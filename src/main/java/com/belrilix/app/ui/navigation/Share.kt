/*
 * Serializable route key with no arguments, used as the start destination of the share graph.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object Share
