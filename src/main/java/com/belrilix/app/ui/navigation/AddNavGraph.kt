/*
 * Registers a nested graph entered through AddGraph and starting at AddServer, from which the user
 * opens QR scanning, self-hosted setup or manual entry. Manual entry hands the name to the shared
 * SettingsViewModel, and setup completion jumps to HomeGraph.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belrilix.app.ui.screens.addserver.AddServerScreen
import com.belrilix.app.ui.screens.setup.ServerSetupScreen
import com.belrilix.app.ui.screens.share.QrScannerScreen
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/**
 * Add-server flow: server choice, QR scanning and self-hosted setup.
 */
internal fun NavGraphBuilder.addGraph(
    navController: NavHostController,
    settingsViewModel: SettingsViewModel,
) {
    navigation<AddGraph>(startDestination = AddServer) {
        // The self-hosted and QR buttons navigate only while entry.isResumed() is true; otherwise
        // the tap is dropped.
        composable<AddServer> { entry ->
            AddServerScreen(
                viewModel = settingsViewModel,
                onAddSelfHosted = {
                    if (entry.isResumed()) navController.navigate(SelfHostedSetup)
                },
                onManualSubmit = { name ->
                    settingsViewModel.addManualServer(name) { id ->
                        navigateToTab(navController, SettingsGraph)
                        // Runs only after addManualServer reports the new id, so the detail opens
                        // on top of the settings tab that navigateToTab has just selected.
                        navController.navigate(ServerDetail(id)) { launchSingleTop = true }
                    }
                },
                onScanQr = {
                    if (entry.isResumed()) navController.navigate(QrScanner)
                },
            )
        }
        composable<QrScanner> {
            QrScannerScreen(
                onQrScanned = { navController.popBackStack() },
            )
        }
        composable<SelfHostedSetup> {
            ServerSetupScreen(
                onClose = { navController.popBackStack() },
                onFinished = {
                    navController.navigate(HomeGraph) {
                        // Clears everything above the graph's start destination, so Back from
                        // HomeGraph cannot re-enter setup; launchSingleTop avoids a second
                        // HomeGraph copy.
                        popUpTo(navController.graph.findStartDestination().id)
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}
