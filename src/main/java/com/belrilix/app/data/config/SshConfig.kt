package com.belrilix.app.data.config

import kotlinx.serialization.Serializable

/** SSH-доступ к серверу пользователя. */
@Serializable
data class SshConfig(
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    val password: String = "",
    /** PEM private key; used instead of the password when set. */
    val privateKey: String = "",
    /** sudo password; empty means the login password. */
    val sudoPassword: String = "",
)
