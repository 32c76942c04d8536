package com.belrilix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.support.SupportOpenBus
import com.belrilix.app.ui.navigation.AppNavigationBar
import com.belrilix.app.ui.navigation.CredentialsDeepLinkHandler
import com.belrilix.app.ui.navigation.HomeGraph
import com.belrilix.app.ui.navigation.SupportChatCollector
import com.belrilix.app.ui.navigation.homeGraph
import com.belrilix.app.ui.navigation.logsGraph
import com.belrilix.app.ui.navigation.profileGraph
import com.belrilix.app.ui.navigation.supportGraph
import com.belrilix.app.viewmodel.profile.ProfileViewModel
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The whole UI: one NavHost over the tab graphs, with the tab bar below. It runs in the activity's
 * content, outside any back stack entry, so its view models are the activity's own instances.
 */
@Composable
fun AppRoot() {
    val proxyViewModel: ProxyViewModel = koinViewModel()
    val settingsViewModel: SettingsViewModel = koinViewModel()
    val profileViewModel: ProfileViewModel = koinViewModel { parametersOf(settingsViewModel) }
    val clientRepository: ClientRepository = koinInject()
    // Session probes run while the app's UI does.
    LaunchedEffect(clientRepository) { clientRepository.startSessionWatch(this) }
    val supportViewModel: SupportViewModel = koinViewModel()
    val supportOpenBus: SupportOpenBus = koinInject()
    val navController = rememberNavController()
    Scaffold(bottomBar = { AppNavigationBar(navController) }) { padding ->
        NavHost(navController, startDestination = HomeGraph, modifier = Modifier.padding(padding)) {
            homeGraph(navController, settingsViewModel, proxyViewModel)
            logsGraph(proxyViewModel)
            profileGraph(profileViewModel)
            supportGraph(navController, supportViewModel)
        }
        // A tapped support notification or a support-ticket intent opens that ticket's chat, once
        // the NavHost above has its graph.
        LaunchedEffect(navController) { supportOpenBus.requests.collect(SupportChatCollector(navController)) }
    }
    CredentialsDeepLinkHandler(profileViewModel = profileViewModel)
}
