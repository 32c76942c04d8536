/*
 * Serializable route key with no arguments for an SSH setup destination.
 */
package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object SshSetup
