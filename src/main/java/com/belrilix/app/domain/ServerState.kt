package com.belrilix.app.domain

/** The app's server on the remote machine, as last seen over SSH. */
sealed interface ServerState {
    /** No remote server to look at (no SSH settings). */
    data object Idle : ServerState
    data object Checking : ServerState
    /** A start, stop or other change is under way. */
    data object Working : ServerState
    data object Running : ServerState
    data object Stopped : ServerState
    data object NotInstalled : ServerState
    data class Error(val message: String) : ServerState
}
