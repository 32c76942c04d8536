package com.belrilix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.belrilix.app.ui.navigation.AppNavigationBar
import com.belrilix.app.ui.navigation.LogsGraph
import com.belrilix.app.ui.navigation.logsGraph
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The whole UI: one NavHost over the tab graphs, with the tab bar below. It runs in the activity's
 * content, outside any back stack entry, so its view models are the activity's own instances.
 */
@Composable
fun AppRoot() {
    val proxyViewModel: ProxyViewModel = koinViewModel()
    val navController = rememberNavController()
    Scaffold(bottomBar = { AppNavigationBar(navController) }) { padding ->
        NavHost(navController, startDestination = LogsGraph, modifier = Modifier.padding(padding)) {
            logsGraph(proxyViewModel)
        }
    }
}
