/*
 * Registers the logs tab as a nested LogsGraph graph. Its only destination, Logs, shows LogsScreen
 * with the proxy view model passed in by the caller.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belrilix.app.ui.screens.logs.LogsScreen
import com.belrilix.app.viewmodel.proxy.ProxyViewModel

fun NavGraphBuilder.logsGraph(proxyViewModel: ProxyViewModel) {
    navigation<LogsGraph>(startDestination = Logs) {
        composable<Logs> {
            LogsScreen(proxyViewModel)
        }
    }
}
