/*
 * Shows the provider message as a snackbar, suspending until it is dismissed or times out.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

// Показывает сообщение провайдера в снекбаре.
internal suspend fun showProviderMessage(snackbarHostState: SnackbarHostState, lastProviderMessage: String) {
    snackbarHostState.showSnackbar(lastProviderMessage)
}
