package com.belrilix.app.domain

/** The SSH session to the server's machine. */
sealed interface SshConnectionState {
    /** No SSH settings for the active server. */
    data object Idle : SshConnectionState
    /** Connecting; [step] 0 connect, 1 log in, 2 check the shell and sudo. */
    data class Connecting(val step: Int) : SshConnectionState
    data object Connected : SshConnectionState
    data class Error(val message: String) : SshConnectionState
}
