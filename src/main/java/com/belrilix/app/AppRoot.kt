package com.belrilix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.belrilix.app.domain.support.SupportOpenBus
import com.belrilix.app.ui.navigation.AppNavigationBar
import com.belrilix.app.ui.navigation.HomeGraph
import com.belrilix.app.ui.navigation.SupportChatCollector
import com.belrilix.app.ui.navigation.homeGraph
import com.belrilix.app.ui.navigation.logsGraph
import com.belrilix.app.ui.navigation.supportGraph
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The whole UI: one NavHost over the tab graphs, with the tab bar below. It runs in the activity's
 * content, outside any back stack entry, so its view models are the activity's own instances.
 */
@Composable
fun AppRoot() {
    val proxyViewModel: ProxyViewModel = koinViewModel()
    val settingsViewModel: SettingsViewModel = koinViewModel()
    val supportViewModel: SupportViewModel = koinViewModel()
    val supportOpenBus: SupportOpenBus = koinInject()
    val navController = rememberNavController()
    Scaffold(bottomBar = { AppNavigationBar(navController) }) { padding ->
        NavHost(navController, startDestination = HomeGraph, modifier = Modifier.padding(padding)) {
            homeGraph(navController, settingsViewModel, proxyViewModel)
            logsGraph(proxyViewModel)
            supportGraph(navController, supportViewModel)
        }
        // A tapped support notification or a support-ticket intent opens that ticket's chat, once
        // the NavHost above has its graph.
        LaunchedEffect(navController) { supportOpenBus.requests.collect(SupportChatCollector(navController)) }
    }
}
