/*
 * For each support chat request, calls navigateToTab with SupportGraph first, then navigates to a
 * SupportChat built from the request's ticketId and subject.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavHostController
import com.belrilix.app.domain.support.SupportChatRequest
import kotlinx.coroutines.flow.FlowCollector

internal class SupportChatCollector(
    private val navController: NavHostController,
) : FlowCollector<SupportChatRequest> {
    override suspend fun emit(value: SupportChatRequest) {
        navigateToTab(navController, SupportGraph)
        navController.navigate(SupportChat(ticketId = value.ticketId, subject = value.subject))
    }
}
