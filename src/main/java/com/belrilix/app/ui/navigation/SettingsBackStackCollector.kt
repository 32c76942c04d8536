/*
 * Clears the saved back stack for SettingsGraph on every emitted string; the string's value itself
 * is never read.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsBackStackCollector(
    private val navController: NavHostController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        navController.clearBackStack(SettingsGraph::class)
    }
}
