/*
 * Registers the home tab as a nested graph under HomeGraph whose start screen is Home, and passes
 * HomeScreen the shared settings and proxy view models. Tapping a server switches to the settings
 * tab and then opens that server's detail screen. The add action switches to the add tab.
 */
package com.belrilix.app.ui.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belrilix.app.ui.screens.home.HomeScreen
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel

fun NavGraphBuilder.homeGraph(
    navController: NavHostController,
    settingsViewModel: SettingsViewModel,
    proxyViewModel: ProxyViewModel
) {
    navigation<HomeGraph>(startDestination = Home) {

        composable<Home> { homeEntry ->
            val onServerClick = remember(homeEntry, navController) {
                { serverId: String ->
                    if (homeEntry.isResumed()) {
                        // The SettingsGraph tab switch runs first, so ServerDetail is pushed after
                        // that switch instead of onto the home stack.
                        navController.navigateToTab(SettingsGraph)
                        navController.navigate(ServerDetail(serverId)) {
                            launchSingleTop = true
                        }
                    }
                }
            }
            HomeScreen(
                settingsViewModel = settingsViewModel,
                proxyViewModel = proxyViewModel,
                onOpenServerSettings = onServerClick,
                onAddServer = { if (homeEntry.isResumed()) navController.navigateToTab(AddGraph) },
            )
        }
    }
}
