package com.belrilix.app.domain

/** The app's own update, from the release check to the installer. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    /** The service offers [version], newer than the installed one. */
    data class Available(val version: String) : UpdateState
    /** The APK is coming in; [progress] in percent. */
    data class Downloading(val progress: Int) : UpdateState
    data object Verifying : UpdateState
    /** The APK is downloaded and checked; the installer can take it. */
    data object ReadyToInstall : UpdateState
    data object NoUpdate : UpdateState
    data class Error(val message: String?) : UpdateState
}
