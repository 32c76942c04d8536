/*
 * Bundles start settings into one immutable value; only listen and connect are required, and every
 * other field has a default.
 */
package com.belrilix.app.domain.server

import com.belrilix.app.data.config.KcpProfile

data class ServerStartOptions(
    val listen: String,
    val connect: String,
    val proxyMode: String = "udp",
    val kcp: KcpProfile = KcpProfile.DEFAULT,
    val obfProfile: String = "none",
    val obfKey: String = "",
    val obfTimingMs: Int = 0,
    val clientId: String = "",
    val sfuLinks: String = "",
    val yandexCookie: String = "",
)
