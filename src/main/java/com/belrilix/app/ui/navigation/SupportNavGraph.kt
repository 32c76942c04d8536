/*
 * Registers the support graph. The list and the archive both open a ticket through openChat, which
 * pushes a SupportChat route carrying the ticket id and subject. The chat decodes these back from
 * its entry. Back from the archive or the chat pops one entry, while the profile link switches
 * tabs.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import com.belrilix.app.ui.screens.support.SupportArchiveScreen
import com.belrilix.app.ui.screens.support.SupportChatScreen
import com.belrilix.app.ui.screens.support.SupportScreen
import com.belrilix.app.viewmodel.support.SupportViewModel

/** Support tab: the ticket list, the archive and a ticket's chat, all over one SupportViewModel. */
fun NavGraphBuilder.supportGraph(navController: NavHostController, supportViewModel: SupportViewModel) {
    // This lambda is built once when the graph is registered and shared by both screens, so a chat
    // opened from the list or from the archive pushes the same kind of entry.
    val openChat = { ticketId: Int, subject: String -> navController.navigate(SupportChat(ticketId, subject)) }
    navigation<SupportGraph>(startDestination = Support) {
        composable<Support> {
            SupportScreen(
                onOpenProfile = { navController.navigateToTab(ProfileGraph) },
                onOpenArchive = { navController.navigate(SupportArchive) },
                onOpenChat = openChat,
                viewModel = supportViewModel,
            )
        }
        composable<SupportArchive> {
            SupportArchiveScreen(onBack = { navController.popBackStack() }, onOpenChat = openChat, viewModel = supportViewModel)
        }
        composable<SupportChat> { entry ->
            val route = entry.toRoute<SupportChat>()
            // The subject travels inside the route, so the chat can show it without looking the
            // ticket up first.
            SupportChatScreen(route.ticketId, route.subject, onBack = { navController.popBackStack() }, viewModel = supportViewModel)
        }
    }
}
