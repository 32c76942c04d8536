package com.belrilix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.support.SupportOpenBus
import com.belrilix.app.ui.navigation.ActiveIdFlow
import com.belrilix.app.ui.navigation.AppNavigationBar
import com.belrilix.app.ui.navigation.CredentialsDeepLinkHandler
import com.belrilix.app.ui.navigation.HomeGraph
import com.belrilix.app.ui.navigation.SettingsBackStackCollector
import com.belrilix.app.ui.navigation.SupportChatCollector
import com.belrilix.app.ui.navigation.addGraph
import com.belrilix.app.ui.navigation.homeGraph
import com.belrilix.app.ui.navigation.logsGraph
import com.belrilix.app.ui.navigation.navigateToTab
import com.belrilix.app.ui.navigation.profileGraph
import com.belrilix.app.ui.navigation.settingsGraph
import com.belrilix.app.ui.navigation.shareGraph
import com.belrilix.app.ui.navigation.supportGraph
import com.belrilix.app.ui.screens.home.UpdateDialogs
import com.belrilix.app.ui.screens.share.ImportSheet
import com.belrilix.app.viewmodel.profile.ProfileViewModel
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.server.ServerViewModel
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
    val serverViewModel: ServerViewModel = koinViewModel()
    val profileViewModel: ProfileViewModel = koinViewModel { parametersOf(settingsViewModel) }
    val clientRepository: ClientRepository = koinInject()
    // Session probes run while the app's UI does.
    LaunchedEffect(clientRepository) { clientRepository.startSessionWatch(this) }
    val supportViewModel: SupportViewModel = koinViewModel()
    val supportOpenBus: SupportOpenBus = koinInject()
    val navController = rememberNavController()
    // Switching the active server drops the saved Settings stack, which may show another server.
    LaunchedEffect(navController) { ActiveIdFlow(settingsViewModel.serversSnapshot).collect(SettingsBackStackCollector(navController)) }
    Scaffold(bottomBar = { AppNavigationBar(navController) }) { padding ->
        NavHost(navController, startDestination = HomeGraph, modifier = Modifier.padding(padding)) {
            homeGraph(navController, settingsViewModel, proxyViewModel)
            addGraph(navController, settingsViewModel)
            shareGraph(navController)
            logsGraph(proxyViewModel)
            settingsGraph(navController, settingsViewModel, proxyViewModel, serverViewModel)
            profileGraph(profileViewModel)
            supportGraph(navController, supportViewModel)
        }
        // A tapped support notification or a support-ticket intent opens that ticket's chat, once
        // the NavHost above has its graph.
        LaunchedEffect(navController) { supportOpenBus.requests.collect(SupportChatCollector(navController)) }
    }
    ImportSheet(onImported = { navController.navigateToTab(HomeGraph) })
    CredentialsDeepLinkHandler(profileViewModel = profileViewModel)
    // The update dialogs show over every tab.
    val updateState by settingsViewModel.updateState.collectAsStateWithLifecycle()
    val suppressUpdatePrompt by settingsViewModel.suppressUpdatePrompt.collectAsStateWithLifecycle()
    UpdateDialogs(
        updateState, suppressUpdatePrompt,
        settingsViewModel::downloadUpdate, settingsViewModel::installUpdate, settingsViewModel::resetUpdate,
    )
}
