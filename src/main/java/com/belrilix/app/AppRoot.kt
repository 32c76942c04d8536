package com.belrilix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.belrilix.app.ui.navigation.AppNavigationBar
import com.belrilix.app.ui.navigation.HomeGraph
import com.belrilix.app.ui.navigation.addGraph
import com.belrilix.app.ui.navigation.homeGraph
import com.belrilix.app.ui.navigation.logsGraph
import com.belrilix.app.ui.navigation.navigateToTab
import com.belrilix.app.ui.navigation.shareGraph
import com.belrilix.app.ui.screens.share.ImportSheet
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The whole UI: one NavHost over the tab graphs, with the tab bar below. It runs in the activity's
 * content, outside any back stack entry, so its view models are the activity's own instances.
 */
@Composable
fun AppRoot() {
    val proxyViewModel: ProxyViewModel = koinViewModel()
    val settingsViewModel: SettingsViewModel = koinViewModel()
    val navController = rememberNavController()
    Scaffold(bottomBar = { AppNavigationBar(navController) }) { padding ->
        NavHost(navController, startDestination = HomeGraph, modifier = Modifier.padding(padding)) {
            homeGraph(navController, settingsViewModel, proxyViewModel)
            addGraph(navController, settingsViewModel)
            shareGraph(navController)
            logsGraph(proxyViewModel)
        }
    }
    ImportSheet(onImported = { navController.navigateToTab(HomeGraph) })
}
