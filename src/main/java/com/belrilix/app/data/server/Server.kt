package com.belrilix.app.data.server

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.SshConfig
import kotlinx.serialization.Serializable

/**
 * Сохранённый сервер: клиентская конфигурация, опции сервера и SSH-доступ.
 * `proxyListen` / `proxyConnect` равны null, пока действуют адреса по умолчанию.
 */
@Serializable
data class Server(
    val id: String,
    val name: String,
    val client: ClientConfig = ClientConfig(),
    val opts: ServerOpts = ServerOpts(),
    val ssh: SshConfig? = null,
    val proxyListen: String? = null,
    val proxyConnect: String? = null,
)
