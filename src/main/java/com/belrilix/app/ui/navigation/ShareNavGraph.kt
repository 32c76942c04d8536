/*
 * Registers a nested ShareGraph whose start and only destination is Share, which shows ShareScreen
 * and sends the user to the AddGraph tab when they go back.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belrilix.app.ui.screens.share.ShareScreen

fun NavGraphBuilder.shareGraph(navController: NavHostController) {
    navigation<ShareGraph>(startDestination = Share) {
        composable<Share> { entry ->
            // True once the enter/exit transition has finished
            val settled = transition.currentState == transition.targetState
            // Back is ignored unless the entry is resumed, so taps made while the screen is
            // animating out cannot navigate twice.
            ShareScreen(
                onNavigateBack = { if (entry.isResumed()) navController.navigateToTab(AddGraph) },
                isVisible = settled,
            )
        }
    }
}
