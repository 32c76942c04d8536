/*
 * Registers the settings tab as a nested navigation graph keyed by SettingsGraph, starting at
 * Settings. Each destination is a typed route object. Routes for one server carry serverId, which
 * is read back with toRoute and passed to that screen. The caller creates the three view models,
 * and every destination shares them, so deeper pages see the same state as the hub. Forward moves
 * call navController.navigate with a route object, and each screen's back lambda pops the back
 * stack.
 */
package com.belrilix.app.ui.navigation

import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import com.belrilix.app.ui.screens.clientsetup.ClientSetupScreen
import com.belrilix.app.ui.screens.connectionmode.ConnectionModeScreen
import com.belrilix.app.ui.screens.serverdetail.ServerDetailScreen
import com.belrilix.app.ui.screens.servermanagement.ServerManagementScreen
import com.belrilix.app.ui.screens.settings.AboutScreen
import com.belrilix.app.ui.screens.settings.AdvancedScreen
import com.belrilix.app.ui.screens.settings.AppScreen
import com.belrilix.app.ui.screens.settings.NerdScreen
import com.belrilix.app.ui.screens.settings.ProvidersScreen
import com.belrilix.app.ui.screens.settings.ServersListScreen
import com.belrilix.app.ui.screens.settings.SettingsScreen
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/**
 * The controller and view models are created by the caller, so their lifetime is not bound to any
 * destination registered here.
 */
fun NavGraphBuilder.settingsGraph(
    navController: NavHostController,
    settingsViewModel: SettingsViewModel,
    proxyViewModel: ProxyViewModel,
    serverViewModel: ServerViewModel
) {
    navigation<SettingsGraph>(startDestination = Settings) {
        composable<Settings> {
            // Reading snap inside the click lambda goes through the delegate, so a tap sees the
            // latest snapshot. Collection runs only while this entry is at least STARTED.
            val snap by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
            SettingsScreen(
                viewModel = settingsViewModel,
                // A single server opens its detail page directly; otherwise show the list
                onServerClick = {
                    when {
                        // Example: with one saved server whose id is "a", the tap goes straight to
                        // ServerDetail("a"). With zero or two servers it opens ServersList, which
                        // shows its empty state when there are none.
                        snap.list.size == 1 -> navController.navigate(ServerDetail(snap.list.first().id))
                        else -> navController.navigate(ServersList)
                    }
                },
                onAppNavigate = { navController.navigate(AppSettings) },
                onProvidersNavigate = { navController.navigate(ProvidersSettings) },
                onAdvancedNavigate = { navController.navigate(Advanced) },
                onAboutNavigate = { navController.navigate(About) }
            )
        }
        // These four sub-pages take no route arguments and share settingsViewModel; each trailing
        // lambda pops this page.
        composable<ProvidersSettings> {
            ProvidersScreen(settingsViewModel) { navController.popBackStack() }
        }
        composable<AppSettings> {
            AppScreen(settingsViewModel) { navController.popBackStack() }
        }
        composable<About> {
            AboutScreen(settingsViewModel) { navController.popBackStack() }
        }
        composable<Advanced> {
            AdvancedScreen(settingsViewModel) { navController.popBackStack() }
        }
        composable<ServersList> {
            ServersListScreen(
                viewModel = settingsViewModel,
                onBack = { navController.popBackStack() },
                onServerClick = { id -> navController.navigate(ServerDetail(id)) }
            )
        }
        // serverId is decoded from this entry's arguments. Every child route built below carries
        // the same id, so the next page works on the same server.
        composable<ServerDetail> { backStackEntry ->
            val serverId = backStackEntry.toRoute<ServerDetail>().serverId
            ServerDetailScreen(
                serverId = serverId,
                settingsViewModel = settingsViewModel,
                serverViewModel = serverViewModel,
                onBack = { navController.popBackStack() },
                onClientSetupClick = { navController.navigate(ClientSetup(serverId)) },
                onConnectionMode = { navController.navigate(ConnectionMode(serverId)) },
                onNerdClick = { navController.navigate(NerdInfo(serverId)) },
                onServerSettings = { navController.navigate(ServerManagement(serverId)) }
            )
        }
        // The snapshot is collected here too, because whether this id is the active one is decided
        // at composition and can change while the page is open.
        composable<ServerManagement> { backStackEntry ->
            val snap by settingsViewModel.serversSnapshot.collectAsStateWithLifecycle()
            // Example: with activeId "a", ServerManagement("a") passes serverId null, while
            // ServerManagement("b") passes "b".
            val id = backStackEntry.toRoute<ServerManagement>().serverId
            // The active server is edited as null, so its changes also reach its machine.
            ServerManagementScreen(
                serverViewModel = serverViewModel,
                settingsViewModel = settingsViewModel,
                serverId = id.takeIf { it != snap.activeId },
                onBack = { navController.popBackStack() }
            )
        }
        // Same pattern as ServerDetail: read serverId from this entry's route and hand it on; back
        // pops only this page.
        composable<NerdInfo> { backStackEntry ->
            val serverId = backStackEntry.toRoute<NerdInfo>().serverId
            NerdScreen(
                serverId = serverId,
                settingsViewModel = settingsViewModel,
                serverViewModel = serverViewModel,
                onBack = { navController.popBackStack() }
            )
        }
        // Of the per-server pages, only ConnectionMode also receives proxyViewModel.
        composable<ConnectionMode> { backStackEntry ->
            val serverId = backStackEntry.toRoute<ConnectionMode>().serverId
            ConnectionModeScreen(
                settingsViewModel = settingsViewModel,
                proxyViewModel = proxyViewModel,
                serverId = serverId,
                onBack = { navController.popBackStack() }
            )
        }
        composable<ClientSetup> { backStackEntry ->
            val serverId = backStackEntry.toRoute<ClientSetup>().serverId
            ClientSetupScreen(
                settingsViewModel = settingsViewModel,
                serverViewModel = serverViewModel,
                serverId = serverId,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
