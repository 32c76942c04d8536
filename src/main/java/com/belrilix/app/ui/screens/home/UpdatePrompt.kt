package com.belrilix.app.ui.screens.home

/** The update dialog on screen; UpdateDialogs keeps it while the update state flickers. */
internal sealed interface UpdatePrompt {
    data class Available(val version: String) : UpdatePrompt
    data class Downloading(val progress: Int) : UpdatePrompt
    data object Verifying : UpdatePrompt
    data object ReadyToInstall : UpdatePrompt
}
